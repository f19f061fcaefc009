/*
 * Pairs a school id with its name, read from JSON keys of the same names.
 */
package cn.belvavio.online.model

import com.google.gson.annotations.Expose

data class SchoolModel(
    @Expose
    val schoolid: String,
    @Expose
    val schoolname: String
)
