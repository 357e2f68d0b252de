/*
 * Part of the server stand-in (see Server): the shop -- the app market, goods and their
 * categories, goods orders (placed, listed, cancelled, received, refunded), the coin and balance
 * packages, the coin and cash trades, withdrawal requests and the VIP plans.
 * Paying: the pay requests record a pay trade for the order and hand its data to the pay SDK; no
 * payment ever arrives here, so pay trades and orders stay unpaid (status ORDER) unless cancelled.
 * A withdrawal request waits for review (APPLY) and lowers the balance only once handled, so the
 * sum of pending requests may not exceed the balance.
 * Course orders (a student books a teacher's course, see LessonApi): the teacher accepts it within
 * COURSE_ACCEPT_WINDOW (ORDER -> ACCEPTED), the student cancels (CANCELED) or the teacher declines
 * (REJECTED) while it is open; after the lesson the teacher grades the student, and the student
 * grades the teacher and pays the price from the balance (PAID; FINISHED once both have graded).
 * Each side may leave a remark while the order is open. A paid or finished order can be booked again.
 * Prepay (the common pay window of lessons and web pages): an unpaid order is handed to the pay
 * window, which offers the channels and hands the order to Alipay or WeChat like the goods orders.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class ShopApi {
    /** The order is kept unpaid this long before it expires (seconds). */
    private static final long PAY_WINDOW = 30 * 60;
    /** A booked course waits this long for the teacher to accept it (seconds). */
    static final long COURSE_ACCEPT_WINDOW = 24 * 60 * 60;

    /** The app's own address (the server's root), for links kept relative in the seeds. */
    static String link(String path) {
        if (path == null || !path.startsWith("/")) {
            return path;
        }
        return System.getProperty("app.server", "http://127.0.0.1:8089") + path;
    }

    static String now() {
        return DynamicsApi.time(System.currentTimeMillis() / 1000);
    }

    static String text(JsonObject object, String field) {
        return object != null && object.has(field) && !object.get(field).isJsonNull() ? object.get(field).getAsString() : "";
    }

    static String money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** A page of a list as the lists of the app read it: the items under a name, and the time. */
    static JsonObject page(String name, List<JsonObject> items, Server.Request request) {
        JsonObject answer = Server.ok();
        answer.add(name, Store.page(items, request.intParam("page", 1), request.intParam("size", 20)));
        answer.addProperty("time", System.currentTimeMillis() / 1000);
        return answer;
    }

    /** Newest first: the lists of trades and orders show the latest on top. */
    static List<JsonObject> newestFirst(List<JsonObject> items) {
        List<JsonObject> sorted = new ArrayList<>(items);
        sorted.sort((a, b) -> text(b, "create_time").compareTo(text(a, "create_time")));
        return sorted;
    }

    /** A goods item as the app reads it: without the shop's own fields, links made absolute. */
    static JsonObject publicItem(JsonObject item) {
        JsonObject copy = item.deepCopy();
        for (String field : new String[] {"options", "kind", "category", "hot"}) {
            copy.remove(field);
        }
        if (copy.has("share_link")) {
            copy.addProperty("share_link", link(text(copy, "share_link")));
        }
        if (copy.has("link")) {
            copy.addProperty("link", link(text(copy, "link")));
        }
        return copy;
    }

    static JsonArray items(Store store, String kind, int category, boolean hotOnly) {
        JsonArray array = new JsonArray();
        for (JsonObject item : store.where("items", i -> text(i, "kind").equals(kind)
                && (category == 0 || i.has("category") && i.get("category").getAsInt() == category)
                && (!hotOnly || i.has("hot") && i.get("hot").getAsInt() == 1))) {
            JsonObject entry = publicItem(item);
            if (kind.equals("goods")) {
                // a list carries what its rows show; the details come with the good itself
                entry.remove("details");
            }
            array.add(entry);
        }
        return array;
    }

    /** The pay options of a goods order (channels, tips, links). */
    static JsonObject tradeOptions(Store store) {
        JsonObject options = store.list("tradeOptions").get(0).deepCopy();
        for (String field : new String[] {"expressTrackingLink", "serviceLink"}) {
            options.addProperty(field, link(text(options, field)));
        }
        return options;
    }

    /** An order as the app reads it, with the goods it is for. */
    static JsonObject publicTrade(Store store, JsonObject trade) {
        JsonObject copy = trade.deepCopy();
        copy.remove("tracking");
        JsonObject item = store.find("items", "id", text(trade, "item_id"));
        if (item != null) {
            JsonObject brief = new JsonObject();
            for (String field : new String[] {"title", "icon", "details"}) {
                brief.addProperty(field, text(item, field));
            }
            brief.addProperty("type", text(item, "kind"));
            copy.add("item", brief);
        }
        if (trade.has("express_company")) {
            JsonObject express = new JsonObject();
            express.addProperty("name", text(trade, "express_company"));
            express.addProperty("com", text(trade, "express_company"));
            express.addProperty("icon", "");
            copy.add("express", express);
        }
        return copy;
    }

    /** The signed-in user's order of the request's "id", or null. */
    static JsonObject ownTrade(Store store, Server.Request request, String field) {
        JsonObject trade = store.find("itemTrades", "id", request.param(field));
        return trade != null && text(trade, "user_id").equals(String.valueOf(request.userId)) ? trade : null;
    }

    /** Moves an order from one status to another, or answers why it can't. */
    static JsonObject changeStatus(Store store, Server.Request request, String from, String to, String refusal) {
        if (request.userId == 0) {
            return Server.error(12, "请先登录");
        }
        JsonObject trade = ownTrade(store, request, "id");
        if (trade == null) {
            return Server.error(5, "订单不存在");
        }
        synchronized (store) {
            if (!text(trade, "status").equals(from)) {
                return Server.error(5, refusal);
            }
            trade.addProperty("status", to);
            trade.addProperty("modify_time", now());
            if (to.equals("FINISHED")) {
                trade.addProperty("received_date", now());
            }
        }
        JsonObject answer = Server.ok();
        answer.add("itemTrade", publicTrade(store, trade));
        return answer;
    }

    /** A new order of the user for an item: unpaid, priced by the server, expiring if not paid. */
    static JsonObject newTrade(Store store, int userId, JsonObject item, int quantity, Server.Request request) {
        JsonObject user = store.find("users", "id", userId);
        long now = System.currentTimeMillis() / 1000;
        boolean vip = user != null && (user.get("super_vip").getAsInt() == 1 || user.get("vip_expire").getAsLong() > now);
        BigDecimal price = new BigDecimal(text(item, "rmb"));
        if (vip && !text(item, "rmb_vip").isEmpty() && new BigDecimal(text(item, "rmb_vip")).signum() > 0) {
            price = new BigDecimal(text(item, "rmb_vip"));
        }
        JsonObject trade = new JsonObject();
        trade.addProperty("item_id", text(item, "id"));
        trade.addProperty("user_id", String.valueOf(userId));
        trade.addProperty("status", "ORDER");
        trade.addProperty("quantity", String.valueOf(quantity));
        trade.addProperty("price", money(price));
        trade.addProperty("total_fee", money(price.multiply(BigDecimal.valueOf(quantity))));
        trade.addProperty("expire", String.valueOf(now + PAY_WINDOW));
        trade.addProperty("create_time", now());
        if (item.has("options")) {
            for (JsonElement express : item.getAsJsonObject("options").getAsJsonArray("express")) {
                String field = text(express.getAsJsonObject(), "field");
                String value = request.param(field);
                trade.addProperty(field, value == null ? "" : value.trim());
            }
        }
        store.add("itemTrades", trade);
        trade.addProperty("trade_id", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%03d", trade.get("id").getAsInt()));
        return trade;
    }

    /** A pay trade for an order on a channel; it stays ORDER, as no payment ever arrives here. */
    static JsonObject payTrade(Store store, JsonObject trade, String channel) {
        JsonObject pay = new JsonObject();
        pay.addProperty("item_trade_id", text(trade, "id"));
        pay.addProperty("user_id", text(trade, "user_id"));
        pay.addProperty("channel", channel);
        pay.addProperty("total_fee", text(trade, "total_fee"));
        pay.addProperty("status", "ORDER");
        pay.addProperty("create_time", now());
        store.add("payTrades", pay);
        return pay;
    }

    /** Digest of the order text: what the pay SDK checks the order with. */
    static String sign(String content) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The answer that hands a pay trade to Alipay (order text, its signature) or WeChat (prepay data). */
    static JsonObject payAnswer(Store store, JsonObject trade, String channel) throws Exception {
        JsonObject pay = payTrade(store, trade, channel);
        JsonObject item = store.find("items", "id", text(trade, "item_id"));
        return handOff(pay, text(trade, "id"), item == null ? "" : text(item, "title"), text(trade, "total_fee"), channel);
    }

    /** The answer that hands a stored pay trade of an order to its channel's pay SDK. */
    static JsonObject handOff(JsonObject pay, String tradeId, String subject, String fee, String channel) throws Exception {
        JsonObject answer = Server.ok();
        answer.addProperty("payTradeId", pay.get("id").getAsString());
        answer.addProperty("itemTradeId", tradeId);
        if (channel.equals("alipay")) {
            String content = String.format("out_trade_no=\"%s\"&subject=\"%s\"&total_fee=\"%s\"",
                    pay.get("id").getAsString(), subject, fee);
            answer.addProperty("content", content);
            answer.addProperty("sign", sign(content));
            answer.addProperty("signType", "SHA256");
        } else {
            JsonObject prepay = new JsonObject();
            String nonce = sign(pay.get("id").getAsString() + pay.get("create_time").getAsString()).substring(0, 16);
            String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
            prepay.addProperty("partnerId", "stand-in");
            prepay.addProperty("prepayId", "prepay" + pay.get("id").getAsString());
            prepay.addProperty("package", "Sign=WXPay");
            prepay.addProperty("nonceStr", nonce);
            prepay.addProperty("timeStamp", timeStamp);
            prepay.addProperty("sign", sign("prepay" + pay.get("id").getAsString() + nonce + timeStamp));
            answer.add("prepayTrade", prepay);
        }
        return answer;
    }

    /** Pays an existing unpaid order of the signed-in user (goods orders' pay screen). */
    static JsonObject payOrder(Store store, Server.Request request, String channel) throws Exception {
        if (request.userId == 0) {
            return Server.error(12, "请先登录");
        }
        JsonObject trade = ownTrade(store, request, "itemTradeId");
        if (trade == null) {
            return Server.error(5, "订单不存在");
        }
        if (!text(trade, "status").equals("ORDER") || Long.parseLong(text(trade, "expire")) < System.currentTimeMillis() / 1000) {
            return Server.error(5, "订单已失效，无法支付");
        }
        return payAnswer(store, trade, channel);
    }

    /** Buys a package (coins, balance, VIP) in one step: an order and its pay trade. */
    static JsonObject buyPackage(Store store, Server.Request request, String channel) throws Exception {
        if (request.userId == 0) {
            return Server.error(12, "请先登录");
        }
        JsonObject item = store.find("items", "id", request.param("itemId"));
        if (item == null || text(item, "kind").equals("goods")) {
            return Server.error(5, "商品不存在");
        }
        int quantity = Math.max(1, request.intParam("quantity", 1));
        return payAnswer(store, newTrade(store, request.userId, item, quantity, request), channel);
    }

    /** The stored value of a field, or a fallback when it is missing or empty. */
    static String textOr(JsonObject object, String field, String fallback) {
        String value = text(object, field);
        return value.isEmpty() ? fallback : value;
    }

    /** The mean of the grades (1..5) given in a role's course orders: a teacher's or a student's stars. */
    static float averageGrade(Store store, String role, String userId, String gradeField) {
        int count = 0;
        int sum = 0;
        for (JsonObject trade : store.where("courseTrades", t -> text(t, role).equals(userId))) {
            int grade = Integer.parseInt(textOr(trade, gradeField, "0"));
            if (grade > 0) {
                sum += grade;
                count++;
            }
        }
        return count == 0 ? 0 : (float) sum / count;
    }

    /** One side of a course order as the app reads it (PFOrderActivity.Teacher / PFNearbyLessonActivity.User). */
    static JsonObject party(Store store, String userId, boolean teacher) {
        JsonObject user = store.find("users", "id", userId);
        if (user == null) {
            return null;
        }
        JsonObject view = new JsonObject();
        for (String field : new String[] {"id", "nickname", "gender", "portrait", "birthday"}) {
            view.addProperty(field, text(user, field));
        }
        if (teacher) {
            JsonObject details = user.has("teacher") ? user.getAsJsonObject("teacher") : new JsonObject();
            view.addProperty("phone", text(user, "phone"));
            view.addProperty("teach_tags", text(details, "teach_tags"));
            view.addProperty("address", text(details, "address"));
            view.addProperty("grade", averageGrade(store, "teacher_id", userId, "user_grade"));
        } else {
            view.addProperty("grade", averageGrade(store, "user_id", userId, "teacher_grade"));
        }
        return view;
    }

    /** A course order as the app reads it (PFOrderActivity.Bean): with its course, teacher and student. */
    static JsonObject courseTradeView(Store store, JsonObject trade) {
        JsonObject view = new JsonObject();
        for (String field : new String[] {"id", "user_id", "teacher_id", "course_id", "price", "expire", "status", "create_time"}) {
            view.addProperty(field, text(trade, field));
        }
        view.addProperty("user_remark", text(trade, "user_remark"));
        view.addProperty("teacher_remark", text(trade, "teacher_remark"));
        view.addProperty("user_grade", textOr(trade, "user_grade", "0"));
        view.addProperty("teacher_grade", textOr(trade, "teacher_grade", "0"));
        JsonObject course = store.find("courses", "id", text(trade, "course_id"));
        if (course != null) {
            JsonObject brief = new JsonObject();
            for (String field : new String[] {"id", "user_id", "title", "price", "content"}) {
                brief.addProperty(field, text(course, field));
            }
            view.add("course", brief);
        }
        view.add("teacher", party(store, text(trade, "teacher_id"), true));
        view.add("user", party(store, text(trade, "user_id"), false));
        return view;
    }

    /** The course order of the request's "id" when the signed-in user is its student or teacher, or null. */
    static JsonObject ownCourseTrade(Store store, Server.Request request) {
        JsonObject trade = store.find("courseTrades", "id", request.param("id"));
        String me = String.valueOf(request.userId);
        return trade != null && (text(trade, "user_id").equals(me) || text(trade, "teacher_id").equals(me)) ? trade : null;
    }

    static boolean isTeacherOf(JsonObject trade, Server.Request request) {
        return text(trade, "teacher_id").equals(String.valueOf(request.userId));
    }

    static boolean expired(JsonObject trade) {
        return Long.parseLong(textOr(trade, "expire", "0")) < System.currentTimeMillis() / 1000;
    }

    /** Remarks may be left while the order is open: before an unaccepted order expires, accepted or paid. */
    static boolean remarkable(JsonObject trade) {
        String status = text(trade, "status");
        return status.equals("ORDER") ? !expired(trade) : status.equals("ACCEPTED") || status.equals("PAID");
    }

    /** A grade of one to five stars from the request, or 0. */
    static int stars(Server.Request request, String field) {
        int grade = request.intParam(field, 0);
        return grade >= 1 && grade <= 5 ? grade : 0;
    }

    /** Paid and graded by both sides: the order is done. */
    static void finishIfGraded(JsonObject trade) {
        if (text(trade, "status").equals("PAID") && !textOr(trade, "user_grade", "0").equals("0")
                && !textOr(trade, "teacher_grade", "0").equals("0")) {
            trade.addProperty("status", "FINISHED");
            trade.addProperty("finish_time", now());
        }
    }

    /** A cash trade (the balance's history) of a user. */
    static void cashTrade(Store store, String userId, String rmb, String title, String detail) {
        JsonObject trade = new JsonObject();
        trade.addProperty("user_id", userId);
        trade.addProperty("rmb", rmb);
        trade.addProperty("title", title);
        trade.addProperty("detail", detail);
        trade.addProperty("create_time", now());
        store.add("cashTrades", trade);
    }

    /** A course order action: signed in, the user's own order, then the action itself (null: done). */
    interface CourseAction {
        JsonObject apply(JsonObject trade, boolean teacher, Server.Request request);
    }

    static Server.Route courseAction(Store store, CourseAction action) {
        return request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            JsonObject trade = ownCourseTrade(store, request);
            if (trade == null) {
                return Server.error(5, "订单不存在");
            }
            synchronized (store) {
                JsonObject refusal = action.apply(trade, isTeacherOf(trade, request), request);
                if (refusal != null) {
                    return refusal;
                }
                trade.addProperty("modify_time", now());
            }
            JsonObject answer = Server.ok();
            answer.add("courseTrade", courseTradeView(store, trade));
            return answer;
        };
    }

    static void registerCourseTrades(Server server) {
        Store store = server.store;

        // The signed-in user's course orders, as a teacher (teacherId) or as a student (userId),
        // with the stars the user has been given.
        server.on("/service/course_trade/records", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            boolean teacher = request.param("teacherId") != null;
            String asked = teacher ? request.param("teacherId") : request.param("userId");
            String me = String.valueOf(request.userId);
            if (!me.equals(asked)) {
                return Server.error(5, "只能查看自己的订单");
            }
            String role = teacher ? "teacher_id" : "user_id";
            List<JsonObject> trades = new ArrayList<>();
            for (JsonObject trade : newestFirst(store.where("courseTrades", t -> text(t, role).equals(me)))) {
                trades.add(courseTradeView(store, trade));
            }
            JsonObject answer = page("courseTrades", trades, request);
            float grade = averageGrade(store, role, me, teacher ? "user_grade" : "teacher_grade");
            if (grade > 0) {
                answer.addProperty("grade", grade);
            }
            return answer;
        });
        server.on("/service/course_trade", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            JsonObject trade = ownCourseTrade(store, request);
            if (trade == null) {
                return Server.error(5, "订单不存在");
            }
            JsonObject answer = Server.ok();
            answer.add("courseTrade", courseTradeView(store, trade));
            return answer;
        });

        server.on("/service/course_trade/accept", courseAction(store, (trade, teacher, request) -> {
            if (!teacher) {
                return Server.error(5, "只有老师可以接单");
            }
            if (!text(trade, "status").equals("ORDER")) {
                return Server.error(5, "订单已处理，不能再接单");
            }
            if (expired(trade)) {
                return Server.error(5, "订单已过期");
            }
            trade.addProperty("status", "ACCEPTED");
            trade.addProperty("accept_time", now());
            return null;
        }));
        // The student cancels an open order; the teacher declines it.
        server.on("/service/course_trade/cancel", courseAction(store, (trade, teacher, request) -> {
            String status = text(trade, "status");
            if (!status.equals("ORDER") && !status.equals("ACCEPTED")) {
                return Server.error(5, "订单已完成或已关闭，不能取消");
            }
            trade.addProperty("status", teacher ? "REJECTED" : "CANCELED");
            return null;
        }));
        // Each side writes its own remark (teacherRemark / userRemark) while the order is open.
        server.on("/service/course_trade/remark", courseAction(store, (trade, teacher, request) -> {
            String remark = request.param(teacher ? "teacherRemark" : "userRemark");
            if (remark == null || remark.trim().isEmpty()) {
                return Server.error(5, "请填写留言");
            }
            if (!remarkable(trade)) {
                return Server.error(5, "订单已结束，不能再留言");
            }
            trade.addProperty(teacher ? "teacher_remark" : "user_remark", remark.trim());
            return null;
        }));
        // The teacher grades the student once the lesson is on (accepted or paid); the student
        // grades the teacher with the payment, or afterwards when it was paid without one.
        server.on("/service/course_trade/grade", courseAction(store, (trade, teacher, request) -> {
            int grade = stars(request, teacher ? "teacherGrade" : "userGrade");
            String field = teacher ? "teacher_grade" : "user_grade";
            String status = text(trade, "status");
            if (grade == 0) {
                return Server.error(5, "请先评星");
            }
            if (!(status.equals("PAID") || teacher && status.equals("ACCEPTED"))) {
                return Server.error(5, "现在还不能评星");
            }
            if (!textOr(trade, field, "0").equals("0")) {
                return Server.error(5, "已经评过星了");
            }
            trade.addProperty(field, String.valueOf(grade));
            finishIfGraded(trade);
            return null;
        }));
        // The student grades the lesson and pays its price from the balance to the teacher's.
        server.on("/service/course_trade/pay", courseAction(store, (trade, teacher, request) -> {
            int grade = stars(request, "userGrade");
            if (teacher) {
                return Server.error(5, "只有学生可以付款");
            }
            if (!text(trade, "status").equals("ACCEPTED")) {
                return Server.error(5, "该订单不能付款");
            }
            if (grade == 0) {
                return Server.error(5, "请先评星");
            }
            JsonObject student = store.find("users", "id", text(trade, "user_id"));
            JsonObject tutor = store.find("users", "id", text(trade, "teacher_id"));
            BigDecimal price = new BigDecimal(text(trade, "price"));
            BigDecimal balance = new BigDecimal(text(student, "rmb"));
            if (balance.compareTo(price) < 0) {
                return Server.error(5, "余额不足，请先充值");
            }
            student.addProperty("rmb", balance.subtract(price));
            tutor.addProperty("rmb", new BigDecimal(text(tutor, "rmb")).add(price));
            JsonObject course = store.find("courses", "id", text(trade, "course_id"));
            String title = course == null ? "" : text(course, "title");
            cashTrade(store, text(student, "id"), "-" + price.toPlainString(), "课程费用", title);
            cashTrade(store, text(tutor, "id"), price.toPlainString(), "课程收入", "学生" + text(student, "nickname"));
            trade.addProperty("status", "PAID");
            trade.addProperty("pay_time", now());
            trade.addProperty("user_grade", String.valueOf(grade));
            finishIfGraded(trade);
            return null;
        }));
        server.on("/service/course_trade/renewal", request -> renewCourseTrade(store, request));
    }

    /** The student books the same course again after a paid lesson: a new order for the teacher to accept. */
    static JsonObject renewCourseTrade(Store store, Server.Request request) {
        if (request.userId == 0) {
            return Server.error(12, "请先登录");
        }
        JsonObject trade = ownCourseTrade(store, request);
        if (trade == null) {
            return Server.error(5, "订单不存在");
        }
        if (isTeacherOf(trade, request)) {
            return Server.error(5, "只有学生可以再次预约");
        }
        String status = text(trade, "status");
        if (!status.equals("PAID") && !status.equals("FINISHED")) {
            return Server.error(5, "该订单不能再次预约");
        }
        JsonObject course = store.find("courses", "id", text(trade, "course_id"));
        if (course == null) {
            return Server.error(5, "课程不存在或已删除");
        }
        JsonObject renewal = new JsonObject();
        renewal.addProperty("course_id", text(course, "id"));
        renewal.addProperty("user_id", text(trade, "user_id"));
        renewal.addProperty("teacher_id", text(course, "user_id"));
        renewal.addProperty("price", text(course, "price"));
        renewal.addProperty("status", "ORDER");
        renewal.addProperty("expire", String.valueOf(System.currentTimeMillis() / 1000 + COURSE_ACCEPT_WINDOW));
        renewal.addProperty("create_time", now());
        store.add("courseTrades", renewal);
        JsonObject answer = Server.ok();
        answer.addProperty("id", renewal.get("id").getAsString());
        return answer;
    }

    /**
     * The order a pay window is for ({"prepay": {"origin": "item_trade", "originId": id}}, as the
     * prepay order answer gave it): the signed-in user's unpaid, unexpired order, or why not.
     */
    static JsonObject prepayTrade(Store store, Server.Request request) {
        if (request.userId == 0) {
            return Server.error(12, "请先登录");
        }
        JsonObject prepay = request.body.has("prepay") && request.body.get("prepay").isJsonObject()
                ? request.body.getAsJsonObject("prepay") : request.body;
        JsonObject trade = text(prepay, "origin").equals("item_trade") ? store.find("itemTrades", "id", text(prepay, "originId")) : null;
        if (trade == null || !text(trade, "user_id").equals(String.valueOf(request.userId))) {
            return Server.error(5, "订单不存在");
        }
        if (!text(trade, "status").equals("ORDER") || Long.parseLong(text(trade, "expire")) < System.currentTimeMillis() / 1000) {
            return Server.error(5, "订单已失效，无法支付");
        }
        return trade;
    }

    /** Hands the pay window's order to a pay channel; "prepayId" names the order for cancelling. */
    static Server.Route prepayPay(Store store, String channel) {
        return request -> {
            JsonObject trade = prepayTrade(store, request);
            if (trade.has("errorCode")) {
                return trade;
            }
            JsonObject answer = payAnswer(store, trade, channel);
            if (answer.has("prepayTrade")) {
                answer.add("wxPrepayTrade", answer.remove("prepayTrade"));
            }
            answer.addProperty("prepayId", text(trade, "id"));
            return answer;
        };
    }

    static void registerPrepay(Server server) {
        Store store = server.store;
        // The pay window's data for an unpaid order (a VIP plan bought from a lesson).
        server.on("/service/prepay/order", request -> {
            JsonObject trade = prepayTrade(store, request);
            if (trade.has("errorCode")) {
                return trade;
            }
            JsonObject item = store.find("items", "id", text(trade, "item_id"));
            JsonObject prepay = new JsonObject();
            prepay.addProperty("origin", "item_trade");
            prepay.add("originId", trade.get("id"));
            prepay.addProperty("title", item == null ? "" : text(item, "title"));
            prepay.addProperty("total_fee", text(trade, "total_fee"));
            JsonObject answer = Server.ok();
            answer.add("prepay", prepay);
            return answer;
        });
        server.on("/service/prepay/options", request -> {
            JsonObject trade = prepayTrade(store, request);
            if (trade.has("errorCode")) {
                return trade;
            }
            JsonObject answer = Server.ok();
            answer.add("options", tradeOptions(store));
            return answer;
        });
        server.on("/service/prepay/alipay", prepayPay(store, "alipay"));
        server.on("/service/prepay/wxpay", prepayPay(store, "wxpay"));
    }

    static void register(Server server) {
        Store store = server.store;
        registerCourseTrades(server);
        registerPrepay(server);

        server.on("/service/lxq/apps", request -> {
            JsonObject answer = Server.ok();
            JsonArray categories = new JsonArray();
            for (JsonObject category : store.list("appCategories")) {
                JsonObject copy = category.deepCopy();
                for (JsonElement app : copy.getAsJsonArray("apps")) {
                    JsonObject entry = app.getAsJsonObject();
                    entry.addProperty("download_url", link(text(entry, "download_url")));
                    if (!text(entry, "type").equals("native")) {
                        entry.addProperty("url", link(text(entry, "url")));
                    }
                }
                categories.add(copy);
            }
            answer.add("categories", categories);
            answer.addProperty("title", "应用推荐");
            if (!store.list("appTopics").isEmpty()) {
                JsonObject topic = store.list("appTopics").get(0).deepCopy();
                topic.addProperty("link", link(text(topic, "link")));
                answer.add("topic", topic);
            }
            return answer;
        });

        server.on("/service/item/hot", request -> {
            JsonArray items = items(store, "goods", 0, true);
            JsonObject answer = page("items", toList(items), request);
            if (request.intParam("page", 1) == 1) {
                JsonArray commends = new JsonArray();
                for (JsonObject commend : store.list("commends")) {
                    JsonObject copy = commend.deepCopy();
                    for (JsonElement data : copy.getAsJsonArray("datas")) {
                        data.getAsJsonObject().addProperty("link", link(text(data.getAsJsonObject(), "link")));
                    }
                    commends.add(copy);
                }
                answer.add("commends", commends);
            }
            return answer;
        });
        server.on("/service/item/category", request -> {
            int category = request.intParam("id", 0);
            if (store.find("itemCategories", "id", category) == null) {
                return Server.error(5, "分类不存在");
            }
            return page("items", toList(items(store, "goods", category, false)), request);
        });
        server.on("/service/item/virtual", request -> page("items", toList(items(store, "virtual", 0, false)), request));
        server.on("/service/item/rmb", request -> {
            JsonObject answer = Server.ok();
            answer.add("rmbs", items(store, "rmb", 0, false));
            JsonArray unit = items(store, "rmbUnit", 0, false);
            if (unit.size() > 0) {
                answer.add("rmbUnit", unit.get(0));
            }
            return answer;
        });
        server.on("/service/item", request -> {
            JsonObject item = store.find("items", "id", request.param("id"));
            if (item == null || !text(item, "kind").equals("goods")) {
                return Server.error(5, "商品不存在或已下架");
            }
            JsonObject answer = Server.ok();
            answer.add("item", publicItem(item));
            if (item.has("options") && Integer.parseInt(text(item, "quantity")) > 0) {
                answer.add("options", item.get("options").deepCopy());
            }
            return answer;
        });

        server.on("/service/item_trade/order", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            JsonObject item = store.find("items", "id", request.param("itemId"));
            if (item != null && text(item, "kind").equals("vip")) {
                // a VIP plan bought from a lesson: one unpaid order, paid in the pay window
                JsonObject answer = Server.ok();
                answer.add("itemTrade", publicTrade(store, newTrade(store, request.userId, item, 1, request)));
                return answer;
            }
            if (item == null || !text(item, "kind").equals("goods")) {
                return Server.error(5, "商品不存在或已下架");
            }
            JsonObject options = item.getAsJsonObject("options");
            int quantity = request.intParam("quantity", 1);
            int max = options.get("max_quantity").getAsInt();
            if (quantity <= 0 || max > 0 && quantity > max) {
                return Server.error(5, "购买数量不正确");
            }
            for (JsonElement express : options.getAsJsonArray("express")) {
                JsonObject field = express.getAsJsonObject();
                String value = request.param(text(field, "field"));
                if (field.get("required").getAsInt() != 0 && (value == null || value.trim().isEmpty())) {
                    return Server.error(5, "请填写" + text(field, "title"));
                }
            }
            JsonObject trade;
            synchronized (store) {
                int left = Integer.parseInt(text(item, "quantity"));
                if (quantity > left) {
                    return Server.error(5, "库存不足");
                }
                item.addProperty("quantity", String.valueOf(left - quantity));
                trade = newTrade(store, request.userId, item, quantity, request);
            }
            JsonObject answer = Server.ok();
            answer.add("itemTrade", publicTrade(store, trade));
            answer.add("options", tradeOptions(store));
            return answer;
        });
        server.on("/service/item_trade", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            JsonObject trade = ownTrade(store, request, "id");
            if (trade == null) {
                return Server.error(5, "订单不存在");
            }
            JsonObject answer = Server.ok();
            answer.add("itemTrade", publicTrade(store, trade));
            answer.add("options", tradeOptions(store));
            if (trade.has("tracking")) {
                answer.add("tracking", trade.get("tracking"));
            }
            return answer;
        });
        server.on("/service/item_trade/records", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            String status = request.param("status");
            List<JsonObject> trades = new ArrayList<>();
            for (JsonObject trade : newestFirst(store.where("itemTrades", t -> text(t, "user_id").equals(String.valueOf(request.userId))
                    && text(store.find("items", "id", text(t, "item_id")), "kind").equals("goods")
                    && (status == null || text(t, "status").equals(status))))) {
                trades.add(publicTrade(store, trade));
            }
            return page("itemTrades", trades, request);
        });
        server.on("/service/item_trade/cancel", request -> {
            JsonObject answer = changeStatus(store, request, "ORDER", "CANCELED", "订单已支付或已关闭，无法取消");
            if (answer.get("errorCode").getAsInt() == 0) {
                JsonObject trade = ownTrade(store, request, "id");
                JsonObject item = store.find("items", "id", text(trade, "item_id"));
                synchronized (store) {
                    item.addProperty("quantity", String.valueOf(Integer.parseInt(text(item, "quantity")) + Integer.parseInt(text(trade, "quantity"))));
                }
            }
            return answer;
        });
        server.on("/service/item_trade/received", request -> changeStatus(store, request, "SENT", "FINISHED", "订单尚未发货"));
        server.on("/service/item_trade/refund", request -> changeStatus(store, request, "PAID", "REFUNDING", "该订单不能申请退款"));

        server.on("/service/alipay/itemtradepay", request -> payOrder(store, request, "alipay"));
        server.on("/service/wxpay/itemtradepay", request -> payOrder(store, request, "wxpay"));
        server.on("/service/alipay/itemtrade2", request -> buyPackage(store, request, "alipay"));
        server.on("/service/wxpay/itemtrade2", request -> buyPackage(store, request, "wxpay"));
        server.on("/service/pay_trade/status", request -> {
            JsonObject pay = store.find("payTrades", "id", request.param("id"));
            if (pay == null || !text(pay, "user_id").equals(String.valueOf(request.userId))) {
                return Server.error(5, "支付订单不存在");
            }
            JsonObject answer = Server.ok();
            answer.addProperty("status", text(pay, "status"));
            return answer;
        });
        server.on("/service/pay/cancel", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            // a lesson, concert, weike or question order goes to WeChat as "album<id>", "concert<id>", "weike<id>" or
            // "question<id>" (LessonApi, ConcertApi, QaApi): its pay trades alone are cancelled
            String itemId = request.param("itemId");
            String kind = itemId == null ? "" : itemId.replaceAll("\\d+$", "");
            if (kind.matches("album|concert|weike|question")) {
                store.where("payTrades", p -> (kind + text(p, kind + "_trade_id")).equals(itemId) && text(p, "user_id").equals(String.valueOf(request.userId))
                        && text(p, "status").equals("ORDER")).forEach(p -> p.addProperty("status", "CANCELED"));
                return Server.ok();
            }
            JsonObject trade = ownTrade(store, request, "itemId");
            if (trade == null) {
                return Server.error(5, "订单不存在");
            }
            synchronized (store) {
                for (JsonObject pay : store.where("payTrades", p -> text(p, "item_trade_id").equals(text(trade, "id")))) {
                    if (text(pay, "status").equals("ORDER")) {
                        pay.addProperty("status", "CANCELED");
                    }
                }
                if (text(trade, "status").equals("ORDER") && !text(store.find("items", "id", text(trade, "item_id")), "kind").equals("goods")) {
                    trade.addProperty("status", "CANCELED");
                }
            }
            return Server.ok();
        });

        server.on("/service/coin/trades", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            return page("coinTrades", newestFirst(store.where("coinTrades", t -> text(t, "user_id").equals(String.valueOf(request.userId)))), request);
        });
        server.on("/service/cash/trades", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            return page("cashTrades", newestFirst(store.where("cashTrades", t -> text(t, "user_id").equals(String.valueOf(request.userId)))), request);
        });
        server.on("/service/cash/records", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            return page("cashRecords", newestFirst(store.where("cashRecords", t -> text(t, "user_id").equals(String.valueOf(request.userId)))), request);
        });
        server.on("/service/cash/info", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            JsonObject answer = Server.ok();
            answer.add("tips", store.list("cashInfo").get(0).get("tips"));
            return answer;
        });
        server.on("/service/cash/apply", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            String name = request.param("alipayName");
            String account = request.param("alipayAccount");
            int rmb = request.intParam("rmb", 0);
            if (name == null || name.trim().isEmpty() || account == null || account.trim().isEmpty()) {
                return Server.error(5, "请填写支付宝账号和用户名");
            }
            if (rmb <= 0) {
                return Server.error(5, "提现金额不正确");
            }
            JsonObject record = new JsonObject();
            synchronized (store) {
                JsonObject user = store.find("users", "id", request.userId);
                BigDecimal pending = BigDecimal.ZERO;
                for (JsonObject other : store.where("cashRecords", r -> text(r, "user_id").equals(String.valueOf(request.userId)) && text(r, "status").equals("APPLY"))) {
                    pending = pending.add(new BigDecimal(text(other, "rmb")));
                }
                if (pending.add(BigDecimal.valueOf(rmb)).compareTo(new BigDecimal(text(user, "rmb"))) > 0) {
                    return Server.error(5, "余额不足");
                }
                record.addProperty("user_id", String.valueOf(request.userId));
                record.addProperty("alipay_account", account.trim());
                record.addProperty("alipay_name", name.trim());
                record.addProperty("rmb", String.valueOf(rmb));
                record.addProperty("create_time", now());
                record.addProperty("review_remark", "");
                record.addProperty("status", "APPLY");
                store.add("cashRecords", record);
            }
            JsonObject answer = Server.ok();
            answer.add("cashRecord", record);
            return answer;
        });

        server.on("/service/teacher/summary", request -> {
            JsonObject user = store.find("users", "id", request.param("userId"));
            if (user == null) {
                return Server.error(5, "用户不存在");
            }
            JsonObject answer = Server.ok();
            if (text(user, "is_teacher").equals("1")) {
                JsonObject teacher = user.has("teacher") ? user.getAsJsonObject("teacher").deepCopy() : new JsonObject();
                teacher.add("id", user.get("id"));
                teacher.add("nickname", user.get("nickname"));
                answer.add("teacher", teacher);
            }
            return answer;
        });

        server.on("/service/personal/vip", request -> {
            JsonObject info = store.list("vipInfo").get(0);
            JsonObject answer = Server.ok();
            answer.add("tips", info.get("tips"));
            answer.add("vips", items(store, "vip", 0, false));
            answer.add("services", info.get("services"));
            JsonObject user = store.find("users", "id", request.param("id"));
            if (user != null && user.get("id").getAsInt() == request.userId) {
                answer.add("property", AccountApi.property(user));
            }
            return answer;
        });
    }

    static List<JsonObject> toList(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : array) {
            list.add(element.getAsJsonObject());
        }
        return list;
    }
}
