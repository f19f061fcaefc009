/*
 * Holds one contact entry as a mutable record that implements Serializable so it can pass through
 * Java serialization.
 */
package cn.belvavio.online.model

import java.io.Serializable

/**
 * Every field is nullable, so readers must handle null, and equality compares all eleven fields.
 */
data class ContactModel (
        var userid: String?,
        var name: String?,
        var avatar: String?,
        var sex: String?,
        var identity:String?,
        var date: String?,
        var content: String?,
        var unReadCount: Int?,
        var type: String?,
        var sendStatus: Int?,
        var isResend: Boolean?
    ) : Serializable
