/*
 * Holds one record of five nullable strings, each marked @Expose for Gson serialization and
 * parsing.
 */
package cn.belvavio.online.model

import com.google.gson.annotations.Expose

data class XuexiKaoqinModel(
        @Expose
        val weeks_no: String?,
        @Expose
        val weekday: String?,
        @Expose
        val sign_date: String?,
        @Expose
        val section_sta_end: String?,
        @Expose
        val sign_status: String?

)
