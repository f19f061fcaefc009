/*
 * Pairs a nullable title and an int id with a mutable hasPoint flag.
 */
package cn.belvavio.online.model

data class XueXiModel (
        val title: String?,
        val id: Int,
        var hasPoint: Boolean
)
