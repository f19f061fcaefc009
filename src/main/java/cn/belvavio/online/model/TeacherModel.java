/*
 * Carries one teacher entry as Gson parses it: the teacher's ids, name, phone, sex and photo, plus
 * the class and course the entry links the teacher to. Every field is a String marked @Expose, and
 * keys missing from the JSON leave their fields null. Serializable allows instances to be written
 * with Java serialization.
 */
package cn.belvavio.online.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * 获取家长端老师列表
 */

public class TeacherModel implements Serializable {

    /**
     * teacher_id and im_teacher_id are two separate ids, and nothing in this class maps one to the
     * other, so callers must pick the right one.
     */
    @Expose
    private String teacher_id;
    @Expose
    private String im_teacher_id;
    /**
     * Class and course each come as an id or code plus a display name, and each is set
     * independently.
     */
    @Expose
    private String class_id;
    @Expose
    private String class_name;
    @Expose
    private String course_code;
    @Expose
    private String course_name;
    @Expose
    private String teacher_name;
    @Expose
    private String teacher_phone;
    /**
     * Raw String value; this class defines no fixed set of values.
     */
    @Expose
    private String teacher_sex;
    /**
     * Stored as given; nothing here checks or resolves the value.
     */
    @Expose
    private String teacher_photo;

    public String getTeacher_id() {
        return teacher_id;
    }

    public String getIm_teacher_id() {
        return im_teacher_id;
    }

    public String getClass_id() {
        return class_id;
    }

    public String getClass_name() {
        return class_name;
    }

    public String getCourse_code() {
        return course_code;
    }

    public String getCourse_name() {
        return course_name;
    }

    public String getTeacher_name() {
        return teacher_name;
    }

    public String getTeacher_phone() {
        return teacher_phone;
    }

    public String getTeacher_sex() {
        return teacher_sex;
    }

    public String getTeacher_photo() {
        return teacher_photo;
    }

    public void setTeacher_id(String teacher_id) {
        this.teacher_id = teacher_id;
    }

    public void setIm_teacher_id(String im_teacher_id) {
        this.im_teacher_id = im_teacher_id;
    }

    public void setClass_id(String class_id) {
        this.class_id = class_id;
    }

    public void setClass_name(String class_name) {
        this.class_name = class_name;
    }

    public void setCourse_code(String course_code) {
        this.course_code = course_code;
    }

    public void setCourse_name(String course_name) {
        this.course_name = course_name;
    }

    public void setTeacher_name(String teacher_name) {
        this.teacher_name = teacher_name;
    }

    public void setTeacher_phone(String teacher_phone) {
        this.teacher_phone = teacher_phone;
    }

    public void setTeacher_sex(String teacher_sex) {
        this.teacher_sex = teacher_sex;
    }

    public void setTeacher_photo(String teacher_photo) {
        this.teacher_photo = teacher_photo;
    }
}
