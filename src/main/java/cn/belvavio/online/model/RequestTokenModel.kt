/*
 * Carries a credential, date, policy, signature and school code, parsed from JSON by Gson.
 */
package cn.belvavio.online.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The policy and signature fields read the short keys "pol" and "sig"; school_code uses its own
 * name as its key.
 */
data class RequestTokenModel(
    @Expose
    @SerializedName(value = "credential")
    val credential : String,
    @Expose
    @SerializedName(value = "date")
    val date : String,
    @Expose
    @SerializedName(value = "pol")
    val policy : String,
    @Expose
    @SerializedName(value = "sig")
    val signature :String,
    @Expose
    val school_code: String
)
