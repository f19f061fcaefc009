package cn.belvavio.online

/** View ids the screens look up; each equals R.id of the same name. */
object ResourceIds {

    object Id {
        const val commit_tv = R.id.commit_tv
        const val gerenImg = R.id.gerenImg
        const val gerenImgLayout = R.id.gerenImgLayout
        const val gerenShouji = R.id.gerenShouji
        const val gerenXingming = R.id.gerenXingming
        const val gerenXuehao = R.id.gerenXuehao
        const val gerenXuexiao = R.id.gerenXuexiao
        const val gerenYouxiang = R.id.gerenYouxiang
        const val gerenYuanxi = R.id.gerenYuanxi
        const val gerenZhuanye = R.id.gerenZhuanye
        const val kecheng_rv = R.id.kecheng_rv
        const val login_forgetpwd = R.id.login_forgetpwd
        const val login_login = R.id.login_login
        const val login_name = R.id.login_name
        const val login_passwd = R.id.login_passwd
        const val login_prov = R.id.login_prov
        const val login_region = R.id.login_region
        const val login_school = R.id.login_school
        const val xuejiChushengriqi = R.id.xuejiChushengriqi
        const val xuejiJiatingzhuzhi = R.id.xuejiJiatingzhuzhi
        const val xuejiJiguan = R.id.xuejiJiguan
        const val xuejiMinzu = R.id.xuejiMinzu
        const val xuejiRutuanshijian = R.id.xuejiRutuanshijian
        const val xuejiXingbie = R.id.xuejiXingbie
        const val xuejiXingming = R.id.xuejiXingming
    }

    object ViewIds {
        const val answer_pic_rv = R.id.answer_pic_rv
        const val buqian_course = R.id.buqian_course
        const val buqian_course_value = R.id.buqian_course_value
        const val buqian_delete = R.id.buqian_delete
        const val buqian_et = R.id.buqian_et
        const val buqian_et_left = R.id.buqian_et_left
        const val buqian_img = R.id.buqian_img
        const val buqian_ok = R.id.buqian_ok
        const val buqian_time_value = R.id.buqian_time_value
        const val buqian_type = R.id.buqian_type
        const val buqian_type_name = R.id.buqian_type_name
        const val ivAvatar = R.id.ivAvatar
        const val main_fr_tablayout = R.id.main_fr_tablayout
        const val main_fr_viewpager = R.id.main_fr_viewpager
        const val me_zyfw_recycler = R.id.me_zyfw_recycler
        const val rlv_course_detail = R.id.rlv_course_detail
        const val tvContent = R.id.tvContent
        const val tvDate = R.id.tvDate
        const val tvName = R.id.tvName
        const val tvTitle = R.id.tvTitle
        const val webView = R.id.webView
    }
}
