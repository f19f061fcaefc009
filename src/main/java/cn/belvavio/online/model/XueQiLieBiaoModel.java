/*
 * The outer class holds no fields and only groups the nested DataEntity, which carries term and
 * year values and their ids as Gson-filled, @Expose-marked Strings.
 */
package cn.belvavio.online.model;

import com.google.gson.annotations.Expose;

public final class XueQiLieBiaoModel {

    /**
     * Has the same six fields as XueQiModel but does not implement Serializable, so it cannot be
     * put into a Bundle as Serializable. The final class and final accessors rule out subclasses
     * and overrides.
     */
    public static final class DataEntity {

        /**
         * current_term and current_year are stored separately from the school_* fields; nothing
         * here keeps the two sets consistent.
         */
        @Expose
        private String current_term;
        @Expose
        private String current_year;
        @Expose
        private String school_term;
        /**
         * Ids stay Strings, so Gson stores numeric JSON ids as text.
         */
        @Expose
        private String school_term_id;
        @Expose
        private String school_year;
        @Expose
        private String school_year_id;

        public final String getCurrent_term() {
            return current_term;
        }

        public final String getCurrent_year() {
            return current_year;
        }

        public final String getSchool_term() {
            return school_term;
        }

        public final String getSchool_term_id() {
            return school_term_id;
        }

        public final String getSchool_year() {
            return school_year;
        }

        public final String getSchool_year_id() {
            return school_year_id;
        }

        public final void setCurrent_term(String currentTerm) {
            current_term = currentTerm;
        }

        public final void setCurrent_year(String currentYear) {
            current_year = currentYear;
        }

        public final void setSchool_term(String schoolTerm) {
            school_term = schoolTerm;
        }

        public final void setSchool_term_id(String schoolTermId) {
            school_term_id = schoolTermId;
        }

        public final void setSchool_year(String schoolYear) {
            school_year = schoolYear;
        }

        public final void setSchool_year_id(String schoolYearId) {
            school_year_id = schoolYearId;
        }
    }
}
