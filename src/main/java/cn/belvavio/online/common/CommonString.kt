package cn.belvavio.online.common

object CommonString {
    /** The upload token from the user's info, sent as the "token" header of uploads. */
    @JvmField
    var token = ""

    /** <p>首页时间线的分类</p> */
    enum class TimelineType(private val title: String, val id: Int) {
        FIRST("全部", 0),
        QIAN_DAO("签到", 1),
        THIRD("作业", 2),
        FOURTH("练习", 3),
        FIFTH("导学", 4),
        SIXTH("通知", 5);

        fun getName() = title
    }
}
