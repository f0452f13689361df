// Stand-in for the app's web API, which can't be had: the data it holds (seeded from
// stubs/api-seed.json) and the answers of its 31 calls, each computed from that data.
package apistub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ApiData {

    static final List<String> ROUTES = Arrays.asList("message_list", "ticket_load_group_student",
            "message_new_add", "objection_list", "objection_show", "objection_answer", "pay_balance",
            "pay_request_balance", "pay_debugging", "report_load_data", "report_load_lesson",
            "report_load_group", "report_load_student", "report_result_test", "report_result_test_custom",
            "report_result_test_full", "report_box_question", "report_list_test", "report_result_exam",
            "report_test_question_load_test", "report_test_result", "report_test_question_load_question",
            "report_test_question_analize_question", "user_list", "user_delete", "user_details",
            "user_group_load", "user_change_group", "user_group_list", "user_edit_group", "user_online");

    /** For the list answers: route, array key, and the key of the "false" element. */
    private static final String[][] LISTS = {
            {"message_list", "response_message_list", "msg_id"},
            {"ticket_load_group_student", "response_students", "id"},
            {"objection_list", "response_objection", "objid"},
            {"pay_balance", "response_balance", "date_request"},
            {"pay_debugging", "response_debugging", "student"},
            {"report_load_lesson", "response_lesson", "id"},
            {"report_load_group", "response_group", "id"},
            {"report_load_student", "response_student", "id"},
            {"report_result_test", "response_test", "student_id"},
            {"report_result_test_custom", "response_test", "student_id"},
            {"report_result_test_full", "response_test", "student_id"},
            {"report_list_test", "response_user_test", "test_id"},
            {"report_test_question_load_test", "response_load_test_id", "test_id"},
            {"report_test_result", "response_test_result", "student"},
            {"report_test_question_load_question", "response_test_question", "q_id"},
            {"user_list", "response_user_list", "id"},
            {"user_group_load", "response_user_group", "group_id"},
            {"user_group_list", "response_user_group", "group_id"},
            {"user_online", "response_user_online", "fullname"}};

    static final String ANSWERED = "پاسخ داده شد", WAITING = "در انتظار پاسخ", PENDING = "در انتظار بررسی",
            REJECTED = "رد شده", NO_NAME = "ثبت نشده", ALL_GROUPS = "همه گروه ها";
    private static final String[][] TYPES = {{"test", "آزمون مبحثی"}, {"custom", "آزمون دلخواه"},
            {"test_full", "آزمون جامع"}};

    private final JSONObject root;
    /** Uploaded images (message and objection attachments), served at /image/NAME. */
    final Map<String, byte[]> images = new HashMap<>();

    ApiData(String seedText) throws JSONException {
        root = new JSONObject(seedText);
    }

    boolean login(Map<String, String> p) {
        JSONObject t = root.optJSONObject("teacher");
        return t != null && t.optString("username").equals(p.get("username"))
                && t.optString("password").equals(p.get("password"));
    }

    /** The answer given to a call whose login is wrong: the call's own failure form. */
    static JSONObject denied(String route, String msg) {
        JSONObject r;
        if (route.equals("report_result_exam")) r = o("success", "false", "error", msg);
        else if (route.equals("report_load_data")) r = o("response_type_test", arr(o("id", "0", "title", msg)));
        else {
            r = new JSONObject();
            for (String[] l : LISTS) if (l[0].equals(route)) r = list(l[1], l[2], Collections.emptyList(), msg);
            if (route.equals("ticket_load_group_student")) set(r, "response_group", arr(o("id", "false", "message", msg)));
            if (route.equals("pay_balance")) set(r, "response_balance_info", arr(o("debugging", "0", "discount", "0",
                    "total_price_balance", 0, "limit_price_balance", 0)));
        }
        set(r, "success", "false");
        if (!r.has("message")) set(r, "message", msg);
        return r;
    }

    JSONObject call(String route, Map<String, String> p) {
        switch (route) {
            case "message_list": return messageList();
            case "ticket_load_group_student": return ticketLoadGroupStudent(p);
            case "message_new_add": return messageNewAdd(p);
            case "objection_list": return objectionList();
            case "objection_show": return objectionShow(p);
            case "objection_answer": return objectionAnswer(p);
            case "pay_balance": return payBalance();
            case "pay_request_balance": return payRequestBalance(p);
            case "pay_debugging": return payDebugging();
            case "report_load_data": return reportLoadData();
            case "report_load_lesson": return reportLoadLesson(p);
            case "report_load_group": return reportLoadGroup(p);
            case "report_load_student": return reportLoadStudent(p);
            case "report_result_test": return reportResult("test", p);
            case "report_result_test_custom": return reportResult("custom", p);
            case "report_result_test_full": return reportResult("test_full", p);
            case "report_box_question": return reportBoxQuestion(p);
            case "report_list_test": return reportListTest(p);
            case "report_result_exam": return reportResultExam(p);
            case "report_test_question_load_test": return reportLoadTest();
            case "report_test_result": return reportTestResult(p);
            case "report_test_question_load_question": return reportLoadQuestion(p);
            case "report_test_question_analize_question": return reportAnalizeQuestion(p);
            case "user_list": return userList();
            case "user_delete": return userDelete(p);
            case "user_details": return userDetails(p);
            case "user_group_load": case "user_group_list": return userGroups();
            case "user_change_group": return userChangeGroup(p);
            case "user_edit_group": return userEditGroup(p);
            case "user_online": return userOnline(p);
            default: throw new IllegalArgumentException(route);
        }
    }

    // ---- messages ----

    private JSONObject messageList() {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject m : rows(a("messages"))) {
            JSONArray to = m.optJSONArray("students");
            String label = to != null && to.length() > 0 ? "دانش پژوهان انتخابی (" + to.length() + " نفر)"
                    : groupTitle(m.optString("group_id"));
            rows.add(0, o("msg_id", m.optString("id"), "subject", m.optString("subject"), "message",
                    m.optString("message"), "group", label, "date_msg", m.optString("date"),
                    "count_read", m.optString("count_read", "0")));
        }
        return list("response_message_list", "msg_id", rows, "پیامی ارسال نشده است");
    }

    private JSONObject ticketLoadGroupStudent(Map<String, String> p) {
        String gid = p(p, "group_id");
        List<JSONObject> st = new ArrayList<>();
        String empty = "دانش پژوهی در این گروه نیست";
        if (!any(gid) && group(gid) == null) empty = "گروه یافت نشد";
        else for (JSONObject s : students())
            if (any(gid) || s.optString("group_id").equals(gid))
                st.add(o("id", s.optString("id"), "fullname", s.optString("fullname")));
        JSONObject r = list("response_students", "id", st, empty);
        JSONArray gs = arr(o("id", "0", "title", "انتخاب گروه"));
        for (JSONObject g : rows(a("groups"))) gs.put(o("id", g.optString("id"), "title", groupTitle(g.optString("id"))));
        set(r, "response_group", gs);
        return r;
    }

    private JSONObject messageNewAdd(Map<String, String> p) {
        String title = p(p, "title"), cmt = p(p, "cmt"), gid = p(p, "group_id");
        if (gid.isEmpty()) gid = "0";
        if (title.isEmpty() || cmt.isEmpty()) return no("لطفا عنوان و متن پیام را وارد کنید");
        JSONArray to = new JSONArray();
        Set<String> seen = new LinkedHashSet<>();
        for (String sid : p(p, "students").split(",")) {
            sid = sid.trim();
            if (sid.isEmpty() || !seen.add(sid)) continue;
            if (student(sid) == null) return no("دانش پژوهی با شناسه " + sid + " یافت نشد");
            to.put(sid);
        }
        if (to.length() == 0 && any(gid)) return no("لطفا گروه یا دانش پژوه را انتخاب کنید");
        if (!any(gid) && group(gid) == null) return no("گروه یافت نشد");
        int id = nextId(a("messages"));
        String img = attach(p, "message_" + id);
        if (img == null) return no("تصویر ارسالی معتبر نیست");
        String html = cmt + (img.isEmpty() ? "" : "<p><a href=\"" + img + "\">تصویر پیوست</a></p>");
        a("messages").put(o("id", id, "subject", title, "message", html, "group_id", gid, "students", to,
                "date", ApiServer.today(), "count_read", 0));
        return ok("پیام با موفقیت ارسال شد");
    }

    // ---- objections ----

    private JSONObject objectionList() {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject ob : rows(a("objections"))) {
            JSONObject t = test(ob.optString("test_id"));
            rows.add(0, o("objid", ob.optString("id"), "date_send", ob.optString("date"),
                    "lesson", lessonOf(t, question(t, ob.optString("question_id"))),
                    "student", name(ob.optString("student_id")), "test_id", ob.optString("test_id"),
                    "test_name", t == null ? "-" : t.optString("name"),
                    "status", ob.optString("answer").isEmpty() ? WAITING : ANSWERED, "message", ob.optString("message")));
        }
        return list("response_objection", "objid", rows, "اعتراضی ثبت نشده است");
    }

    private JSONObject objectionShow(Map<String, String> p) {
        JSONObject ob = find(a("objections"), p(p, "obj_id"));
        if (ob == null) return no("اعتراض یافت نشد");
        JSONObject q = question(test(ob.optString("test_id")), ob.optString("question_id"));
        if (q == null) return no("سوال این اعتراض یافت نشد");
        String html = questionHtml(q, true) + "<hr /><p><b>اعتراض " + esc(name(ob.optString("student_id")))
                + " (" + ob.optString("date") + "):</b> " + esc(ob.optString("message")) + "</p>";
        if (!ob.optString("answer").isEmpty())
            html += "<p><b>پاسخ شما (" + ob.optString("answer_date") + "):</b></p>" + ob.optString("answer");
        return o("success", "true", "question", html);
    }

    private JSONObject objectionAnswer(Map<String, String> p) {
        JSONObject ob = find(a("objections"), p(p, "obj_id"));
        if (ob == null) return no("اعتراض یافت نشد");
        String text = p(p, "text_answer");
        String img = attach(p, "objection_" + ob.optString("id"));
        if (img == null) return no("تصویر ارسالی معتبر نیست");
        if (text.isEmpty() && img.isEmpty()) return no("لطفا متن پاسخ یا تصویر را وارد کنید");
        set(ob, "answer", (text.isEmpty() ? "" : "<p>" + esc(text).replace("\n", "<br />") + "</p>")
                + (img.isEmpty() ? "" : "<p><a href=\"" + img + "\">تصویر پیوست</a></p>"));
        set(ob, "answer_date", ApiServer.today());
        return ok("پاسخ شما به اعتراض ثبت شد");
    }

    // ---- payments ----

    private int debuggingTotal() {
        int count = 0;
        for (JSONObject d : rows(a("debugging"))) count += d.optInt("count_question");
        return count * root.optJSONObject("balance").optInt("price_per_debugging");
    }

    /** Debugging earnings + discount, less every settlement not rejected (paid or pending). */
    private int balance() {
        int total = debuggingTotal() + root.optJSONObject("balance").optInt("discount");
        for (JSONObject s : rows(a("settlements")))
            if (!REJECTED.equals(s.optString("status"))) total -= s.optInt("price");
        return total;
    }

    private JSONObject payBalance() {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject s : rows(a("settlements")))
            rows.add(0, o("date_request", s.optString("date_request"), "date_check", s.optString("date_check"),
                    "price", s.optString("price"), "status", s.optString("status")));
        JSONObject r = list("response_balance", "date_request", rows, "درخواست تسویه‌ای ثبت نشده است");
        JSONObject b = root.optJSONObject("balance");
        set(r, "response_balance_info", arr(o("debugging", String.valueOf(debuggingTotal()),
                "discount", b.optString("discount"), "total_price_balance", balance(),
                "limit_price_balance", b.optInt("limit_price_balance"))));
        return r;
    }

    private JSONObject payRequestBalance(Map<String, String> p) {
        int price;
        try {
            price = Integer.parseInt(p(p, "price"));
        } catch (NumberFormatException e) {
            return no("مبلغ نامعتبر است");
        }
        int limit = root.optJSONObject("balance").optInt("limit_price_balance"), total = balance();
        if (price <= 0) return no("مبلغ نامعتبر است");
        if (price > total) return no("مبلغ درخواستی (" + price + ") از موجودی (" + total + ") بیشتر است");
        if (price < limit) return no("حداقل مبلغ قابل تسویه " + limit + " تومان است");
        a("settlements").put(o("id", nextId(a("settlements")), "date_request", ApiServer.today(),
                "date_check", "-", "price", price, "status", PENDING));
        return ok("درخواست تسویه حساب به مبلغ " + price + " تومان ثبت شد");
    }

    private JSONObject payDebugging() {
        int per = root.optJSONObject("balance").optInt("price_per_debugging"), count = 0;
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject d : rows(a("debugging"))) {
            int c = d.optInt("count_question");
            count += c;
            rows.add(o("student", name(d.optString("student_id")), "count_question", String.valueOf(c),
                    "score", String.valueOf(c * per)));
        }
        JSONObject r = list("response_debugging", "student", rows, "پاسخی به رفع اشکال ثبت نشده است");
        set(r, "response_debugging_score", arr(o("count_debugging", String.valueOf(count),
                "price", String.valueOf(count * per))));
        return r;
    }

    // ---- reports: search ----

    private JSONObject reportLoadData() {
        JSONArray types = arr(o("id", "0", "title", "انتخاب کنید"));
        for (String[] t : TYPES) types.put(o("id", t[0], "title", t[1]));
        return o("response_type_test", types);
    }

    private JSONObject reportLoadLesson(Map<String, String> p) {
        String type = p(p, "test_type");
        Set<String> ids = new LinkedHashSet<>();
        for (JSONObject t : rows(a("tests"))) if (t.optString("type").equals(type)) ids.add(t.optString("lesson_id"));
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject l : rows(a("lessons")))
            if (ids.contains(l.optString("id"))) rows.add(o("id", l.optString("id"), "title", l.optString("title")));
        if (!rows.isEmpty()) rows.add(0, o("id", "0", "title", "همه دروس"));
        return list("response_lesson", "id", rows, typeTitle(type) == null ? "نوع آزمون نامعتبر است"
                : "درسی برای این نوع آزمون ثبت نشده است");
    }

    private JSONObject reportLoadGroup(Map<String, String> p) {
        String lid = p(p, "lesson_id");
        if (!any(lid) && find(a("lessons"), lid) == null)
            return list("response_group", "id", Collections.emptyList(), "درس یافت نشد");
        Set<String> gids = new LinkedHashSet<>();
        for (JSONObject e : examsWhere("0", lid, "0", "0")) gids.add(student(e.optString("student_id")).optString("group_id"));
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject g : rows(a("groups")))
            if (any(lid) || gids.contains(g.optString("id")))
                rows.add(o("id", g.optString("id"), "title", groupTitle(g.optString("id"))));
        if (!rows.isEmpty()) rows.add(0, o("id", "0", "title", ALL_GROUPS));
        return list("response_group", "id", rows, "گروهی برای این درس یافت نشد");
    }

    private JSONObject reportLoadStudent(Map<String, String> p) {
        Set<String> sids = new LinkedHashSet<>();
        for (JSONObject e : examsWhere(p(p, "test_type"), p(p, "lesson_id"), "0", p(p, "group")))
            sids.add(e.optString("student_id"));
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject s : students())
            if (sids.contains(s.optString("id"))) rows.add(o("id", s.optString("id"), "fullname", s.optString("fullname")));
        if (!rows.isEmpty()) rows.add(0, o("id", "0", "fullname", "همه دانش پژوهان"));
        return list("response_student", "id", rows, "دانش پژوهی با این مشخصات آزمون نداده است");
    }

    private JSONObject reportResult(String type, Map<String, String> p) {
        Map<String, Integer> count = new HashMap<>();
        for (JSONObject e : examsWhere(type, p(p, "lesson_id"), p(p, "student_id"), p(p, "group")))
            count.merge(e.optString("student_id"), 1, Integer::sum);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject s : students()) {
            Integer c = count.get(s.optString("id"));
            if (c != null) rows.add(o("student_id", s.optString("id"), "student_name", s.optString("fullname"),
                    "group", groupTitle(s.optString("group_id")), "count_test", String.valueOf(c), "field", s.optString("field")));
        }
        return list("response_test", "student_id", rows, "نتیجه‌ای با این مشخصات یافت نشد");
    }

    private JSONObject reportBoxQuestion(Map<String, String> p) {
        JSONObject s = student(p(p, "student_id"));
        if (s == null) return no("دانش پژوه یافت نشد");
        JSONObject q = s.optJSONObject("qbox") == null ? new JSONObject() : s.optJSONObject("qbox");
        String[][] items = {{"answer", "پاسخ صحیح"}, {"wrong", "پاسخ نادرست"}, {"dont_answer", "بدون پاسخ"},
                {"deleted", "حذف شده"}};
        StringBuilder h = new StringBuilder("<h4>جعبه مرور سوالات " + esc(s.optString("fullname")) + "</h4>"
                + "<table border=\"1\" cellpadding=\"6\" style=\"border-collapse:collapse;width:100%\">");
        int sum = 0;
        for (String[] it : items) {
            sum += q.optInt(it[0]);
            h.append("<tr><td>").append(it[1]).append("</td><td>").append(q.optInt(it[0])).append("</td></tr>");
        }
        h.append("<tr><td><b>مجموع سوالات</b></td><td><b>").append(sum).append("</b></td></tr></table>");
        return o("success", "true", "message", h.toString());
    }

    private JSONObject reportListTest(Map<String, String> p) {
        String sid = p(p, "student_id");
        if (student(sid) == null) return list("response_user_test", "test_id", Collections.emptyList(), "دانش پژوه یافت نشد");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject e : examsWhere(p(p, "test_type"), p(p, "lesson_id"), sid, "0")) {
            JSONObject t = test(e.optString("test_id"));
            int[] sc = score(e);
            rows.add(o("exam_id", e.optString("id"), "test_id", t.optString("id"), "test_name", t.optString("name"),
                    "date_exam", e.optString("date"), "time_answer", e.optString("time_answer"),
                    "lesson", lessonOf(t, null), "result_n", grade(sc[0], sc[5]), "result_p", percent(sc[0], sc[5])));
        }
        return list("response_user_test", "test_id", rows, "آزمونی برای این دانش پژوه یافت نشد");
    }

    // ---- reports: one exam, one test, one question ----

    private JSONObject reportResultExam(Map<String, String> p) {
        JSONObject e = null;
        for (JSONObject x : exams()) if (x.optString("id").equals(p(p, "exam_id"))) e = x;
        if (e == null) return o("success", "false", "error", "کارنامه‌ای با این شناسه یافت نشد");
        JSONObject t = test(e.optString("test_id")), ans = answers(e);
        int[] sc = score(e);
        JSONArray guessed = e.optJSONArray("guessed");
        StringBuilder h = new StringBuilder("<h4>" + esc(name(e.optString("student_id"))) + " - "
                + esc(t.optString("name")) + "</h4>");
        List<JSONObject> qs = rows(t.optJSONArray("questions"));
        for (int i = 0; i < qs.size(); i++) {
            JSONObject q = qs.get(i);
            int pick = ans.optInt(q.optString("id")), key = q.optInt("correct");
            String mark = pick == 0 ? "<span style=\"color:gray\">بدون پاسخ</span>" : pick == key
                    ? "<span style=\"color:green\">✔ صحیح</span>" : "<span style=\"color:red\">✘ نادرست</span>";
            h.append("<div><p><b>سوال ").append(i + 1).append(":</b></p>").append(questionHtml(q, false))
                    .append("<p>پاسخ دانش پژوه: ").append(pick == 0 ? "-" : "گزینه " + pick)
                    .append(contains(guessed, q.optString("id")) ? " (حدسی)" : "")
                    .append(" &nbsp;|&nbsp; پاسخ صحیح: گزینه ").append(key).append(" &nbsp; ").append(mark)
                    .append("</p></div><hr />");
        }
        String when = t.optString("time_show_answer", "0");
        return o("success", "true", "status", "1", "type_exam", t.optString("type"),
                "date_exam", e.optString("date"), "time_answer", e.optString("time_answer"),
                "count_correct", sc[0], "count_wrong", sc[1], "count_empty", sc[2],
                "result_p", percent(sc[0], sc[5]), "result_n", grade(sc[0], sc[5]),
                "user_guess", String.valueOf(guessed == null ? 0 : guessed.length()),
                "guess_result_p", percent(sc[0] - sc[3], sc[5]), "guess_result_n", grade(sc[0] - sc[3], sc[5]),
                "html_answer", h.toString(), "show_answer", t.optString("show_answer", "1"), "time_show_answer", when,
                "title_time_show_answer", when.equals("0") ? "پاسخنامه به دانش پژوه نمایش داده می‌شود"
                        : "پاسخنامه از تاریخ " + when + " به دانش پژوه نمایش داده می‌شود",
                "title_show_answer", "نمایش پاسخنامه این آزمون برای دانش پژوه غیرفعال است");
    }

    private JSONObject reportLoadTest() {
        Set<String> taken = new LinkedHashSet<>();
        for (JSONObject e : exams()) taken.add(e.optString("test_id"));
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject t : rows(a("tests")))
            if (taken.contains(t.optString("id")))
                rows.add(o("test_id", t.optString("id"), "test_name", t.optString("name") + " - " + t.optString("id")));
        return list("response_load_test_id", "test_id", rows, "آزمونی با شرکت کننده یافت نشد");
    }

    private JSONObject reportTestResult(Map<String, String> p) {
        String tid = p(p, "test_id");
        if (test(tid) == null) return list("response_test_result", "student", Collections.emptyList(), "آزمون یافت نشد");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject e : exams()) {
            if (!e.optString("test_id").equals(tid)) continue;
            int[] sc = score(e);
            rows.add(o("student", name(e.optString("student_id")), "date_exam", e.optString("date"),
                    "answer_time", e.optString("time_answer"), "result_n", grade(sc[0], sc[5]),
                    "result_p", percent(sc[0], sc[5]), "exam_id", e.optString("id")));
        }
        return list("response_test_result", "student", rows, "هنوز کسی در این آزمون شرکت نکرده است");
    }

    /** The field exam_id carries a test's id here. */
    private JSONObject reportLoadQuestion(Map<String, String> p) {
        JSONObject t = test(p(p, "exam_id"));
        List<JSONObject> rows = new ArrayList<>();
        if (t != null) for (JSONObject q : rows(t.optJSONArray("questions")))
            rows.add(o("q_id", q.optString("id"), "question", questionHtml(q, false), "type_q", q.optString("type_q", "1")));
        return list("response_test_question", "q_id", rows, t == null ? "آزمون یافت نشد" : "این آزمون سوالی ندارد");
    }

    private JSONObject reportAnalizeQuestion(Map<String, String> p) {
        JSONObject t = test(p(p, "tid"));
        if (t == null) return no("آزمون یافت نشد");
        JSONObject q = question(t, p(p, "qid"));
        if (q == null) return no("سوال در این آزمون یافت نشد");
        JSONArray opts = q.optJSONArray("options");
        int n = opts == null ? 0 : opts.length(), key = q.optInt("correct"), total = 0;
        int[] count = new int[n + 1];
        for (JSONObject e : exams()) {
            if (!e.optString("test_id").equals(t.optString("id"))) continue;
            int pick = answers(e).optInt(q.optString("id"));
            count[pick < 0 || pick > n ? 0 : pick]++;
            total++;
        }
        int right = key >= 1 && key <= n ? count[key] : 0, wrong = total - right - count[0];
        StringBuilder h = new StringBuilder("<p>تعداد شرکت کنندگان: " + total + "</p>"
                + "<table border=\"1\" cellpadding=\"6\" style=\"border-collapse:collapse;width:100%\">"
                + "<tr><th>گزینه</th><th>تعداد</th><th>درصد</th></tr>");
        for (int k = 0; k <= n; k++) {
            int row = k == n ? 0 : k + 1;   // the options 1..n, then "no answer" (0)
            String label = row == 0 ? "بدون پاسخ" : "گزینه " + row + ": " + opts.optString(row - 1)
                    + (row == key ? " (پاسخ صحیح)" : "");
            h.append(row == key ? "<tr style=\"background:#c8e6c9\">" : "<tr>").append("<td>").append(label)
                    .append("</td><td>").append(count[row]).append("</td><td>")
                    .append(percent(count[row], total)).append("%</td></tr>");
        }
        h.append("</table>");
        String title = "تحلیل سوال " + (rows(t.optJSONArray("questions")).indexOf(q) + 1) + ": " + right
                + " صحیح، " + wrong + " نادرست، " + count[0] + " بدون پاسخ";
        return o("success", "true", "title", title, "message", h.toString());
    }

    // ---- users and groups ----

    private JSONObject userList() {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject s : students())
            rows.add(o("id", s.optString("id"), "fullname", s.optString("fullname"), "username", s.optString("username"),
                    "grade", s.optString("grade"), "field", s.optString("field"), "group_id", s.optString("group_id"),
                    "group_name", groupTitle(s.optString("group_id")), "date_register", s.optString("date_register")));
        return list("response_user_list", "id", rows, "دانش پژوهی ثبت نشده است");
    }

    private JSONObject userDelete(Map<String, String> p) {
        JSONObject s = student(p(p, "student_id"));
        if (s == null) return no("دانش پژوه یافت نشد");
        set(s, "deleted", true);
        return ok("دانش پژوه «" + s.optString("fullname") + "» حذف شد");
    }

    private JSONObject userDetails(Map<String, String> p) {
        JSONObject s = student(p(p, "student_id"));
        if (s == null) return no("دانش پژوه یافت نشد");
        String sid = s.optString("id");
        Map<String, Integer> byType = new HashMap<>();
        for (JSONObject e : examsWhere("0", "0", sid, "0"))
            byType.merge(test(e.optString("test_id")).optString("type"), 1, Integer::sum);
        int debugging = 0, objections = 0;
        for (JSONObject d : rows(a("debugging"))) if (d.optString("student_id").equals(sid)) debugging += d.optInt("count_question");
        for (JSONObject ob : rows(a("objections"))) if (ob.optString("student_id").equals(sid)) objections++;
        JSONObject q = s.optJSONObject("qbox") == null ? new JSONObject() : s.optJSONObject("qbox");
        return o("success", "true", "student_fullname", s.optString("fullname"),
                "count_test", String.valueOf(byType.getOrDefault("test", 0)),
                "count_test_custom", String.valueOf(byType.getOrDefault("custom", 0)),
                "count_test_full", String.valueOf(byType.getOrDefault("test_full", 0)),
                "count_test_desc", s.optString("count_test_desc", "0"),
                "qbox_answer", String.valueOf(q.optInt("answer")), "qbox_wrong_answer", String.valueOf(q.optInt("wrong")),
                "qbox_dont_answer", String.valueOf(q.optInt("dont_answer")),
                "qbox_delete_question", String.valueOf(q.optInt("deleted")),
                "count_debugging", String.valueOf(debugging), "count_objection", String.valueOf(objections),
                "count_comment", s.optString("count_comment", "0"), "user_last_visit", s.optString("last_visit"),
                "user_device", s.optString("device"));
    }

    private JSONObject userGroups() {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject g : rows(a("groups")))
            rows.add(o("group_id", g.optString("id"), "group_name", groupTitle(g.optString("id"))));
        return list("response_user_group", "group_id", rows, "گروهی ثبت نشده است");
    }

    private JSONObject userChangeGroup(Map<String, String> p) {
        JSONObject s = student(p(p, "student_id"));
        if (s == null) return no("دانش پژوه یافت نشد");
        JSONObject g = group(p(p, "group_id"));
        if (g == null) return no("گروه یافت نشد");
        set(s, "group_id", g.optString("id"));
        return ok("گروه «" + s.optString("fullname") + "» به «" + groupTitle(g.optString("id")) + "» تغییر کرد");
    }

    private JSONObject userEditGroup(Map<String, String> p) {
        JSONObject g = group(p(p, "group_id"));
        if (g == null) return no("گروه یافت نشد");
        String name = p(p, "group_name");
        if (name.isEmpty()) return no("لطفا نام گروه را وارد کنید");
        set(g, "name", name);
        return ok("نام گروه به «" + name + "» تغییر کرد");
    }

    /** Students whose last visit is on or after the seed's online_since, the latest first. */
    private JSONObject userOnline(Map<String, String> p) {
        String since = root.optString("online_since");
        List<JSONObject> on = new ArrayList<>();
        for (JSONObject s : students()) if (s.optString("last_visit").compareTo(since) >= 0) on.add(s);
        on.sort((x, y) -> y.optString("last_visit").compareTo(x.optString("last_visit")));
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject s : on)
            rows.add(o("fullname", s.optString("fullname"), "last_date", s.optString("last_visit"),
                    "user_device", s.optString("device"),
                    "user_avatar", "http://" + p.get("_host") + "/avatar/" + s.optString("id") + ".png"));
        return list("response_user_online", "fullname", rows, "دانش پژوهی به تازگی آنلاین نبوده است");
    }

    // ---- the data ----

    private JSONArray a(String key) {
        JSONArray r = root.optJSONArray(key);
        if (r == null) set(root, key, r = new JSONArray());
        return r;
    }

    private JSONObject student(String id) {
        JSONObject s = find(a("students"), id);
        return s == null || s.optBoolean("deleted") ? null : s;
    }

    private List<JSONObject> students() {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject s : rows(a("students"))) if (!s.optBoolean("deleted")) r.add(s);
        return r;
    }

    /** A student's name, deleted ones too (their objections and earnings stay). */
    private String name(String sid) {
        JSONObject s = find(a("students"), sid);
        return s == null ? "-" : s.optString("fullname");
    }

    private JSONObject group(String id) { return find(a("groups"), id); }

    private String groupTitle(String id) {
        JSONObject g = group(id);
        if (g == null) return "بدون گروه";
        return g.optString("name").trim().isEmpty() ? NO_NAME : g.optString("name");
    }

    private JSONObject test(String id) { return find(a("tests"), id); }

    private static JSONObject question(JSONObject test, String qid) {
        return test == null ? null : find(test.optJSONArray("questions"), qid);
    }

    /** The question's lesson, else the test's, else (a test_full test) "آزمون جامع". */
    private String lessonOf(JSONObject test, JSONObject q) {
        String lid = q != null && q.has("lesson_id") ? q.optString("lesson_id") : test == null ? "" : test.optString("lesson_id");
        JSONObject l = find(a("lessons"), lid);
        return l == null ? "آزمون جامع" : l.optString("title");
    }

    private static String typeTitle(String type) {
        for (String[] t : TYPES) if (t[0].equals(type)) return t[1];
        return null;
    }

    /** Exams of students still present, of tests that exist. */
    private List<JSONObject> exams() {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject e : rows(a("exams")))
            if (student(e.optString("student_id")) != null && test(e.optString("test_id")) != null) r.add(e);
        return r;
    }

    /** Exams filtered by test type, lesson, student and the student's group; "0" or "" = any. */
    private List<JSONObject> examsWhere(String type, String lesson, String student, String group) {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject e : exams()) {
            JSONObject t = test(e.optString("test_id")), s = student(e.optString("student_id"));
            if ((any(type) || t.optString("type").equals(type)) && (any(lesson) || t.optString("lesson_id").equals(lesson))
                    && (any(student) || s.optString("id").equals(student)) && (any(group) || s.optString("group_id").equals(group)))
                r.add(e);
        }
        return r;
    }

    private static JSONObject answers(JSONObject exam) {
        return exam.optJSONObject("answers") == null ? new JSONObject() : exam.optJSONObject("answers");
    }

    /** {correct, wrong, empty, correct guessed, wrong guessed, questions} of an exam. */
    private int[] score(JSONObject exam) {
        int[] r = new int[6];
        JSONObject ans = answers(exam);
        JSONArray guessed = exam.optJSONArray("guessed");
        for (JSONObject q : rows(test(exam.optString("test_id")).optJSONArray("questions"))) {
            int pick = ans.optInt(q.optString("id"));
            boolean g = contains(guessed, q.optString("id"));
            r[5]++;
            if (pick == 0) r[2]++;
            else if (pick == q.optInt("correct")) { r[0]++; if (g) r[3]++; }
            else { r[1]++; if (g) r[4]++; }
        }
        return r;
    }

    private static String percent(int part, int whole) { return num(whole == 0 ? 0 : 100.0 * part / whole); }

    /** A score out of 20. */
    private static String grade(int part, int whole) { return num(whole == 0 ? 0 : 20.0 * part / whole); }

    private static String num(double v) {
        String s = String.format(Locale.ROOT, "%.1f", v);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    private static String questionHtml(JSONObject q, boolean markKey) {
        StringBuilder h = new StringBuilder(q.optString("text")).append("<ol>");
        JSONArray opts = q.optJSONArray("options");
        for (int i = 0; opts != null && i < opts.length(); i++)
            h.append("<li>").append(opts.optString(i)).append(markKey && i + 1 == q.optInt("correct") ? " ✔" : "").append("</li>");
        return h.append("</ol>").toString();
    }

    /** Stores the base64 image of field image_name; "" when none was sent, null when it is not base64. */
    private String attach(Map<String, String> p, String name) {
        String b64 = p(p, "image_name");
        if (b64.isEmpty()) return "";
        try {
            images.put(name + ".jpg", Base64.getMimeDecoder().decode(b64));
        } catch (IllegalArgumentException e) {
            return null;
        }
        return "http://" + p.get("_host") + "/image/" + name + ".jpg";
    }

    private static int nextId(JSONArray arr) {
        int max = 0;
        for (JSONObject j : rows(arr)) max = Math.max(max, j.optInt("id"));
        return max + 1;
    }

    // ---- small helpers ----

    private static String p(Map<String, String> p, String k) { return p.getOrDefault(k, "").trim(); }

    private static boolean any(String v) { return v == null || v.isEmpty() || v.equals("0"); }

    private static boolean contains(JSONArray arr, String v) {
        for (int i = 0; arr != null && i < arr.length(); i++) if (arr.optString(i).equals(v)) return true;
        return false;
    }

    private static JSONObject find(JSONArray arr, String id) {
        for (JSONObject j : rows(arr)) if (j.optString("id").equals(id)) return j;
        return null;
    }

    private static List<JSONObject> rows(JSONArray arr) {
        List<JSONObject> r = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) if (arr.optJSONObject(i) != null) r.add(arr.optJSONObject(i));
        return r;
    }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    static JSONObject ok(String msg) { return o("success", "true", "message", msg); }

    static JSONObject no(String msg) { return o("success", "false", "message", msg); }

    /** A list answer: the rows, or one element whose first key is "false", with the message. */
    private static JSONObject list(String key, String first, List<JSONObject> rows, String empty) {
        return o(key, rows.isEmpty() ? arr(o(first, "false", "message", empty)) : new JSONArray(rows));
    }

    private static JSONArray arr(Object... items) {
        JSONArray a = new JSONArray();
        for (Object i : items) a.put(i);
        return a;
    }

    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) set(j, (String) kv[i], kv[i + 1]);
        return j;
    }

    private static void set(JSONObject j, String k, Object v) {
        try {
            j.put(k, v);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
