/*
 * Part of the server stand-in (see Server): the requests of one area -- profiles. A user's page
 * (the profile with its counts and teacher details, the user's dynamics filtered by kind, pinning
 * one's own dynamics), following and blacklisting with the fans, followed and black lists (the
 * follows are the ones MessagingApi reads for friends and contacts), and the users who liked a work.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class ProfileApi {
    /** The kinds of dynamics the tags of a personal page pick (an empty tag picks them all). */
    static String originOf(String tag) {
        switch (tag == null ? "" : tag) {
            case "作品":
                return "music";
            case "课程":
                return "album";
            case "求教":
                return "question";
            case "活动":
                return "common";
            default:
                return null;
        }
    }

    static String text(JsonObject item, String field) {
        return item != null && item.has(field) && !item.get(field).isJsonNull() ? item.get(field).getAsString() : "";
    }

    /** A teacher as the personal page reads it: tags, place, question settings and rating, and the price range of the courses. */
    static JsonObject teacher(Store store, JsonObject user) {
        JsonObject teacher = QaApi.teacherView(store, user);
        if (user.has("teacher")) {
            user.getAsJsonObject("teacher").entrySet().forEach(e -> teacher.add(e.getKey(), e.getValue()));
        }
        JsonObject place = store.find("teacherPlaces", "user_id", text(user, "id"));
        teacher.addProperty("address", text(place, "address"));
        double min = 0;
        double max = 0;
        for (JsonObject course : store.where("courses", c -> text(c, "user_id").equals(text(user, "id")))) {
            double price = Double.parseDouble(text(course, "price"));
            min = min == 0 ? price : Math.min(min, price);
            max = Math.max(max, price);
        }
        teacher.addProperty("price_min", min == 0 ? text(place, "price_min").isEmpty() ? "0" : text(place, "price_min") : price(min));
        teacher.addProperty("price_max", max == 0 ? text(place, "price_max").isEmpty() ? "0" : text(place, "price_max") : price(max));
        return teacher;
    }

    static String price(double value) {
        return value == Math.floor(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    /** A user's profile: the public fields, the follow counts and, for a teacher, the teacher details. */
    static JsonObject profile(Store store, JsonObject user) {
        JsonObject profile = AccountApi.publicUser(user);
        int id = user.get("id").getAsInt();
        profile.addProperty("album", text(user, "album"));
        profile.addProperty("follow_num", String.valueOf(MessagingApi.related(store, id, true).size()));
        profile.addProperty("follower_num", String.valueOf(MessagingApi.related(store, id, false).size()));
        if ("1".equals(text(user, "is_teacher"))) {
            profile.add("teacher", teacher(store, user));
        } else {
            profile.remove("teacher");
        }
        return profile;
    }

    /** The signed-in user's answer to a follow or blacklist change: the friendship now, or an error. */
    static JsonObject change(Store store, Server.Request request, String kind, boolean add) {
        int userId = request.intParam("userId", 0);
        int toUserId = request.intParam("toUserId", 0);
        if (request.userId == 0 || request.userId != userId) {
            return Server.error(12, "请先登录");
        }
        if (store.find("users", "id", toUserId) == null) {
            return Server.error(5, "用户不存在");
        }
        if (userId == toUserId) {
            return Server.error(5, kind.equals("follows") ? "不能关注自己" : "不能拉黑自己");
        }
        synchronized (store) {
            boolean present = !store.where(kind, f -> MessagingApi.side(f, false) == userId && MessagingApi.side(f, true) == toUserId).isEmpty();
            if (add && kind.equals("follows") && MessagingApi.blacks(store, toUserId, userId)) {
                return Server.error(5, "对方已将你拉黑，无法关注");
            }
            if (add && !present) {
                JsonObject item = new JsonObject();
                item.addProperty("userId", userId);
                item.addProperty("toUserId", toUserId);
                store.add(kind, item);
            } else if (!add) {
                store.remove(kind, f -> MessagingApi.side(f, false) == userId && MessagingApi.side(f, true) == toUserId);
            }
        }
        JsonObject answer = Server.ok();
        answer.add("friendship", MessagingApi.friendship(store, userId, toUserId));
        return answer;
    }

    /** One page of a list of users (teachers with their details) under the given key, with the time of the answer. */
    static JsonObject users(Store store, Server.Request request, String key, List<Integer> ids) {
        List<JsonObject> users = MessagingApi.asList(MessagingApi.users(store, ids, request.userId));
        JsonObject answer = Server.ok();
        answer.add(key, Store.page(users, request.intParam("page", 1), request.intParam("size", 20)));
        answer.addProperty("time", System.currentTimeMillis() / 1000);
        return answer;
    }

    static JsonObject pin(Store store, Server.Request request, boolean top) {
        JsonObject dynamic = store.find("dynamics", "id", request.param("id"));
        if (request.userId == 0) {
            return Server.error(12, "请先登录");
        }
        if (dynamic == null) {
            return Server.error(5, "动态不存在");
        }
        if (dynamic.get("user_id").getAsInt() != request.userId) {
            return Server.error(5, "只能置顶自己的动态");
        }
        dynamic.addProperty("top_user", top ? "1" : "0");
        return Server.ok();
    }

    static void register(Server server) {
        Store store = server.store;

        server.on("/service/user/profile", request -> {
            JsonObject user = store.find("users", "id", request.param("userId"));
            if (user == null) {
                return Server.error(5, "用户不存在");
            }
            JsonObject answer = Server.ok();
            answer.add("user", profile(store, user));
            return answer;
        });

        // The user's own dynamics, pinned first, then the newest; a tag picks one kind.
        server.on("/service/personal/topic", request -> {
            int id = request.intParam("id", 0);
            String origin = originOf(request.param("tag"));
            Comparator<JsonObject> order = Comparator.comparing((JsonObject d) -> !"1".equals(text(d, "top_user")))
                    .thenComparing(DynamicsApi.newestFirst());
            JsonObject answer = DynamicsApi.feed(store, request, "/service/personal/topic",
                    d -> d.get("user_id").getAsInt() == id && (origin == null || origin.equals(text(d, "origin"))), order);
            for (JsonElement item : answer.getAsJsonArray("datas")) {
                JsonObject dynamic = item.getAsJsonObject();
                dynamic.addProperty("id", text(dynamic, "id"));
                dynamic.addProperty("top_user", "1".equals(text(dynamic, "top_user")) ? "1" : "0");
            }
            return answer;
        });
        server.on("/service/topic/top", request -> pin(store, request, true));
        server.on("/service/topic/untop", request -> pin(store, request, false));

        server.on("/service/friendship/follow", request -> change(store, request, "follows", true));
        server.on("/service/friendship/unfollow", request -> change(store, request, "follows", false));
        server.on("/service/friendship/black", request -> change(store, request, "blacks", true));
        server.on("/service/friendship/unblack", request -> change(store, request, "blacks", false));

        server.on("/service/friendship/followed", request ->
                users(store, request, "followed", MessagingApi.related(store, request.intParam("userId", 0), true)));
        server.on("/service/friendship/fans", request ->
                users(store, request, "fans", MessagingApi.related(store, request.intParam("userId", 0), false)));
        // The black list is the signed-in user's own.
        server.on("/service/friendship/blacklist", request -> {
            int userId = request.intParam("userId", 0);
            if (request.userId == 0 || request.userId != userId) {
                return Server.error(12, "请先登录");
            }
            List<Integer> ids = new ArrayList<>();
            store.where("blacks", b -> MessagingApi.side(b, false) == userId).forEach(b -> ids.add(MessagingApi.side(b, true)));
            return users(store, request, "blacklist", ids);
        });

        // The users who liked a work, the latest first.
        server.on("/service/music/likeusers", request -> {
            int musicId = request.intParam("id", 0);
            List<Integer> ids = new ArrayList<>();
            store.where("musicLikes", l -> l.get("music_id").getAsInt() == musicId).forEach(l -> ids.add(l.get("user_id").getAsInt()));
            Collections.reverse(ids);
            return users(store, request, "likeUsers", ids);
        });
    }
}
