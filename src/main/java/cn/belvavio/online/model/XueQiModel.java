/*
 * Holds one term lookup result as Gson parses it: the current term and year alongside the school
 * term and year with their ids. All of these are Strings marked @Expose, so Gson set to
 * expose-only still fills them, and Serializable allows Java serialization.
 */
package cn.belvavio.online.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * 学期查询(根据日期)
 */

public class XueQiModel implements Serializable {

    /**
     * current_* values and school_* values are independent fields; nothing here derives one set
     * from the other or checks that they match.
     */
    @Expose
    private String current_term;
    @Expose
    private String current_year;
    @Expose
    private String school_term;
    /**
     * Both id fields are Strings, so Gson keeps numeric JSON ids as text and no numeric comparison
     * happens here.
     */
    @Expose
    private String school_term_id;
    @Expose
    private String school_year;
    @Expose
    private String school_year_id;

    public String getCurrent_term() {
        return current_term;
    }

    public String getCurrent_year() {
        return current_year;
    }

    public String getSchool_term() {
        return school_term;
    }

    public String getSchool_term_id() {
        return school_term_id;
    }

    public String getSchool_year() {
        return school_year;
    }

    public String getSchool_year_id() {
        return school_year_id;
    }

    public void setCurrent_term(String current_term) {
        this.current_term = current_term;
    }

    public void setCurrent_year(String current_year) {
        this.current_year = current_year;
    }

    public void setSchool_term(String school_term) {
        this.school_term = school_term;
    }

    public void setSchool_term_id(String school_term_id) {
        this.school_term_id = school_term_id;
    }

    public void setSchool_year(String school_year) {
        this.school_year = school_year;
    }

    public void setSchool_year_id(String school_year_id) {
        this.school_year_id = school_year_id;
    }
}
