package cn.belvavio.online.model

/**
 * <p>首页时间线的一个分类标签</p>
 */
data class TimeLineModel(
        val name: String,
        val type: Int,
        var hasPoint: Boolean
)
