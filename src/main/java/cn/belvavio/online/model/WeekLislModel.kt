/*
 * Holds one entry parsed by Gson: a name, a class name, and a week's start and end days, all as
 * mutable strings.
 */
package cn.belvavio.online.model

import com.google.gson.annotations.Expose

@SuppressWarnings("unused")
data class WeekLislModel(
        @Expose
        var name: String,

        @Expose
        var className: String,

        @Expose
        var weekstartday: String,

        @Expose
        var weekendday: String

)
