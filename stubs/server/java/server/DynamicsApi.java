/*
 * Part of the server stand-in (see Server): the dynamics feed -- the hot, newest and followed
 * lists of the stored dynamics (works, talks, questions, albums), paged by the page and size given
 * and cut at the time of their first page -- and the web pages that the app opens in its web view.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

class DynamicsApi {
    /** The server's own root, as the app's settings name it; next-page links start with it. */
    private static final String root = System.getProperty("app.server", "http://127.0.0.1:8089").replaceAll("/+$", "");

    /** The zone of the server's times, as the seeds are written and the app reads them (DateUtil). */
    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");

    /** Seconds since 1970 of a "yyyy-MM-dd HH:mm:ss" time, as the app writes create_time. */
    static long seconds(String time) {
        return ConcertApi.millis(time) / 1000;
    }

    /** The "yyyy-MM-dd HH:mm:ss" of a time given in seconds since 1970. */
    static String time(long seconds) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(Instant.ofEpochSecond(seconds).atZone(ZONE));
    }

    /** A field of a stored follow, under either spelling the areas use (userId or user_id). */
    static int followField(JsonObject follow, String camel, String snake) {
        return follow.has(camel) ? follow.get(camel).getAsInt() : follow.has(snake) ? follow.get(snake).getAsInt() : 0;
    }

    static boolean follows(Store store, int userId, int toUserId) {
        return userId > 0 && !store.where("follows", f -> followField(f, "userId", "user_id") == userId
                && followField(f, "toUserId", "to_user_id") == toUserId).isEmpty();
    }

    /** One dynamic as the feed shows it: its author (and whether the asking user follows them) and its topic. */
    static JsonObject shown(Store store, JsonObject dynamic, int visitor) {
        JsonObject item = dynamic.deepCopy();
        JsonObject author = store.find("users", "id", dynamic.get("user_id").getAsString());
        if (author != null) {
            JsonObject user = new JsonObject();
            for (String field : new String[] {"id", "nickname", "portrait", "gender", "is_teacher"}) {
                if (author.has(field)) {
                    user.addProperty(field, author.get(field).getAsString());
                }
            }
            boolean followed = follows(store, visitor, author.get("id").getAsInt());
            user.addProperty("followed", followed ? "1" : "0");
            user.addProperty("follow_commend", followed ? "0" : "1");
            item.add("user", user);
        }
        JsonObject topic = dynamic.has("topic_id") ? store.find("topics", "id", dynamic.get("topic_id").getAsString()) : null;
        if (topic != null) {
            JsonObject shownTopic = new JsonObject();
            shownTopic.addProperty("id", topic.get("id").getAsString());
            shownTopic.addProperty("name", topic.get("name").getAsString());
            item.add("topic", shownTopic);
        }
        return item;
    }

    /** The answer of one feed list: a page of the dynamics that pass the filter, in the given order. */
    static JsonObject feed(Store store, Server.Request request, String path, Predicate<JsonObject> filter,
            Comparator<JsonObject> order) throws Exception {
        int page = Math.max(1, request.intParam("page", 1));
        int size = Math.max(1, request.intParam("size", 20));
        long time = request.intParam("time", 0);
        long now = time > 0 ? time : System.currentTimeMillis() / 1000;
        int topicId = request.intParam("topicId", -1);
        List<JsonObject> items = store.where("dynamics", d -> filter.test(d)
                && seconds(d.getAsJsonObject("data").get("create_time").getAsString()) <= now
                && (topicId < 0 || d.has("topic_id") && d.get("topic_id").getAsInt() == topicId));
        items.sort(order);
        JsonArray datas = new JsonArray();
        for (com.google.gson.JsonElement item : Store.page(items, page, size)) {
            datas.add(shown(store, item.getAsJsonObject(), request.userId));
        }
        JsonObject answer = Server.ok();
        answer.add("datas", datas);
        answer.addProperty("time", now);
        JsonObject topic = topicId >= 0 ? store.find("topics", "id", topicId) : null;
        if (topic != null) {
            answer.add("topic", topic);
        }
        boolean next = page * size < items.size();
        StringBuilder url = new StringBuilder(root).append(path).append("?page=").append(page + 1)
                .append("&size=").append(size).append("&time=").append(now);
        for (Map.Entry<String, String> param : request.query.entrySet()) {
            if (!param.getKey().equals("page") && !param.getKey().equals("size") && !param.getKey().equals("time")) {
                url.append('&').append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        }
        JsonObject pageInfo = new JsonObject();
        pageInfo.addProperty("page", page);
        pageInfo.addProperty("next", next);
        pageInfo.addProperty("url", next ? url.toString() : "");
        answer.add("page", pageInfo);
        return answer;
    }

    static int number(JsonObject dynamic, String field) {
        JsonObject data = dynamic.getAsJsonObject("data");
        return data.has(field) ? data.get(field).getAsInt() : 0;
    }

    static Comparator<JsonObject> newestFirst() {
        return Comparator.comparingLong((JsonObject d) -> seconds(d.getAsJsonObject("data").get("create_time").getAsString())).reversed();
    }

    /** A page the app shares: its title and description also in the meta tags that the app's share reads. */
    static Server.Raw sharePage(String title, String description, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + ScheduleApi.escape(title) + "</title>"
                + "<meta name=\"app-share-title\" content=\"" + ScheduleApi.escape(title) + "\">"
                + "<meta name=\"app-share-description\" content=\"" + ScheduleApi.escape(description) + "\"></head><body>"
                + body + "</body></html>";
        return new Server.Raw("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static void register(Server server) {
        Store store = server.store;
        server.on("/service/topic/hot", request -> feed(store, request, "/service/topic/hot", d -> true,
                Comparator.comparingInt((JsonObject d) -> number(d, "view_num") + 10 * number(d, "like_num")).reversed()
                        .thenComparing(newestFirst())));
        server.on("/service/topic/newest", request -> feed(store, request, "/service/topic/newest", d -> true, newestFirst()));
        server.on("/service/topic/followed", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            return feed(store, request, "/service/topic/followed",
                    d -> follows(store, request.userId, d.get("user_id").getAsInt()), newestFirst());
        });
        // The web pages the app opens (web view): a stored page, addressed to the signed-in user.
        server.on("/web/share", request -> {
            JsonObject page = store.find("webPages", "path", request.path);
            JsonObject user = store.find("users", "id", request.userId);
            String name = user == null ? "" : user.get("nickname").getAsString();
            String title = page.get("title").getAsString() + (user == null ? "" : " - " + name);
            String invite = user == null ? "" : "邀请码：" + request.userId;
            String body = page.get("body").getAsString() + (user == null ? "" : "<p>" + invite + "</p>");
            return sharePage(title, page.get("description").getAsString() + invite, body);
        });
    }
}
