package cn.belvavio.online.common

object CommonString {
    /** The upload token from the user's info, sent as the "token" header of uploads. */
    @JvmField
    var token = ""

    /** <p>首页时间线的分类</p> */
    enum class TimelineType(private val title: String, val id: Int) {
        FIRST("全部", 0),
        QIAN_DAO("签到", 1),
        THIRD("通知", 2),
        FOURTH("作业", 3),
        FIFTH("练习", 4),
        SIXTH("导学", 5);

        fun getName() = title
    }
}
