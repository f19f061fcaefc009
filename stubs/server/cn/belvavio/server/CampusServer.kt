/*
 * Stand-in for the campus backend the app talks to, which cannot be had here: the HTTP API of the
 * api/onlineapi `.example` hosts, the upload authorization and S3-style storage, file downloads and
 * the IM WebSocket. One OkHttp MockWebServer on 127.0.0.1 with a dispatcher that keeps its state in
 * memory, seeded from stubs/server/campus-data.json. Started in-process by tests (start()/stop())
 * or alone through main(); start() points the OkHttpTask stand-in at it (`okhttptask.example.base`).
 */
package cn.belvavio.server

import com.bravirio.okhttptask.OkHttpTask
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.File
import java.net.InetAddress
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Level
import java.util.logging.Logger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class CampusServer(private val port: Int = Integer.getInteger("campus.server.port", 0),
                   dataFile: File = File(System.getProperty("campus.server.data", "stubs/server/campus-data.json"))) {

    class Fail(val code: Int, msg: String) : Exception(msg)
    class Upload(val name: String, val type: String, val bytes: ByteArray)
    data class Msg(val sid: Int, val msgid: String, val sendid: String, val recid: String, val data: String,
                   val type: Int, val voiceLength: Int, val created: Long)
    private class Pending(val target: String, val code: String, val until: Long)
    private class Part(val name: String, val filename: String?, val type: String?, val bytes: ByteArray)

    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val web = MockWebServer()
    private val lock = Any()
    lateinit var base: String
        private set

    private val students = list(data, "students")
    private val teachers = list(data, "teachers")
    private val terms = list(data, "terms")
    private val courses = list(data, "courses")
    private val tasks = list(data, "tasks")
    private val notices = list(data, "notices")
    private val storage = data.getAsJsonObject("storage")
    private val sessions = HashMap<String, String>()               // token -> IM id
    private val signs = HashMap<String, String>()                  // stu|task|date -> "1" signed, "2" make-up
    private val answers = HashMap<String, JsonObject>()            // stu|publish_id -> submission
    private val readNotices = HashSet<String>()                    // stu|notice id
    private val phoneCodes = HashMap<String, Pending>()
    private val mailCodes = HashMap<String, Pending>()
    private val sockets = HashMap<String, MutableList<Peer>>()
    private val messages = ArrayList<Msg>()
    private val offlineBox = HashMap<String, MutableList<Msg>>()
    private var seq = 0

    /** Stored uploads (object key -> file), seeded with the data file's `files` and the pictures under files/ beside it. */
    val uploads: MutableMap<String, Upload> = ConcurrentHashMap()
    /** The last verification code issued (also logged). */
    @Volatile var lastCode: String? = null
        private set
    /** Paths answered with a 500, for a test that needs one request to fail. */
    @Volatile var failing: Set<String> = emptySet()

    init {
        data.getAsJsonObject("files")?.entrySet()?.forEach {
            uploads[it.key] = Upload(it.key.substringAfterLast('/'), "application/octet-stream", it.value.asString.toByteArray())
        }
        val seeds = File(dataFile.absoluteFile.parentFile, "files")
        seeds.walk().filter { it.isFile }.forEach { uploads[it.relativeTo(seeds).invariantSeparatorsPath] = Upload(it.name, "image/png", it.readBytes()) }
    }

    fun start(): String {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        web.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) {
                try {
                    route(request)
                } catch (f: Fail) {
                    reply(f.code, JsonObject().apply { addProperty("code", f.code); addProperty("msg", f.message) })
                } catch (e: Exception) {
                    e.printStackTrace()
                    reply(500, JsonObject().apply { addProperty("code", 500); addProperty("msg", e.toString()) })
                }
            }
        })
        web.start(InetAddress.getByName("127.0.0.1"), port)
        base = "http://127.0.0.1:${web.port}"
        System.setProperty(OkHttpTask.EXAMPLE_BASE_PROPERTY, base)
        return base
    }

    fun stop() {
        synchronized(lock) { sockets.values.flatten().forEach { it.ws?.close(1001, "server stopped") } }
        web.shutdown()
        if (System.getProperty(OkHttpTask.EXAMPLE_BASE_PROPERTY) == base) System.clearProperty(OkHttpTask.EXAMPLE_BASE_PROPERTY)
    }

    /** A copy of a student's record as it stands (password, u_phone, u_email, u_avatar ...). */
    fun student(stuId: String): JsonObject? = synchronized(lock) { students.find { it.s("stu_id") == stuId }?.deepCopy() }

    /** Opens a session for any IM user (e.g. a teacher) and returns its token, for a peer socket in tests. */
    fun tokenFor(imId: String): String = synchronized(lock) { newToken(imId) }

    val history: List<Msg> get() = synchronized(lock) { ArrayList(messages) }
    val offline: Map<String, List<Msg>> get() = synchronized(lock) { offlineBox.mapValues { ArrayList(it.value) } }

    // ---------------------------------------------------------------- routing

    private fun route(r: RecordedRequest): MockResponse {
        val url = r.requestUrl
        val path = url.encodedPath()
        val p = params(r)
        if (path in failing) throw Fail(500, "服务暂不可用")
        when {
            path == "/area/list" -> return ok(data.getAsJsonArray("areas").map { obj("area" to it.asString) })
            path == "/school/list" -> return ok(list(data, "schools").filter { p["area"].isNullOrEmpty() || it.s("area") == p["area"] }
                    .map { obj("schoolid" to it.s("schoolid"), "schoolname" to it.s("schoolname")) })
            path == "/user/login" -> return login(p)
            path == "/stutask/appversion/info" -> return appVersion(p)
            path.startsWith("/files/") -> return download(HttpUrl.parse("http://x$path")!!.pathSegments().drop(1).joinToString("/"))
            path.startsWith("/html_data/") -> return page(path, p)
        }
        val token = r.getHeader("token") ?: url.queryParameter("token")
                ?: r.getHeader("Cookie")?.split(';')?.map { it.trim() }?.find { it.startsWith("token=") }?.substring(6)
        if (path == "/im") return MockResponse().withWebSocketUpgrade(Peer(sessions[token]))
        if (path == "/upload" && parts(r).any { it.name == "policy" }) return s3Upload(parts(r))
        val imId = sessions[token] ?: throw Fail(401, "请先登录")
        val me = students.find { it.s("im_id") == imId } ?: throw Fail(403, "仅限学生")
        return ok(when (path) {
            "/sms/getauthorization" -> return authorization(me)
            "/upload" -> plainUpload(parts(r))
            "/user/getschooltermlist" -> termList()
            "/im/getteacherchatlist" -> myCourses(me, currentTerm()).map { c ->
                teacher(c).deepCopy().apply { copy(c, this, "class_id", "class_name", "course_code", "course_name") } }
            "/im/offline" -> offlineList(me)
            "/im/history" -> historyPage(p)
            "/user/checkpwd" -> { checkPassword(me, p["password"]); "ok" }
            "/user/changepwd" -> changePassword(me, p)
            "/sms/person" -> { phoneCodes[me.s("stu_id")] = issue(need(p, "new_phone")); "验证码已发送" }
            "/user/getemailcodebycode" -> { mailCodes[me.s("stu_id")] = issue(need(p, "new_mail")); "验证码已发送" }
            "/sms/update" -> obj("code" to updatePhone(me, p))
            "/user/emailbycode" -> obj("code" to updateMail(me, p))
            "/user/updateuserphoto" -> { me.addProperty("u_avatar", need(p, "img_url")); userInfo(me, null) }
            "/user/getschooltermcourselist" -> myCourses(me, need(p, "school_term_id")).map { courseInfo(it) }
            "/sign/getcurrentschooltermweeks" -> weeks(me)
            "/sign/getweekcourselist" -> weekCourses(me, day(need(p, "start_date")), day(need(p, "end_date")))
            "/sign/getcourseinfo" -> courseDetail(me, p)
            "/sign/getsignlist" -> signList(me, p["date"]?.takeIf { it.isNotEmpty() }?.let { day(it) } ?: today())
            "/sign/dosign" -> doSign(me, p)
            "/sign/getAddSignCourseInfo" -> makeUpInfo(me, need(p, "task_id"), day(need(p, "date")))
            "/sign/retroactive" -> makeUp(me, p)
            "/stutask/attendance" -> attendance(me, myCourse(me, need(p, "task_id")))
            "/stutask/gettasklist" -> taskList(me, p)
            "/stutask/gettaskdetail" -> taskDetail(me, myTask(me, need(p, "publish_id")))
            "/stutask/going/getquestionlist" -> questions(me, myTask(me, need(p, "publish_id")), p["select_type"])
            "/stutask/stuanswersave" -> saveAnswers(me, p)
            "/stutask/notice/detailinfo" -> noticeDetail(me, need(p, "notice_id"))
            "/timeline/list" -> timeline(me, p)
            else -> throw Fail(404, "no such path $path")
        })
    }

    // ---------------------------------------------------------------- account

    private fun login(p: Map<String, String>): MockResponse {
        val st = students.find { it.s("stu_id") == p["account"] && (p["school_id"].isNullOrEmpty() || it.s("school_id") == p["school_id"]) }
        if (st == null || st.s("password") != p["password"]) throw Fail(400, "账号或密码错误")
        val token = newToken(st.s("im_id"))
        return ok(obj("token" to token, "im_id" to st.s("im_id"), "user_info" to userInfo(st, token)))
    }

    private fun newToken(imId: String) = UUID.randomUUID().toString().replace("-", "").also { sessions[it] = imId }

    private fun userInfo(st: JsonObject, token: String?): JsonObject {
        val info = st.deepCopy()
        listOf("password", "school_id", "im_id", "class_id").forEach { info.remove(it) }
        info.addProperty("u_school", school(st).s("schoolname"))
        info.addProperty("file_upload_server", "$base/upload")
        info.addProperty("file_server", "$base/files/")
        info.addProperty("file_upload_token", token ?: "")
        info.addProperty("webim_server", base.replace("http:", "ws:") + "/im" + (token?.let { "?token=$it" } ?: ""))
        info.addProperty("history_url", "$base/im/history")
        info.addProperty("offlineinfo_url", "$base/im/offline")
        return info
    }

    private fun checkPassword(me: JsonObject, password: String?) {
        if (me.s("password") != password) throw Fail(400, "原密码错误")
    }

    private fun changePassword(me: JsonObject, p: Map<String, String>): String {
        checkPassword(me, p["old_password"])
        me.addProperty("password", need(p, "new_password"))
        return "密码修改成功"
    }

    private fun issue(target: String): Pending {
        val code = String.format("%06d", (Math.random() * 1000000).toInt())
        println("[campus-server] verification code for $target: $code")
        lastCode = code
        return Pending(target, code, System.currentTimeMillis() + 5 * 60 * 1000)
    }

    // 0 fail, 1 ok, 2 same number, 3 expired, 4 wrong code
    private fun updatePhone(me: JsonObject, p: Map<String, String>): String {
        val phone = need(p, "new_phone")
        val pending = phoneCodes[me.s("stu_id")]
        return when {
            phone == me.s("u_phone") -> "2"
            pending == null || pending.until < System.currentTimeMillis() -> "3"
            pending.target != phone -> "0"
            pending.code != p["sms_code"] -> "4"
            else -> { me.addProperty("u_phone", phone); phoneCodes.remove(me.s("stu_id")); "1" }
        }
    }

    // 1 ok, 2 wrong code, 3 expired
    private fun updateMail(me: JsonObject, p: Map<String, String>): String {
        val pending = mailCodes[me.s("stu_id")]
        return when {
            pending == null || pending.until < System.currentTimeMillis() -> "3"
            pending.code != p["code"] -> "2"
            else -> { me.addProperty("u_email", pending.target); mailCodes.remove(me.s("stu_id")); "1" }
        }
    }

    private fun appVersion(p: Map<String, String>): MockResponse {
        val app = data.getAsJsonObject("app")
        val newer = compareVersions(app.s("version_no"), p["app_version"] ?: "") > 0
        return ok(obj("app_url" to app.s("app_url").replace("{base}", base), "force_status" to app.s("force_status"),
                "v_status" to if (newer) "1" else "0", "version_no" to app.s("version_no")))
    }

    private fun compareVersions(a: String, b: String): Int {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    // ---------------------------------------------------------------- terms, courses, sign-in

    private fun today() = LocalDate.now()
    private fun currentTerm() = terms.first { it.get("current").asBoolean }.s("school_term_id")
    private fun term(id: String) = terms.find { it.s("school_term_id") == id } ?: throw Fail(404, "学期不存在")
    private fun termStart(t: JsonObject): LocalDate = today().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            .minusWeeks(t.get("current_week").asLong - 1)
    private fun weekNo(t: JsonObject, d: LocalDate) = ChronoUnit.DAYS.between(termStart(t), d).let { if (it < 0) 0 else it / 7 + 1 }.toInt()
    private fun school(st: JsonObject) = list(data, "schools").first { it.s("schoolid") == st.s("school_id") }
    private fun teacher(c: JsonObject) = teachers.first { it.s("teacher_id") == c.s("teacher_id") }
    private fun myCourses(me: JsonObject, termId: String) = courses.filter { it.s("class_id") == me.s("class_id") && it.s("term_id") == termId }
    private fun myCourse(me: JsonObject, taskId: String) =
            courses.find { it.s("task_id") == taskId && it.s("class_id") == me.s("class_id") } ?: throw Fail(404, "课程不存在")
    private fun weekdayName(i: Int) = "周" + "一二三四五六日"[i]
    private fun day(s: String): LocalDate {
        val m = Regex("""(\d{4})\D*(\d{1,2})\D*(\d{1,2})""").find(s) ?: throw Fail(400, "日期格式错误: $s")
        return LocalDate.of(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt())
    }

    /** The course's session held on that date, if it is a teaching week of its term. */
    private fun sessionOn(c: JsonObject, d: LocalDate): JsonObject? {
        val t = term(c.s("term_id"))
        val w = weekNo(t, d)
        val (from, to) = c.s("teach_weeks").split('-').map { it.toInt() }
        if (w < from || w > to || w > t.get("weeks").asInt) return null
        return c.getAsJsonArray("sessions").map { it.asJsonObject }.find { it.s("weekday").toInt() == d.dayOfWeek.value - 1 }
    }

    private fun termList() = terms.map { t ->
        val cur = terms.first { it.get("current").asBoolean }
        obj("current_term" to if (t === cur) "1" else "0", "current_year" to if (t.s("school_year_id") == cur.s("school_year_id")) "1" else "0",
                "school_term" to t.s("school_term"), "school_term_id" to t.s("school_term_id"),
                "school_year" to t.s("school_year"), "school_year_id" to t.s("school_year_id"))
    }

    private fun courseInfo(c: JsonObject) = obj("teacher_name" to teacher(c).s("teacher_name")).apply {
        copy(c, this, "task_id", "course_id", "course_code", "course_name", "course_pic", "assist_teacher_name", "major_name",
                "class_hour", "teach_weeks", "credit", "teacher_id")
    }

    private fun weeks(me: JsonObject): List<JsonObject> {
        val t = term(currentTerm())
        val start = termStart(t)
        return (1..t.get("weeks").asInt).map { w ->
            obj("name" to "第${w}周" + if (w == t.get("current_week").asInt) "(本周)" else "", "className" to me.s("u_cls_name"),
                    "weekstartday" to start.plusWeeks(w - 1L).toString(), "weekendday" to start.plusWeeks(w - 1L).plusDays(6).toString())
        }
    }

    private fun weekCourses(me: JsonObject, from: LocalDate, to: LocalDate): List<JsonObject> {
        val out = ArrayList<JsonObject>()
        var d = from
        while (!d.isAfter(to)) {
            for (c in myCourses(me, currentTerm())) {
                val s = sessionOn(c, d) ?: continue
                out += obj("teacher_name" to teacher(c).s("teacher_name"), "section_sta_end" to s.s("sections"), "weekday" to s.s("weekday"))
                        .apply { copy(c, this, "course_id", "course_code", "course_name", "teacher_id") }
            }
            d = d.plusDays(1)
        }
        return out
    }

    /** Sessions of a course held so far with their sign state ("0" none, "1" signed, "2" make-up). */
    private fun attendance(me: JsonObject, c: JsonObject): List<JsonObject> {
        val t = term(c.s("term_id"))
        val start = termStart(t)
        val out = ArrayList<JsonObject>()
        var d = start
        while (!d.isAfter(today()) && d.isBefore(start.plusWeeks(t.get("weeks").asLong))) {
            sessionOn(c, d)?.let {
                out += obj("weeks_no" to "第${weekNo(t, d)}周", "weekday" to weekdayName(d.dayOfWeek.value - 1), "sign_date" to d.toString(),
                        "section_sta_end" to it.s("sections") + "节", "sign_status" to (signs[signKey(me, c, d)] ?: "0"))
            }
            d = d.plusDays(1)
        }
        return out
    }

    private fun signKey(me: JsonObject, c: JsonObject, d: LocalDate) = me.s("stu_id") + "|" + c.s("task_id") + "|" + d

    private fun courseDetail(me: JsonObject, p: Map<String, String>): JsonObject {
        val c = myCourses(me, currentTerm()).find { it.s("course_id") == p["course_id"] && (p["teacher_id"].isNullOrEmpty() || it.s("teacher_id") == p["teacher_id"]) }
                ?: throw Fail(404, "课程不存在")
        val rows = attendance(me, c)
        val sections = JsonArray()
        c.getAsJsonArray("sessions").map { it.asJsonObject }.forEach {
            sections.add(obj("section_time" to "${it.s("sections")}节 ${it.s("time")}", "weeks" to "第${c.s("teach_weeks")}周",
                    "weekday" to weekdayName(it.s("weekday").toInt())))
        }
        return obj("teacher_name" to teacher(c).s("teacher_name"), "sign_count" to rows.count { it.s("sign_status") != "0" }.toString(),
                "total_count" to rows.size.toString(), "section_info" to sections)
                .apply { copy(c, this, "course_id", "course_code", "course_name", "teacher_id", "class_id", "class_name", "task_id") }
    }

    private fun signItem(me: JsonObject, c: JsonObject, s: JsonObject, d: LocalDate) = obj(
            "teacher_name" to teacher(c).s("teacher_name"), "section_sta_end" to s.s("sections"),
            "sign_status" to when {
                signs.containsKey(signKey(me, c, d)) || d.isAfter(today()) -> "2"
                d.isBefore(today()) -> "1"
                else -> "0"
            }).apply { copy(c, this, "task_id", "course_id", "class_id", "course_code", "course_name", "course_pic", "major_code", "major_name", "teacher_id") }

    private fun signList(me: JsonObject, d: LocalDate) =
            myCourses(me, currentTerm()).mapNotNull { c -> sessionOn(c, d)?.let { signItem(me, c, it, d) } }

    private fun doSign(me: JsonObject, p: Map<String, String>): JsonObject {
        val c = myCourse(me, need(p, "task_id"))
        val s = sessionOn(c, today()) ?: throw Fail(400, "今天没有这门课")
        if (signs.containsKey(signKey(me, c, today()))) throw Fail(400, "已签到")
        signs[signKey(me, c, today())] = "1"
        return signItem(me, c, s, today())
    }

    private fun makeUpInfo(me: JsonObject, taskId: String, d: LocalDate): JsonObject {
        val c = myCourse(me, taskId)
        val s = sessionOn(c, d) ?: throw Fail(400, "当天没有这门课")
        return obj("section_time" to s.s("time"), "section_start_end" to s.s("sections") + "节", "weekday" to weekdayName(s.s("weekday").toInt()), "cls_date" to d.toString())
                .apply { copy(c, this, "course_id", "course_code", "course_name", "teacher_id", "class_id", "task_id") }
    }

    private fun makeUp(me: JsonObject, p: Map<String, String>): JsonObject {
        val c = myCourse(me, need(p, "task_id"))
        val d = day(need(p, "sign_date_end"))
        if (sessionOn(c, d) == null) throw Fail(400, "当天没有这门课")
        if (d.isAfter(today())) throw Fail(400, "不能为以后的课补签")
        if (signs.containsKey(signKey(me, c, d))) throw Fail(400, "该节课已签到或已申请补签")
        need(p, "add_sign_type"); need(p, "sign_reason")
        signs[signKey(me, c, d)] = "2"
        return obj("task_id" to c.s("task_id"), "sign_date" to d.toString(), "sign_status" to "2")
    }

    // ---------------------------------------------------------------- tasks, notices, timeline

    private fun myTask(me: JsonObject, publishId: String): JsonObject {
        val t = tasks.find { it.s("publish_id") == publishId } ?: throw Fail(404, "任务不存在")
        myCourse(me, t.s("task_id"))
        return t
    }

    private fun taskTime(t: JsonObject, k: String, end: Boolean): LocalDateTime =
            today().plusDays(t.get(k).asLong).atTime(if (end) 23 else 8, if (end) 59 else 0)

    private fun operatorStatus(t: JsonObject): String {
        val now = LocalDateTime.now()
        return if (now.isBefore(taskTime(t, "start_days", false))) "0" else if (now.isAfter(taskTime(t, "end_days", true))) "2" else "1"
    }

    private fun taskSummary(me: JsonObject, t: JsonObject): JsonObject {
        val c = myCourse(me, t.s("task_id"))
        val tch = teacher(c)
        val a = answers[me.s("stu_id") + "|" + t.s("publish_id")]
        val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        val start = taskTime(t, "start_days", false)
        return obj("operatorstatus" to operatorStatus(t), "starttime" to start.format(fmt), "endtime" to taskTime(t, "end_days", true).format(fmt),
                "publish_type" to t.s("publish_type"), "course_id" to c.s("course_id"), "course_name" to c.s("course_name"),
                "teacher_id" to tch.s("teacher_id"), "teacher_name" to tch.s("teacher_name"), "teacher_photo" to tch.s("teacher_photo"),
                "status" to (a?.s("status") ?: ""), "student_score" to (a?.s("student_score") ?: ""),
                "errorno" to (a?.s("errorno") ?: ""), "subjective_errorno" to (a?.s("subjective_errorno") ?: ""),
                "allerrorno" to (a?.s("errorno") ?: ""), "title" to t.s("title"), "description" to t.s("description"),
                "weekday" to weekdayName(start.dayOfWeek.value - 1), "publishdate" to start.toLocalDate().toString(),
                "createtime" to start.format(fmt), "publish_id" to t.s("publish_id"))
    }

    private fun taskList(me: JsonObject, p: Map<String, String>): List<JsonObject> {
        val page = (p["page_num"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        return tasks.filter { t ->
            val c = courses.first { it.s("task_id") == t.s("task_id") }
            c.s("class_id") == me.s("class_id") && c.s("course_id") == p["course_id"] &&
                    (p["teacher_id"].isNullOrEmpty() || c.s("teacher_id") == p["teacher_id"]) &&
                    (p["publish_type"].isNullOrEmpty() || t.s("publish_type") == p["publish_type"])
        }.sortedByDescending { it.get("start_days").asInt }.drop((page - 1) * 10).take(10).map { taskSummary(me, it) }
    }

    private fun qs(t: JsonObject) = t.getAsJsonArray("questions").map { it.asJsonObject }
    private fun objective(q: JsonObject) = q.s("exercise_type") != "3"

    private fun taskDetail(me: JsonObject, t: JsonObject): JsonObject {
        val q = qs(t)
        val a = answers[me.s("stu_id") + "|" + t.s("publish_id")]
        return taskSummary(me, t).apply {
            addProperty("sub_sel_total", q.count { it.s("exercise_type") == "1" }.toString())
            addProperty("sub_jug_total", q.count { it.s("exercise_type") == "2" }.toString())
            addProperty("sub_total", q.count { objective(it) }.toString())
            addProperty("main_total", q.count { !objective(it) }.toString())
            addProperty("answerurl", a?.s("img_href") ?: "")
            addProperty("teacherurl", t.s("teacherurl"))
            add("details", t.getAsJsonArray("details").deepCopy())
        }
    }

    private fun questions(me: JsonObject, t: JsonObject, selectType: String?): List<JsonObject> {
        val types = if (selectType.isNullOrEmpty()) setOf("1", "2", "3") else setOf(selectType)
        val a = answers[me.s("stu_id") + "|" + t.s("publish_id")]?.getAsJsonObject("answers")
        return qs(t).filter { it.s("exercise_type") in types }.map { q ->
            q.deepCopy().apply {
                val given = a?.getAsJsonObject(q.s("publish_details_id"))
                addProperty("studentanswer", given?.s("studentanswer") ?: "")
                addProperty("rightorwrong", given?.s("rightorwrong") ?: "")
            }
        }
    }

    /** Grades the objective answers against the stored keys; with no subjective question the task is marked at once. */
    private fun saveAnswers(me: JsonObject, p: Map<String, String>): JsonObject {
        val t = myTask(me, need(p, "publish_id"))
        val key = me.s("stu_id") + "|" + t.s("publish_id")
        if (operatorStatus(t) != "1") throw Fail(400, "不在作答时间内")
        if (answers.containsKey(key)) throw Fail(400, "已提交过答案")
        val given = JsonParser.parseString(need(p, "answer_list")).asJsonArray.map { it.asJsonObject }
        val graded = JsonObject()
        val wrong = ArrayList<Int>()
        var right = 0
        for (q in qs(t)) {
            val ans = given.find { it.s("Publish_Details_ID") == q.s("publish_details_id") }?.s("StudentAnswer") ?: ""
            val mark = if (!objective(q)) "" else if (ans.trim().equals(q.s("rightanswer"), true)) "1" else "0"
            if (mark == "1") right++ else if (mark == "0") wrong += q.s("sort").toInt()
            graded.add(q.s("publish_details_id"), obj("studentanswer" to ans, "rightorwrong" to mark))
        }
        val objectiveCount = qs(t).count { objective(it) }
        val marked = qs(t).all { objective(it) }
        answers[key] = obj("status" to if (marked) "2" else "1", "answers" to graded, "img_href" to (p["img_href"] ?: "").trim(','),
                "errorno" to wrong.sorted().joinToString(","), "subjective_errorno" to "",
                "student_score" to if (marked && objectiveCount > 0) (right * 100 / objectiveCount).toString() else "")
        return taskSummary(me, t)
    }

    private fun createdAt(n: JsonObject) = today().plusDays(n.get("created_days").asLong).atTime(9, 0)
    private fun millis(t: LocalDateTime) = t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli().toString()

    private fun noticeDetail(me: JsonObject, id: String): JsonObject {
        val n = notices.find { it.s("id") == id && it.s("class_id") == me.s("class_id") } ?: throw Fail(404, "通知不存在")
        readNotices += me.s("stu_id") + "|" + id
        val tch = teachers.first { it.s("teacher_id") == n.s("teacher_id") }
        return obj("teacher_name" to tch.s("teacher_name"), "teacher_photo" to tch.s("teacher_photo"), "createtime" to createdAt(n).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")),
                "title" to n.s("title"), "content" to n.s("content"))
    }

    private fun timeline(me: JsonObject, p: Map<String, String>): List<JsonObject> {
        val types = data.getAsJsonObject("timeline_types")
        val wanted = types.getAsJsonArray(need(p, "type"))?.map { it.asString } ?: throw Fail(400, "未知的动态类型")
        fun typeOf(kind: String) = types.entrySet().first { it.value.asJsonArray.size() == 1 && it.value.asJsonArray[0].asString == kind }.key.toInt()
        val items = ArrayList<JsonObject>()
        if ("notice" in wanted) notices.filter { it.s("class_id") == me.s("class_id") }.forEach { n ->
            val tch = teachers.first { it.s("teacher_id") == n.s("teacher_id") }
            items += obj("id" to n.s("id"), "class_id" to n.s("class_id"), "course_id" to null, "avator" to tch.s("teacher_photo"),
                    "teacher_name" to tch.s("teacher_name"), "teacher_id" to tch.s("teacher_id"), "publish_time" to millis(createdAt(n)),
                    "type" to typeOf("notice"), "content" to n.s("title"), "readed" to (me.s("stu_id") + "|" + n.s("id") in readNotices),
                    "start_time" to null, "end_time" to null, "desc" to n.s("description"), "course_name" to null)
        }
        tasks.filter { it.s("publish_type") in wanted && courses.any { c -> c.s("task_id") == it.s("task_id") && c.s("class_id") == me.s("class_id") } }
                .forEach { t ->
                    val s = taskSummary(me, t)
                    val c = myCourse(me, t.s("task_id"))
                    items += obj("id" to t.s("publish_id"), "class_id" to c.s("class_id"), "course_id" to c.s("course_id"),
                            "avator" to s.s("teacher_photo"), "teacher_name" to s.s("teacher_name"), "teacher_id" to s.s("teacher_id"),
                            "publish_time" to millis(taskTime(t, "start_days", false)), "type" to typeOf(t.s("publish_type")), "content" to t.s("title"),
                            "readed" to (s.s("status") != ""), "start_time" to s.s("starttime"), "end_time" to s.s("endtime"),
                            "desc" to t.s("description"), "course_name" to c.s("course_name"))
                }
        val page = (p["page_num"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        return items.sortedByDescending { it.s("publish_time").toLong() }.drop((page - 1) * 10).take(10)
    }

    private fun page(path: String, p: Map<String, String>): MockResponse {
        val body = when {
            path.endsWith("/guide_check.jsp") -> tasks.find { it.s("publish_id") == p["publish_id"] }?.let { t ->
                "<h3>${t.s("title")}</h3><p>${t.s("description")}</p><ol>" + qs(t).joinToString("") { "<li>${it.s("question")}</li>" } + "</ol>"
            }
            path.endsWith("/preview.jsp") -> tasks.flatMap { it.getAsJsonArray("details").map { d -> d.asJsonObject } }
                    .find { it.s("publish_details_id") == p["resourceId"] }?.let { "<h3>${it.s("dtitle")}</h3><p>${it.s("file_size")}</p>" }
            path.endsWith("/retrieve_password.jsp") -> "<p>请联系班主任或教务处重置密码。</p>"
            else -> null
        } ?: throw Fail(404, "页面不存在")
        return MockResponse().setHeader("Content-Type", "text/html;charset=UTF-8").setBody("<html><body>$body</body></html>")
    }

    // ---------------------------------------------------------------- uploads and downloads

    private fun hmac(key: ByteArray, text: String): ByteArray =
            Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(text.toByteArray())

    /** AWS SigV4 signature of a POST policy, keyed by the credential's date scope. */
    private fun sign(policy: String, day: String): String {
        var k = hmac(("AWS4" + storage.s("secret")).toByteArray(), day)
        for (part in listOf(storage.s("region"), storage.s("service"), "aws4_request")) k = hmac(k, part)
        return hmac(k, policy).joinToString("") { String.format("%02x", it) }
    }

    private fun authorization(me: JsonObject): MockResponse {
        val now = Instant.now()
        val date = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC).format(now)
        val credential = "${storage.s("access_key")}/${date.substring(0, 8)}/${storage.s("region")}/${storage.s("service")}/aws4_request"
        val prefix = school(me).s("school_code") + "/"
        val policy = obj("expiration" to now.plusSeconds(900).toString(), "conditions" to listOf(
                JsonArray().apply { add("starts-with"); add("\$key"); add(prefix) },
                obj("x-amz-algorithm" to "AWS4-HMAC-SHA256"), obj("x-amz-credential" to credential), obj("x-amz-date" to date)))
        val pol = Base64.getEncoder().encodeToString(policy.toString().toByteArray())
        return reply(200, obj("credential" to credential, "date" to date, "pol" to pol, "sig" to sign(pol, date.substring(0, 8)),
                "school_code" to school(me).s("school_code")))
    }

    private fun s3Upload(parts: List<Part>): MockResponse {
        val f = parts.associate { it.name to String(it.bytes) }
        // A Fail here reaches the client as the dispatcher's JSON body with code and msg, whereas
        // S3 answers a failed POST upload with an XML Error document.
        val pol = f["policy"] ?: throw Fail(403, "AccessDenied: no policy")
        val day = f["x-amz-credential"]?.split('/')?.getOrNull(1) ?: throw Fail(403, "AccessDenied: no credential")
        // A SigV4 signature is accepted in either the signature or the x-amz-signature field. S3
        // expects x-amz-signature for SigV4, and its signature field belongs to the older
        // HMAC-SHA1 scheme.
        if (f["signature"] != sign(pol, day) && f["x-amz-signature"] != sign(pol, day)) throw Fail(403, "SignatureDoesNotMatch")
        val policy = JsonParser.parseString(String(Base64.getDecoder().decode(pol))).asJsonObject
        if (Instant.parse(policy.s("expiration")).isBefore(Instant.now())) throw Fail(403, "AccessDenied: policy expired")
        val key = f["key"] ?: throw Fail(400, "InvalidArgument: no key")
        // Only starts-with conditions on $key and exact-match object conditions are checked, and
        // form fields that the policy never mentions pass. S3 enforces starts-with on any field
        // and rejects fields that no condition covers.
        for (c in policy.getAsJsonArray("conditions")) {
            if (c.isJsonArray && c.asJsonArray[1].asString == "\$key" && !key.startsWith(c.asJsonArray[2].asString)) throw Fail(403, "AccessDenied: key")
            if (c.isJsonObject) c.asJsonObject.entrySet().forEach { if (f[it.key] != it.value.asString) throw Fail(403, "AccessDenied: ${it.key}") }
        }
        // The file part is taken wherever it sits among the parts, whereas S3 requires it to be
        // the last field and ignores any fields after it.
        val file = parts.find { it.name == "file" } ?: throw Fail(400, "InvalidArgument: no file")
        uploads[key] = Upload(file.filename ?: key.substringAfterLast('/'), f["Content-Type"] ?: file.type ?: "application/octet-stream", file.bytes)
        return MockResponse().setResponseCode(204)
    }

    private fun plainUpload(parts: List<Part>): JsonObject {
        val file = parts.find { it.filename != null } ?: throw Fail(400, "没有文件")
        val key = "upload/" + UUID.randomUUID().toString().replace("-", "") + "/" + file.filename
        uploads[key] = Upload(file.filename!!, file.type ?: "application/octet-stream", file.bytes)
        return obj("file_key" to key, "file_path" to key, "url" to "$base/files/$key", "success" to true)
    }

    private fun download(key: String): MockResponse {
        val u = uploads[key] ?: throw Fail(404, "文件不存在")
        return MockResponse().setHeader("Content-Type", u.type).setBody(Buffer().write(u.bytes))
    }

    // ---------------------------------------------------------------- IM

    private fun imUser(id: String) = students.any { it.s("im_id") == id } || teachers.any { it.s("im_teacher_id") == id }

    /** One socket; its user comes from the session token of the upgrade request, or else from a "bind" frame's uid. */
    private inner class Peer(var imId: String?) : WebSocketListener() {
        var ws: WebSocket? = null
        private val clientId = synchronized(lock) { "c" + ++seq }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) {
                ws = webSocket
                imId?.let { sockets.getOrPut(it) { ArrayList() } += this }
                webSocket.send(obj("cmd" to "connect", "client_id" to clientId).toString())
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val f = try { JsonParser.parseString(text).asJsonObject } catch (e: Exception) { return }
            synchronized(lock) {
                if (f.s("cmd") == "bind" && imId == null && imUser(f.s("uid"))) {
                    imId = f.s("uid")
                    sockets.getOrPut(f.s("uid")) { ArrayList() } += this
                }
                if (f.s("cmd") == "message") deliver(this, f)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            gone()
        }

        private fun gone() {
            synchronized(lock) { imId?.let { sockets[it]?.remove(this) } }
        }
    }

    private fun deliver(from: Peer, f: JsonObject) {
        val recid = f.s("recid")
        val msgid = f.s("msgid")
        val sender = from.imId
        if (sender == null || !imUser(recid) || msgid.isEmpty()) {
            from.ws?.send(obj("cmd" to "sendStatus", "msgid" to msgid, "status" to 0).toString())
            return
        }
        if (messages.none { it.msgid == msgid }) {
            val m = Msg(++seq, msgid, sender, recid, f.s("data"), f.s("type").toIntOrNull() ?: 1,
                    f.s("voice_length").toIntOrNull() ?: 0, System.currentTimeMillis())
            messages += m
            val peers = sockets[recid].orEmpty()
            if (peers.isEmpty()) offlineBox.getOrPut(recid) { ArrayList() } += m
            peers.forEach {
                it.ws?.send(obj("cmd" to "fromMsg", "sendtype" to 1, "sendid" to m.sendid, "msgid" to m.msgid, "type" to m.type.toString(),
                        "tid" to m.recid, "data" to m.data, "ptype" to 0, "voice_length" to m.voiceLength).toString())
            }
        }
        from.ws?.send(obj("cmd" to "sendStatus", "msgid" to msgid, "status" to 1).toString())
    }

    /** Messages kept for the user while offline, grouped by sender; handed out once. */
    private fun offlineList(me: JsonObject): JsonObject {
        val box = offlineBox.remove(me.s("im_id")).orEmpty()
        return obj("list" to box.groupBy { it.sendid }.map { (sender, ms) ->
            obj("ptype" to 0, "sendid" to sender.toInt(), "sendtype" to 1, "sid" to ms.last().sid, "tid" to me.s("im_id").toInt(),
                    "record" to ms.map { obj("created" to it.created.toString(), "data" to it.data, "msgid" to it.msgid, "type" to it.type,
                            "voice_length" to it.voiceLength) })
        })
    }

    /** One page (20, newest first) of the conversation between recid and sendid; offset "-1" when no older page is left. */
    private fun historyPage(p: Map<String, String>): JsonObject {
        val a = need(p, "recid")
        val b = need(p, "sendid")
        val conv = messages.filter { (it.sendid == a && it.recid == b) || (it.sendid == b && it.recid == a) }.reversed()
        val from = p["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val page = conv.drop(from).take(20)
        return obj("offset" to if (from + page.size >= conv.size) "-1" else (from + page.size).toString(), "list" to page.map {
            obj("created" to it.created.toString(), "data" to it.data, "msgid" to it.msgid, "ptype" to 0, "sendid" to it.sendid,
                    "sid" to it.sid, "type" to it.type, "voice_length" to it.voiceLength.toString())
        })
    }

    // ---------------------------------------------------------------- plumbing

    private fun params(r: RecordedRequest): Map<String, String> {
        val out = HashMap<String, String>()
        val url = r.requestUrl
        url.queryParameterNames().forEach { out[it] = url.queryParameter(it) ?: "" }
        val type = r.getHeader("Content-Type") ?: ""
        if (type.startsWith("application/x-www-form-urlencoded")) {
            val form = HttpUrl.parse("http://x/?" + r.body.clone().readUtf8())!!
            form.queryParameterNames().forEach { out[it] = form.queryParameter(it) ?: "" }
        } else if (type.startsWith("multipart/")) {
            parts(r).filter { it.filename == null }.forEach { out[it.name] = String(it.bytes) }
        }
        return out
    }

    private fun parts(r: RecordedRequest): List<Part> {
        val boundary = Regex("boundary=\"?([^\";]+)").find(r.getHeader("Content-Type") ?: "")?.groupValues?.get(1)
                ?: throw Fail(400, "not multipart")
        val text = String(r.body.clone().readByteArray(), Charsets.ISO_8859_1)   // one char per byte
        val out = ArrayList<Part>()
        val delim = "--$boundary"
        var i = text.indexOf(delim)
        while (i >= 0 && !text.startsWith("--", i + delim.length)) {
            val start = i + delim.length + 2
            val next = text.indexOf("\r\n" + delim, start).takeIf { it >= 0 } ?: break
            val head = text.substring(start, text.indexOf("\r\n\r\n", start))
            val disposition = head.lines().find { it.startsWith("Content-Disposition", true) } ?: ""
            out += Part(Regex("""[; ]name="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: "",
                    Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1),
                    head.lines().find { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim(),
                    text.substring(start + head.length + 4, next).toByteArray(Charsets.ISO_8859_1))
            i = next + 2
        }
        return out
    }

    private fun need(p: Map<String, String>, k: String) = p[k]?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "缺少参数 $k")

    private fun ok(d: Any?) = reply(200, obj("code" to 0, "msg" to "ok", "data" to d))

    private fun reply(code: Int, body: JsonElement) = MockResponse().setResponseCode(code)
            .setHeader("Content-Type", "application/json;charset=UTF-8").setBody(body.toString())

    companion object {
        private fun list(o: JsonObject, k: String) = o.getAsJsonArray(k).map { it.asJsonObject }
        private fun JsonObject.s(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asString ?: ""
        private fun copy(from: JsonObject, to: JsonObject, vararg keys: String) = keys.forEach { to.add(it, from.get(it) ?: JsonPrimitive("")) }

        private fun json(v: Any?): JsonElement = when (v) {
            null -> JsonNull.INSTANCE
            is JsonElement -> v
            is String -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            is Iterable<*> -> JsonArray().apply { v.forEach { add(json(it)) } }
            else -> throw IllegalArgumentException(v.toString())
        }

        private fun obj(vararg kv: Pair<String, Any?>) = JsonObject().apply { kv.forEach { add(it.first, json(it.second)) } }

        /** Start command: runs the server alone until killed and prints its base URL. */
        @JvmStatic
        fun main(args: Array<String>) {
            println("campus server at " + CampusServer().start())
            Thread.sleep(Long.MAX_VALUE)
        }
    }
}
