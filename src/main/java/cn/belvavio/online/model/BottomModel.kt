package cn.belvavio.online.model

/**
 * <p>首页底部导航的一项：未选中/选中时的图标字形与角标数量</p>
 */
data class BottomModel(
        val id: Int,
        val name: String,
        val icon_before: String,
        val icon_after: String,
        val count: Int
)
