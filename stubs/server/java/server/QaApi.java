/*
 * Part of the server stand-in (see Server): the requests of one area -- questions to teachers
 * (hot list, search with the recommended questions and teachers, a teacher's ask page, publishing,
 * the order that pays for it or for watching an answer -- recorded unpaid: the pay services are
 * stand-ins that never pay --, a question's detail, the teacher's rejection or answer, the ratings and
 * comments on an answer, the user's own questions) and sheet music (the search page of the score
 * site, whose entries the page hands to the app's JavaScript bridge, and the sheets' page files).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

class QaApi {
    private static final String ROOT = System.getProperty("app.server", "http://127.0.0.1:8089").replaceAll("/+$", "");
    /** Minutes an order waits for its payment. */
    private static final long PAY_WINDOW = 30 * 60;

    static String text(JsonObject item, String field) {
        return item.has(field) && !item.get(field).isJsonNull() ? item.get(field).getAsString() : "";
    }

    static int number(JsonObject item, String field) {
        String value = text(item, field);
        return value.isEmpty() ? 0 : (int) Double.parseDouble(value);
    }

    static String now() {
        return DynamicsApi.time(System.currentTimeMillis() / 1000);
    }

    static boolean answered(JsonObject question) {
        return text(question, "status").equals("ACCEPTED") || text(question, "status").equals("FINISHED");
    }

    /** Whether the user may see the question's answer: the asker, the teacher, or a paid viewer. */
    static boolean canWatch(Store store, JsonObject question, int userId) {
        return userId > 0 && (number(question, "user_id") == userId || number(question, "to_user_id") == userId
                || !store.where("questionTrades", t -> number(t, "question_id") == number(question, "id")
                        && number(t, "user_id") == userId && text(t, "kind").equals("view") && text(t, "status").equals("PAID")).isEmpty());
    }

    static List<JsonObject> commentsOf(Store store, int questionId) {
        return store.where("questionComments", c -> number(c, "question_id") == questionId);
    }

    /** Average of the ratings given, one decimal. */
    static float star(List<JsonObject> comments) {
        if (comments.isEmpty()) {
            return 0;
        }
        double sum = 0;
        for (JsonObject comment : comments) {
            sum += Double.parseDouble(text(comment, "star"));
        }
        return Math.round(sum * 10 / comments.size()) / 10f;
    }

    /** A teacher as the ask page and the search read it (UserBean.Teacher / QuestionBean.TeacherBean). */
    static JsonObject teacherView(Store store, JsonObject user) {
        int userId = number(user, "id");
        JsonObject teacher = new JsonObject();
        teacher.addProperty("user_id", String.valueOf(userId));
        for (String field : new String[] {"nickname", "phone", "gender", "birthday", "portrait", "description"}) {
            if (user.has(field)) {
                teacher.add(field, user.get(field));
            }
        }
        teacher.addProperty("teach_tags", user.has("teacher") ? text(user.getAsJsonObject("teacher"), "teach_tags") : text(user, "tags"));
        JsonObject settings = store.find("questionTeachers", "user_id", userId);
        for (String field : new String[] {"q_enable", "service", "price_min", "price_max"}) {
            teacher.addProperty(field, settings == null ? "" : text(settings, field));
        }
        List<JsonObject> asked = store.where("questions", q -> number(q, "to_user_id") == userId && answered(q));
        // helped: the askers and viewers of the teacher's answers
        teacher.addProperty("q_purchased", String.valueOf(store.where("questionTrades", t -> text(t, "status").equals("PAID")
                && asked.stream().anyMatch(q -> number(q, "id") == number(t, "question_id"))).size()));
        List<JsonObject> ratings = store.where("questionComments", c -> asked.stream().anyMatch(q -> number(q, "id") == number(c, "question_id")));
        teacher.addProperty("star", String.valueOf(star(ratings)));
        return teacher;
    }

    /** A user as a question carries it (QuestionBean.UserBean). */
    static JsonObject userView(Store store, int userId) {
        JsonObject user = store.find("users", "id", userId);
        JsonObject view = new JsonObject();
        if (user != null) {
            view.addProperty("id", userId);
            view.add("nickname", user.get("nickname"));
            view.add("portrait", user.get("portrait"));
            view.addProperty("is_teacher", text(user, "is_teacher").equals("1") ? 1 : 0);
            if (text(user, "is_teacher").equals("1")) {
                view.add("teacher", teacherView(store, user));
            }
        }
        return view;
    }

    /**
     * A question as the app reads it (QuestionBean): its people, counts, and for the visitor whether
     * the answer is theirs to watch; the answer's media go only to those who may watch it.
     */
    static JsonObject questionView(Store store, JsonObject question, int visitor) {
        JsonObject view = question.deepCopy();
        int id = number(question, "id");
        view.add("user", userView(store, number(question, "user_id")));
        view.add("to_user", userView(store, number(question, "to_user_id")));
        view.addProperty("purchased", store.where("questionTrades", t -> number(t, "question_id") == id
                && text(t, "kind").equals("view") && text(t, "status").equals("PAID")).size());
        view.addProperty("star", star(commentsOf(store, id)));
        boolean watch = canWatch(store, question, visitor);
        view.addProperty("visitor", String.valueOf(visitor));
        view.addProperty("visitor_purchased", watch ? "1" : "0");
        if (view.has("answer")) {
            JsonObject answer = view.getAsJsonObject("answer");
            for (String media : new String[] {"v_normal", "v_m3u8", "a_normal", "img_url"}) {
                if (!watch && !media.equals("img_url")) {
                    answer.remove(media);
                } else if (text(answer, media).startsWith("/")) {
                    answer.addProperty(media, ROOT + text(answer, media));
                }
            }
            if (!watch) {
                answer.remove("imgs");
            }
        }
        return view;
    }

    static JsonArray views(Store store, JsonArray page, int visitor) {
        JsonArray views = new JsonArray();
        for (JsonElement question : page) {
            views.add(questionView(store, question.getAsJsonObject(), visitor));
        }
        return views;
    }

    static JsonObject options(Store store) {
        JsonObject conf = store.list("questionConf").get(0);
        JsonObject options = new JsonObject();
        JsonArray pay = new JsonArray();
        store.list("questionPayOptions").forEach(pay::add);
        options.add("payOptions", pay);
        options.add("rejectReasons", conf.get("rejectReasons"));
        options.add("payTips", conf.get("payTips"));
        return options;
    }

    static List<JsonObject> teachers(Store store, String keyword) {
        return store.where("users", u -> text(u, "is_teacher").equals("1") && store.find("questionTeachers", "user_id", number(u, "id")) != null
                && text(store.find("questionTeachers", "user_id", number(u, "id")), "q_enable").equals("1")
                && (keyword == null || (text(u, "nickname") + " " + text(u, "tags") + " " + text(u, "description")).contains(keyword)));
    }

    /** Answered questions, most bought first, then the newest. */
    static List<JsonObject> hot(Store store) {
        List<JsonObject> items = store.where("questions", QaApi::answered);
        items.sort(Comparator.comparing((JsonObject q) -> -store.where("questionTrades", t -> number(t, "question_id") == number(q, "id")
                && text(t, "kind").equals("view") && text(t, "status").equals("PAID")).size()).thenComparing(q -> -number(q, "id")));
        return items;
    }

    static JsonObject listed(String field, JsonArray items) {
        JsonObject answer = Server.ok();
        answer.add(field, items);
        answer.addProperty("time", System.currentTimeMillis() / 1000);
        return answer;
    }

    /** The user's order for the question: asking it (its asker, before it is paid) or watching its answer. */
    static Object order(Store store, Server.Request request) {
        if (request.userId == 0) {
            return Server.error(12, "请先登录");
        }
        JsonObject question = store.find("questions", "id", request.param("questionId"));
        if (question == null) {
            return Server.error(5, "问题不存在");
        }
        String kind;
        if (number(question, "user_id") == request.userId && text(question, "status").equals("ORDER")) {
            kind = "ask";
        } else if (answered(question) && !canWatch(store, question, request.userId)) {
            kind = "view";
        } else {
            return Server.error(5, "该问题无需支付");
        }
        long now = System.currentTimeMillis() / 1000;
        JsonObject trade = new JsonObject();
        trade.addProperty("question_id", number(question, "id"));
        trade.addProperty("user_id", request.userId);
        trade.addProperty("kind", kind);
        trade.addProperty("price", text(question, "price"));
        trade.addProperty("total_fee", text(question, "price"));
        trade.addProperty("expire", String.valueOf(now + PAY_WINDOW));
        trade.addProperty("status", "ORDER");
        trade.addProperty("create_time", now());
        store.add("questionTrades", trade);
        trade.addProperty("trade_id", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%03d", trade.get("id").getAsInt()));
        JsonObject answer = Server.ok();
        JsonObject view = new JsonObject();
        for (String field : new String[] {"id", "trade_id", "question_id", "user_id", "price", "total_fee", "expire", "status", "create_time"}) {
            view.addProperty(field, text(trade, field));
        }
        answer.add("questionTrade", view);
        return answer;
    }

    static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** A sheet as the score pages hand it to the app (QupuBean): its page files on this server. */
    static JsonObject qupuView(JsonObject qupu) {
        JsonObject view = qupu.deepCopy();
        JsonArray files = new JsonArray();
        for (JsonElement file : qupu.getAsJsonArray("pu_files")) {
            files.add(file.getAsString().startsWith("/") ? ROOT + file.getAsString() : file.getAsString());
        }
        view.add("pu_files", files);
        if (text(qupu, "shareUrl").startsWith("/")) {
            view.addProperty("shareUrl", ROOT + text(qupu, "shareUrl"));
        }
        return view;
    }

    /** The score site's search page: a search box and the sheets whose name or credits hold the keyword. */
    static Server.Raw searchPage(Store store, String keyword) {
        String key = keyword == null ? "" : keyword.trim();
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>搜谱</title></head><body>")
                .append("<form action=\"/soupu/Pu/search\" method=\"get\"><input name=\"keyword\" value=\"").append(html(key))
                .append("\" placeholder=\"曲名、作曲、作词\"><button type=\"submit\">搜索</button></form><ul>");
        List<JsonObject> found = store.where("qupus", q -> key.isEmpty()
                || (text(q, "name") + " " + text(q, "composition") + " " + text(q, "lyrics") + " " + text(q, "singer") + " " + text(q, "origin")).contains(key));
        for (JsonObject qupu : found) {
            page.append("<li><a class=\"qupu\" href=\"javascript:void(0)\" data-qupu=\"").append(html(qupuView(qupu).toString()))
                    .append("\" onclick=\"JSBridge.invoke('jumpToQupuDetail', this.getAttribute('data-qupu'))\">")
                    .append(html(text(qupu, "name"))).append("</a> <span>").append(html(text(qupu, "composition")))
                    .append("</span> <span>").append(qupu.getAsJsonArray("pu_files").size()).append("页</span></li>");
        }
        page.append("</ul>");
        if (found.isEmpty()) {
            page.append("<p class=\"empty\">没有找到相关曲谱</p>");
        }
        page.append("</body></html>");
        return new Server.Raw("text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void register(Server server) {
        Store store = server.store;
        server.on("/service/question/conf", request -> {
            JsonObject conf = store.list("questionConf").get(0);
            JsonObject search = new JsonObject();
            search.add("placeholder", conf.get("placeholder"));
            JsonObject commend = new JsonObject();
            commend.add("questions", views(store, Store.page(hot(store), 1, 3), request.userId));
            JsonArray teachers = new JsonArray();
            teachers(store, null).forEach(t -> teachers.add(teacherView(store, t)));
            commend.add("teachers", teachers);
            search.add("commend", commend);
            JsonObject answer = Server.ok();
            answer.add("search", search);
            return answer;
        });
        server.on("/service/question/hot", request -> listed("questions",
                views(store, Store.page(hot(store), request.intParam("page", 1), request.intParam("size", 20)), request.userId)));
        server.on("/service/question/search", request -> {
            String keyword = request.param("keyword");
            int page = request.intParam("page", 1), size = request.intParam("size", 20);
            List<JsonObject> found = hot(store);
            found.removeIf(q -> keyword != null && !text(q, "title").contains(keyword));
            JsonObject answer = listed("questions", views(store, Store.page(found, page, size), request.userId));
            JsonArray teachers = new JsonArray();
            if (page == 1 && keyword != null) {
                teachers(store, keyword).forEach(t -> teachers.add(teacherView(store, t)));
            }
            answer.add("teachers", teachers);
            JsonObject paging = new JsonObject();
            paging.addProperty("next", found.size() > page * size);
            answer.add("page", paging);
            return answer;
        });
        server.on("/service/question/teacher", request -> {
            JsonObject user = store.find("users", "id", request.param("userId"));
            JsonObject settings = store.find("questionTeachers", "user_id", request.param("userId"));
            if (user == null || settings == null || !text(settings, "q_enable").equals("1")) {
                return Server.error(5, "该老师暂不接受求教");
            }
            JsonObject answer = Server.ok();
            answer.add("teacher", teacherView(store, user));
            JsonObject question = new JsonObject();
            question.add("placeholder", settings.get("placeholder"));
            question.add("tips", settings.get("tips"));
            answer.add("question", question);
            answer.add("options", options(store));
            return answer;
        });
        server.on("/service/question/publish", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            String title = request.param("title");
            JsonObject settings = store.find("questionTeachers", "user_id", request.intParam("toUserId", 0));
            if (settings == null || request.intParam("toUserId", 0) == request.userId) {
                return Server.error(5, "该老师暂不接受求教");
            }
            if (title == null || title.trim().isEmpty()) {
                return Server.error(5, "请描述求教的问题");
            }
            double price;
            try {
                price = Double.parseDouble(request.param("price"));
            } catch (RuntimeException e) {
                return Server.error(5, "价格有误");
            }
            if (price < Double.parseDouble(text(settings, "price_min")) || price > Double.parseDouble(text(settings, "price_max"))) {
                return Server.error(5, "价格超出老师设定的范围");
            }
            JsonObject question = new JsonObject();
            question.addProperty("title", title.trim());
            StringBuilder imgs = new StringBuilder();
            if (request.body.has("imgs")) {
                for (JsonElement img : request.body.getAsJsonArray("imgs")) {
                    imgs.append(imgs.length() > 0 ? "," : "").append(img.getAsString());
                }
            }
            question.addProperty("imgs", imgs.toString());
            question.addProperty("status", "ORDER");
            question.addProperty("user_id", request.userId);
            question.addProperty("to_user_id", request.intParam("toUserId", 0));
            question.addProperty("price", price);
            question.addProperty("create_time", now());
            if (request.param("albumId") != null) {
                question.addProperty("album_id", request.intParam("albumId", 0));
            }
            store.add("questions", question);
            JsonObject answer = Server.ok();
            answer.addProperty("id", question.get("id").getAsInt());
            return answer;
        });
        server.on("/service/question_trade/order", request -> order(store, request));
        server.on("/service/wxpay/questiontradepay", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            JsonObject trade = store.find("questionTrades", "id", request.param("questionTradeId"));
            if (trade == null || number(trade, "user_id") != request.userId) {
                return Server.error(5, "订单不存在");
            }
            if (!text(trade, "status").equals("ORDER") || Long.parseLong(text(trade, "expire")) < System.currentTimeMillis() / 1000) {
                return Server.error(5, "订单已失效，无法支付");
            }
            // the pay trade that WeChat would settle; it stays unpaid, as no payment arrives here
            JsonObject pay = new JsonObject();
            pay.addProperty("question_trade_id", number(trade, "id"));
            pay.addProperty("user_id", request.userId);
            pay.addProperty("channel", "wxpay");
            pay.addProperty("total_fee", text(trade, "total_fee"));
            pay.addProperty("status", "ORDER");
            pay.addProperty("create_time", now());
            store.add("payTrades", pay);
            // WeChat hands it back to /service/pay/cancel as "question<id>", which names this order alone
            return ShopApi.handOff(pay, "question" + text(trade, "id"), "", text(trade, "total_fee"), "wxpay");
        });
        server.on("/service/question", request -> {
            JsonObject question = store.find("questions", "id", request.param("id"));
            if (question == null || (text(question, "status").equals("ORDER") && number(question, "user_id") != request.userId)) {
                return Server.error(5, "问题不存在");
            }
            JsonObject answer = Server.ok();
            answer.add("question", questionView(store, question, request.userId));
            answer.add("options", options(store));
            return answer;
        });
        server.on("/service/question/reject", request -> {
            JsonObject question = store.find("questions", "id", request.param("questionId"));
            if (question == null || number(question, "to_user_id") != request.userId || request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            if (!text(question, "status").equals("PAID")) {
                return Server.error(5, "该问题已不能拒绝");
            }
            question.addProperty("status", "REJECTED");
            question.addProperty("reason", request.param("reason") == null ? "" : request.param("reason"));
            question.addProperty("feedback", request.param("feedback") == null ? "" : request.param("feedback"));
            return Server.ok();
        });
        // The teacher's video answer (and its pictures), already in storage: the question is answered.
        server.on("/service/question/answer", request -> {
            JsonObject question = store.find("questions", "id", request.param("questionId"));
            if (question == null || number(question, "to_user_id") != request.userId || request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            if (!text(question, "status").equals("PAID")) {
                return Server.error(5, "该问题已不能回答");
            }
            if (store.find("attachments", "id", request.param("video")) == null) {
                return Server.error(5, "视频未上传");
            }
            StringBuilder imgs = new StringBuilder();
            for (JsonElement img : request.body.has("imgs") ? request.body.getAsJsonArray("imgs") : new JsonArray()) {
                imgs.append(imgs.length() > 0 ? "," : "").append(img.getAsString());
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("id", number(question, "id"));
            answer.addProperty("v_normal", "/gateway/attachment?id=" + request.param("video"));
            answer.addProperty("imgs", imgs.toString());
            answer.addProperty("create_time", now());
            question.add("answer", answer);
            question.addProperty("status", "ACCEPTED");
            return Server.ok();
        });
        server.on("/service/question/comment", request -> {
            JsonObject question = store.find("questions", "id", request.param("questionId"));
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            if (question == null || !answered(question) || !canWatch(store, question, request.userId)
                    || number(question, "to_user_id") == request.userId) {
                return Server.error(5, "购买后才能评价");
            }
            int questionId = number(question, "id");
            if (!store.where("questionComments", c -> number(c, "question_id") == questionId && number(c, "user_id") == request.userId).isEmpty()) {
                return Server.error(5, "您已经评价过了");
            }
            String content = request.param("content") == null ? "" : request.param("content").trim();
            double star;
            try {
                star = Double.parseDouble(request.param("star"));
            } catch (RuntimeException e) {
                star = -1;
            }
            if (star < 1 || star > 5) {
                return Server.error(5, "请给回答打分");
            }
            JsonObject comment = new JsonObject();
            comment.addProperty("question_id", questionId);
            comment.addProperty("user_id", request.userId);
            comment.addProperty("content", content);
            comment.addProperty("star", star);
            comment.addProperty("create_time", now());
            store.add("questionComments", comment);
            // the asker's rating closes the question
            if (number(question, "user_id") == request.userId) {
                question.addProperty("status", "FINISHED");
            }
            JsonObject answer = Server.ok();
            answer.add("comment", commentView(store, comment));
            return answer;
        });
        server.on("/service/question/comments", request -> {
            JsonObject question = store.find("questions", "id", request.param("id"));
            if (question == null) {
                return Server.error(5, "问题不存在");
            }
            int asker = number(question, "user_id");
            List<JsonObject> comments = commentsOf(store, number(question, "id"));
            comments.sort(Comparator.comparing((JsonObject c) -> -number(c, "id")));
            JsonObject answer = Server.ok();
            JsonObject own = comments.stream().filter(c -> number(c, "user_id") == asker).findFirst().orElse(null);
            answer.add("userComment", own == null ? null : commentView(store, own));
            JsonObject visitor = comments.stream().filter(c -> request.userId > 0 && request.userId != asker && number(c, "user_id") == request.userId).findFirst().orElse(null);
            answer.add("visitorComment", visitor == null ? null : commentView(store, visitor));
            comments.removeIf(c -> number(c, "user_id") == asker);
            JsonArray page = new JsonArray();
            Store.page(comments, request.intParam("page", 1), request.intParam("size", 20)).forEach(c -> page.add(commentView(store, c.getAsJsonObject())));
            answer.add("comments", page);
            answer.addProperty("time", System.currentTimeMillis() / 1000);
            return answer;
        });
        server.on("/service/question/records", request -> {
            if (request.userId == 0 || request.intParam("userId", 0) != request.userId) {
                return Server.error(12, "请先登录");
            }
            String field = "a".equals(request.param("type")) ? "to_user_id" : "user_id";
            List<JsonObject> records = store.where("questions", q -> number(q, field) == request.userId && !text(q, "status").equals("ORDER"));
            records.sort(Comparator.comparing((JsonObject q) -> text(q, "create_time")).reversed());
            return listed("questions", views(store, Store.page(records, request.intParam("page", 1), request.intParam("size", 20)), request.userId));
        });
        server.on("/soupu/Pu/search", request -> searchPage(store, request.param("keyword")));
    }

    /** A comment as the app reads it (question CommentBean): with its author. */
    static JsonObject commentView(Store store, JsonObject comment) {
        JsonObject view = comment.deepCopy();
        JsonObject user = store.find("users", "id", number(comment, "user_id"));
        JsonObject author = new JsonObject();
        if (user != null) {
            author.add("nickname", user.get("nickname"));
            author.addProperty("portrait", text(user, "portrait"));
        }
        view.add("user", author);
        return view;
    }
}
