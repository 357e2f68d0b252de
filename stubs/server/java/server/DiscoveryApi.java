/*
 * Part of the server stand-in (see Server): the requests of one area -- the discovery tab's
 * sections, topics and their talks (list, publish, comments, likes), nearby users and teachers,
 * and invitations. (The check of linked apps, which the link screen asks for, is AccountMoreApi's;
 * data/discovery.json adds a linked app to its "linkedApps".)
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class DiscoveryApi {
    /**
     * The discovery tab: the stored sections whose style the app supports (the "styles" it
     * sends). A section with a "source" lists the topics with the most talks or the teachers,
     * "size" of them.
     */
    static JsonObject explore(Store store, Server.Request request) {
        List<String> styles = Arrays.asList(String.valueOf(request.param("styles")).toLowerCase().split(","));
        JsonArray sections = new JsonArray();
        for (JsonObject stored : store.list("exploreSections")) {
            if (!styles.contains(str(stored, "style").toLowerCase())) {
                continue;
            }
            JsonObject section = stored.deepCopy();
            section.remove("source");
            section.remove("size");
            if (stored.has("source")) {
                List<JsonObject> datas = new ArrayList<>();
                if (str(stored, "source").equals("topics")) {
                    List<JsonObject> topics = new ArrayList<>();
                    store.list("topics").forEach(topic -> topics.add(shownTopic(store, topic)));
                    topics.sort(Comparator.comparingInt((JsonObject topic) -> -Integer.parseInt(str(topic, "talk_num"))));
                    for (JsonObject topic : topics) {
                        datas.add(entry(str(topic, "name"), str(topic, "talk_num") + "条讨论", str(topic, "icon")));
                    }
                } else {
                    for (JsonObject user : store.where("users", u -> "1".equals(str(u, "is_teacher")))) {
                        datas.add(entry(str(user, "nickname"), str(user, "description"), ""));
                    }
                }
                section.add("datas", Store.page(datas, 1, stored.has("size") ? stored.get("size").getAsInt() : 3));
            }
            sections.add(section);
        }
        JsonObject answer = Server.ok();
        answer.add("sections", sections);
        return answer;
    }

    private static JsonObject entry(String title, String detail, String icon) {
        JsonObject data = new JsonObject();
        data.addProperty("title", title);
        data.addProperty("detail", detail);
        data.addProperty("icon", icon);
        data.addProperty("img", "");
        return data;
    }

    static String now() {
        return DynamicsApi.time(System.currentTimeMillis() / 1000);
    }

    static String str(JsonObject item, String field) {
        return item.has(field) && !item.get(field).isJsonNull() ? item.get(field).getAsString() : "";
    }

    /** A user as the talk and comment lists read them (nickname, portrait, gender...). */
    static JsonObject shownUser(Store store, String userId) {
        JsonObject user = store.find("users", "id", userId);
        JsonObject shown = new JsonObject();
        shown.addProperty("id", userId);
        if (user != null) {
            for (String field : new String[] {"nickname", "portrait", "gender", "birthday", "is_teacher"}) {
                if (user.has(field)) {
                    shown.addProperty(field, user.get(field).getAsString());
                }
            }
        }
        return shown;
    }

    static boolean isTeacher(Store store, String userId) {
        JsonObject user = store.find("users", "id", userId);
        return user != null && "1".equals(str(user, "is_teacher"));
    }

    static List<JsonObject> likesOf(Store store, String talkId) {
        return store.where("talkLikes", l -> str(l, "talkId").equals(talkId));
    }

    static List<JsonObject> commentsOf(Store store, String talkId) {
        return store.where("talkComments", c -> str(c, "talk_id").equals(talkId));
    }

    /** A topic with the number of its talks. */
    static JsonObject shownTopic(Store store, JsonObject topic) {
        JsonObject shown = topic.deepCopy();
        String id = str(topic, "id");
        shown.addProperty("talk_num", String.valueOf(store.where("talks", t -> str(t, "topic_id").equals(id)).size()));
        return shown;
    }

    /** A talk as the app reads it (TalkBean): counts, its author, topic, likers and the visitor's like. */
    static JsonObject shownTalk(Store store, JsonObject talk, int visitor) {
        JsonObject shown = talk.deepCopy();
        String id = str(talk, "id");
        List<JsonObject> likes = likesOf(store, id);
        shown.addProperty("like_num", String.valueOf(likes.size()));
        shown.addProperty("comment_num", String.valueOf(commentsOf(store, id).size()));
        shown.addProperty("view_num", str(talk, "view_num").isEmpty() ? "0" : str(talk, "view_num"));
        if (visitor > 0 && likes.stream().anyMatch(l -> str(l, "userId").equals(String.valueOf(visitor)))) {
            shown.addProperty("visitor_like", "1");
        }
        JsonObject user = shownUser(store, str(talk, "user_id"));
        if (visitor > 0 && !String.valueOf(visitor).equals(str(talk, "user_id"))) {
            user.add("friendship", MessagingApi.friendship(store, visitor, Integer.parseInt(str(talk, "user_id"))));
        }
        shown.add("user", user);
        JsonObject topic = store.find("topics", "id", str(talk, "topic_id"));
        if (topic != null) {
            shown.add("topic", topic.deepCopy());
        }
        JsonArray likeUsers = new JsonArray();
        for (int i = likes.size() - 1; i >= 0; i--) {
            likeUsers.add(shownUser(store, str(likes.get(i), "userId")));
        }
        shown.add("likeUsers", likeUsers);
        shown.addProperty("link", ShopApi.link("/www/talk?id=" + id));
        return shown;
    }

    static JsonObject shownComment(Store store, JsonObject comment) {
        JsonObject shown = comment.deepCopy();
        shown.add("user", shownUser(store, str(comment, "user_id")));
        JsonObject parent = store.find("talkComments", "id", str(comment, "parent_id"));
        if (parent != null) {
            JsonObject shownParent = new JsonObject();
            shownParent.addProperty("nickname", str(shownUser(store, str(parent, "user_id")), "nickname"));
            shownParent.addProperty("content", str(parent, "content"));
            shown.add("parent", shownParent);
        }
        return shown;
    }

    static Comparator<JsonObject> newestFirst() {
        return Comparator.comparing((JsonObject t) -> str(t, "create_time")).reversed()
                .thenComparing(Comparator.comparingInt((JsonObject t) -> t.get("id").getAsInt()).reversed());
    }

    /** One page of the talks of a topic (id), newest first; without one, of all topics, with hot set the most liked first. */
    static JsonObject talks(Store store, Server.Request request) {
        int topicId = request.intParam("id", 0);
        int page = request.intParam("page", 1);
        int size = request.intParam("size", 20);
        int visitor = request.userId;
        List<JsonObject> talks = topicId > 0
                ? store.where("talks", t -> str(t, "topic_id").equals(String.valueOf(topicId)))
                : store.list("talks");
        talks = new ArrayList<>(talks);
        talks.sort(newestFirst());
        if (topicId <= 0 && request.intParam("hot", 0) > 0) {
            talks.sort(Comparator.comparingInt((JsonObject t) -> -likesOf(store, str(t, "id")).size()));
        }
        JsonObject answer = Server.ok();
        JsonArray items = new JsonArray();
        for (JsonElement talk : Store.page(talks, page, size)) {
            items.add(shownTalk(store, talk.getAsJsonObject(), visitor));
        }
        if (items.size() > 0) {
            answer.add("talks", items);
        }
        JsonObject topic = store.find("topics", "id", topicId);
        if (topic != null) {
            answer.add("topic", shownTopic(store, topic));
        }
        answer.addProperty("time", System.currentTimeMillis() / 1000);
        return answer;
    }

    static JsonObject comments(Store store, Server.Request request) {
        String talkId = String.valueOf(request.intParam("id", 0));
        int page = request.intParam("page", 1);
        int size = request.intParam("size", 20);
        List<JsonObject> all = commentsOf(store, talkId);
        all.sort(newestFirst());
        List<JsonObject> others = new ArrayList<>();
        JsonArray teacherComments = new JsonArray();
        for (JsonObject comment : all) {
            if (isTeacher(store, str(comment, "user_id"))) {
                if (page == 1) {
                    teacherComments.add(shownComment(store, comment));
                }
            } else {
                others.add(comment);
            }
        }
        JsonArray comments = new JsonArray();
        for (JsonElement comment : Store.page(others, page, size)) {
            comments.add(shownComment(store, comment.getAsJsonObject()));
        }
        JsonObject answer = Server.ok();
        if (teacherComments.size() > 0) {
            answer.add("teacherComments", teacherComments);
        }
        answer.add("comments", comments);
        if (page * size < others.size()) {
            answer.addProperty("page", page + 1);
        }
        answer.addProperty("time", System.currentTimeMillis() / 1000);
        return answer;
    }

    static JsonObject like(Store store, Server.Request request, boolean like) {
        if (request.userId == 0) {
            return Server.error(12, "请先登录");
        }
        String talkId = request.param("talkId");
        if (talkId == null || store.find("talks", "id", talkId) == null) {
            return Server.error(5, "动态不存在");
        }
        String userId = String.valueOf(request.userId);
        boolean liked = likesOf(store, talkId).stream().anyMatch(l -> str(l, "userId").equals(userId));
        if (like && !liked) {
            JsonObject item = new JsonObject();
            item.addProperty("talkId", talkId);
            item.addProperty("userId", userId);
            item.addProperty("create_time", now());
            store.add("talkLikes", item);
        } else if (!like && liked) {
            store.remove("talkLikes", l -> str(l, "talkId").equals(talkId) && str(l, "userId").equals(userId));
        }
        JsonObject answer = Server.ok();
        answer.addProperty("likeNum", String.valueOf(likesOf(store, talkId).size()));
        return answer;
    }

    /** The user's invitation code: kept once given, made from the user id the first time. */
    static String inviteCode(Store store, int userId) {
        JsonObject stored = store.find("inviteCodes", "userId", userId);
        if (stored == null) {
            stored = new JsonObject();
            stored.addProperty("userId", userId);
            stored.addProperty("code", String.format("YQ%05d", userId));
            store.add("inviteCodes", stored);
        }
        return str(stored, "code");
    }

    /** Metres between two points on the earth. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static double number(String value) {
        try {
            return value == null ? 0 : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Whether the user's name, tags or description holds the keyword (an empty keyword holds for all). */
    static boolean matches(JsonObject user, String keyword) {
        if (keyword == null || keyword.trim().isEmpty()) {
            return true;
        }
        String text = str(user, "nickname") + " " + str(user, "tags") + " " + str(user, "description")
                + (user.has("teacher") ? " " + str(user.getAsJsonObject("teacher"), "teach_tags") : "");
        for (String word : keyword.trim().split("\\s+")) {
            if (text.contains(word)) {
                return true;
            }
        }
        return false;
    }

    /** A teacher as the map and the teacher lists read it (TeacherBean), with the place they teach at. */
    static JsonObject shownTeacher(JsonObject user, JsonObject place) {
        JsonObject teacher = new JsonObject();
        teacher.addProperty("user_id", str(user, "id"));
        for (String field : new String[] {"nickname", "gender", "portrait", "birthday", "description", "call_price", "super_vip", "vip_expire"}) {
            teacher.addProperty(field, str(user, field));
        }
        teacher.addProperty("teach_tags", user.has("teacher") ? str(user.getAsJsonObject("teacher"), "teach_tags") : str(user, "tags"));
        for (String field : new String[] {"star", "price_min", "price_max", "school", "service"}) {
            String value = user.has("teacher") ? str(user.getAsJsonObject("teacher"), field) : "";
            teacher.addProperty(field, value.isEmpty() && place != null ? str(place, field) : value);
        }
        if (place != null) {
            teacher.addProperty("latitude", place.get("latitude").getAsDouble());
            teacher.addProperty("longitude", place.get("longitude").getAsDouble());
            teacher.addProperty("address", str(place, "address"));
        }
        return teacher;
    }

    /** The teachers whose place lies within range metres of lat/lon and who match the keywords. */
    static JsonObject datingTeachers(Store store, Server.Request request) {
        double lat = number(request.param("lat"));
        double lon = number(request.param("lon"));
        double range = number(request.param("range"));
        JsonArray teachers = new JsonArray();
        for (JsonObject place : store.list("teacherPlaces")) {
            JsonObject user = store.find("users", "id", str(place, "user_id"));
            if (user == null || !"1".equals(str(user, "is_teacher")) || !matches(user, request.param("keywords"))) {
                continue;
            }
            if (distance(lat, lon, place.get("latitude").getAsDouble(), place.get("longitude").getAsDouble()) <= range) {
                teachers.add(shownTeacher(user, place));
            }
        }
        JsonObject answer = Server.ok();
        answer.add("teachers", teachers);
        return answer;
    }

    /**
     * Users (or with teachers set, teachers) for the music friends list: of the gender asked for
     * (0 female, 1 male, anything else all), matching the keyword, and with a position given the
     * nearest first.
     */
    static JsonObject exploreUsers(Store store, Server.Request request, boolean teachers) {
        int asked = request.intParam("gender", 2);
        int gender = asked == 0 || asked == 1 ? asked : -1;
        double lat = number(request.param("latitude"));
        double lon = number(request.param("longitude"));
        List<JsonObject> users = store.where("users", u -> (!teachers || "1".equals(str(u, "is_teacher")))
                && (gender < 0 || String.valueOf(gender).equals(str(u, "gender"))) && matches(u, request.param("keyword")));
        if (lat != 0 || lon != 0) {
            users.sort(Comparator.comparingDouble((JsonObject u) -> {
                JsonObject place = store.find("teacherPlaces", "user_id", str(u, "id"));
                return place == null ? Double.MAX_VALUE : distance(lat, lon, place.get("latitude").getAsDouble(), place.get("longitude").getAsDouble());
            }));
        }
        JsonArray items = new JsonArray();
        for (JsonElement element : Store.page(users, request.intParam("page", 1), request.intParam("size", 20))) {
            JsonObject user = element.getAsJsonObject();
            if (teachers) {
                items.add(shownTeacher(user, store.find("teacherPlaces", "user_id", str(user, "id"))));
            } else {
                JsonObject shown = AccountApi.publicUser(user);
                for (String field : new String[] {"phone", "email", "coin", "rmb", "point"}) {
                    shown.remove(field);
                }
                items.add(shown);
            }
        }
        JsonObject answer = Server.ok();
        answer.add(teachers ? "teachers" : "users", items);
        answer.addProperty("time", System.currentTimeMillis() / 1000);
        return answer;
    }

    static void register(Server server) {
        Store store = server.store;
        server.on("/service/invite", request -> {
            if (request.userId == 0 || request.userId != request.intParam("userId", 0)) {
                return Server.error(12, "请先登录");
            }
            JsonObject invite = store.list("inviteConfig").get(0);
            JsonObject answer = Server.ok();
            String code = inviteCode(store, request.userId);
            answer.addProperty("code", code);
            answer.addProperty("description", str(invite, "description").replace("{reward}", str(invite, "reward")));
            answer.addProperty("shareDescription", str(invite, "shareDescription").replace("{code}", code));
            return answer;
        });
        server.on("/service/invite/redeem", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            JsonObject owner = store.find("inviteCodes", "code", String.valueOf(request.param("code")).trim().toUpperCase());
            if (owner == null) {
                return Server.error(5, "邀请码不存在");
            }
            if (owner.get("userId").getAsInt() == request.userId) {
                return Server.error(5, "不能使用自己的邀请码");
            }
            if (store.find("inviteRedeems", "userId", request.userId) != null) {
                return Server.error(5, "您已经兑换过邀请码");
            }
            int reward = store.list("inviteConfig").get(0).get("reward").getAsInt();
            for (int userId : new int[] {request.userId, owner.get("userId").getAsInt()}) {
                JsonObject user = store.find("users", "id", userId);
                user.addProperty("coin", (user.has("coin") ? user.get("coin").getAsInt() : 0) + reward);
            }
            JsonObject redeem = new JsonObject();
            redeem.addProperty("userId", request.userId);
            redeem.addProperty("inviterId", owner.get("userId").getAsInt());
            redeem.addProperty("create_time", now());
            store.add("inviteRedeems", redeem);
            return Server.ok();
        });
        server.on("/service/dating/teachers", request -> datingTeachers(store, request));
        server.on("/service/explore/users", request -> exploreUsers(store, request, false));
        server.on("/service/explore/teachers", request -> exploreUsers(store, request, true));
        server.on("/service/explore", request -> explore(store, request));
        server.on("/service/topic/talks", request -> talks(store, request));
        server.on("/service/talk", request -> {
            JsonObject talk = store.find("talks", "id", request.param("id"));
            if (talk == null) {
                return Server.error(5, "动态不存在");
            }
            talk.addProperty("view_num", String.valueOf((str(talk, "view_num").isEmpty() ? 0 : Integer.parseInt(str(talk, "view_num"))) + 1));
            JsonObject answer = Server.ok();
            answer.add("talk", shownTalk(store, talk, request.userId));
            return answer;
        });
        // The page of a talk (its link), for whoever it is shared with.
        server.on("/www/talk", request -> {
            JsonObject talk = store.find("talks", "id", request.param("id"));
            if (talk == null) {
                return null;
            }
            String title = str(shownUser(store, str(talk, "user_id")), "nickname") + "的动态";
            return DynamicsApi.sharePage(title, str(talk, "content"), "<h1>" + ScheduleApi.escape(title) + "</h1><p>" + ScheduleApi.escape(str(talk, "content")) + "</p>");
        });
        server.on("/service/talk/comments", request -> comments(store, request));
        server.on("/service/talk/comment", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            String talkId = request.param("talkId");
            String content = request.param("content");
            if (talkId == null || store.find("talks", "id", talkId) == null) {
                return Server.error(5, "动态不存在");
            }
            if (content == null || content.trim().isEmpty()) {
                return Server.error(5, "评论内容不能为空");
            }
            JsonObject comment = new JsonObject();
            comment.addProperty("talk_id", talkId);
            comment.addProperty("user_id", String.valueOf(request.userId));
            comment.addProperty("parent_id", request.param("parentId") == null ? "0" : request.param("parentId"));
            comment.addProperty("content", content);
            comment.addProperty("create_time", now());
            store.add("talkComments", comment);
            JsonObject answer = Server.ok();
            answer.add("comment", shownComment(store, comment));
            return answer;
        });
        server.on("/service/talk/like", request -> like(store, request, true));
        server.on("/service/talk/unlike", request -> like(store, request, false));
        server.on("/service/talk/likeusers", request -> {
            List<JsonObject> likes = likesOf(store, String.valueOf(request.intParam("id", 0)));
            Collections.reverse(likes);
            List<Integer> ids = new ArrayList<>();
            for (JsonElement like : Store.page(likes, request.intParam("page", 1), request.intParam("size", 20))) {
                ids.add(like.getAsJsonObject().get("userId").getAsInt());
            }
            JsonObject answer = Server.ok();
            // the users as the user lists draw them (price, tags, a teacher's rating)
            answer.add("likeUsers", MessagingApi.users(store, ids, request.userId));
            answer.addProperty("time", System.currentTimeMillis() / 1000);
            return answer;
        });
        server.on("/service/topic/commend", request -> {
            JsonArray topics = new JsonArray();
            List<JsonObject> commended = store.where("topics", t -> "1".equals(str(t, "commend")));
            for (JsonElement topic : Store.page(commended, request.intParam("page", 1), request.intParam("size", 20))) {
                topics.add(shownTopic(store, topic.getAsJsonObject()));
            }
            JsonObject answer = Server.ok();
            answer.addProperty("title", "推荐话题");
            answer.add("topics", topics);
            answer.addProperty("time", System.currentTimeMillis() / 1000);
            return answer;
        });
        server.on("/service/topic/select", request -> {
            String keyword = request.param("kw") == null ? "" : request.param("kw").trim();
            JsonArray groups = new JsonArray();
            if (!keyword.isEmpty()) {
                JsonArray found = new JsonArray();
                store.where("topics", t -> str(t, "name").contains(keyword)).forEach(t -> found.add(shownTopic(store, t)));
                groups.add(group("搜索结果", found));
            }
            JsonArray commended = new JsonArray();
            store.where("topics", t -> "1".equals(str(t, "commend"))).forEach(t -> commended.add(shownTopic(store, t)));
            groups.add(group("推荐话题", commended));
            JsonObject answer = Server.ok();
            answer.add("topics", groups);
            answer.addProperty("kw_exist", store.find("topics", "name", keyword) != null ? 1 : 0);
            return answer;
        });
        server.on("/service/topic/talk", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            String content = request.param("content");
            JsonArray imgs = request.body.has("imgs") && request.body.get("imgs").isJsonArray() ? request.body.getAsJsonArray("imgs") : new JsonArray();
            if ((content == null || content.trim().isEmpty()) && imgs.size() == 0) {
                return Server.error(5, "请输入内容");
            }
            String topicName = request.param("topicName");
            JsonObject topic = store.find("topics", "id", request.intParam("topicId", 0));
            if (topic == null && topicName != null && !topicName.trim().isEmpty()) {
                topic = store.find("topics", "name", topicName.trim());
                if (topic == null) {
                    topic = new JsonObject();
                    topic.addProperty("name", topicName.trim());
                    topic.addProperty("icon", "");
                    topic.addProperty("description", "");
                    topic.addProperty("commend", 0);
                    topic.addProperty("user_id", request.userId);
                    store.add("topics", topic);
                }
            }
            JsonObject talk = new JsonObject();
            talk.addProperty("topic_id", topic == null ? "0" : str(topic, "id"));
            talk.addProperty("user_id", String.valueOf(request.userId));
            talk.addProperty("content", content == null ? "" : content);
            StringBuilder joined = new StringBuilder();
            for (JsonElement img : imgs) {
                joined.append(joined.length() > 0 ? "," : "").append(img.getAsString());
            }
            talk.addProperty("imgs", joined.toString());
            for (String field : new String[] {"location", "lat", "lon"}) {
                if (request.param(field) != null) {
                    talk.addProperty(field, request.param(field));
                }
            }
            if (request.body.has("event")) {
                talk.add("event_data", request.body.get("event"));
            }
            talk.addProperty("view_num", "0");
            talk.addProperty("create_time", now());
            store.add("talks", talk);
            JsonObject shown = shownTalk(store, talk, request.userId);
            // a talk is also a dynamic: the feeds (and its topic's page) list it
            JsonObject dynamic = new JsonObject();
            dynamic.addProperty("origin", "talk");
            dynamic.addProperty("user_id", request.userId);
            if (topic != null) {
                dynamic.addProperty("topic_id", topic.get("id").getAsInt());
            }
            JsonObject data = new JsonObject();
            for (String field : new String[] {"id", "user_id", "content", "imgs", "view_num", "like_num", "comment_num", "create_time"}) {
                data.addProperty(field, str(shown, field));
            }
            data.addProperty("visitor_like", "0");
            dynamic.add("data", data);
            store.add("dynamics", dynamic);
            JsonObject answer = Server.ok();
            answer.add("talk", shown);
            return answer;
        });
    }

    private static JsonObject group(String title, JsonArray datas) {
        JsonObject header = new JsonObject();
        header.addProperty("title", title);
        JsonObject group = new JsonObject();
        group.add("header", header);
        group.add("datas", datas);
        return group;
    }
}
