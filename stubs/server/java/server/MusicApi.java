/*
 * Part of the server stand-in (see Server): music works and albums -- the newest, followed and
 * personal work lists, a work's detail (album/vx struct v1, or v3 for a lesson album; /music for
 * the older detail screen), its attachments (uploaded files, or a seeded tone made into a WAV),
 * likes, comments listed and posted, rewards paid in coins (the sender's coins are checked and
 * lowered, the work's owner receives them), gifts, reward rankings and records, a user's
 * published albums, album groups, recommended albums and the learning progress. The albums are
 * the lessons' albums (LessonApi's seeds); groups list them by id.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class MusicApi {
    /** The root the app's base URLs hang on; stored media paths ("/gateway/...") are answered under it. */
    private static String root() {
        String server = System.getProperty("app.server", "http://127.0.0.1:8089");
        return server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
    }

    static String now() {
        return DynamicsApi.time(System.currentTimeMillis() / 1000);
    }

    static int intOf(JsonObject item, String field) {
        return item.has(field) && !item.get(field).isJsonNull() && !item.get(field).getAsString().isEmpty()
                ? (int) Double.parseDouble(item.get(field).getAsString()) : 0;
    }

    /** A user as works and comments carry it. */
    static JsonObject author(Store store, int userId) {
        JsonObject user = store.find("users", "id", userId);
        JsonObject copy = new JsonObject();
        if (user == null) {
            return copy;
        }
        for (String field : new String[] {"id", "nickname", "gender", "portrait", "is_teacher", "teacher", "birthday"}) {
            if (user.has(field)) {
                copy.add(field, user.get(field));
            }
        }
        return copy;
    }

    /** A work as the app reads it (MusicBean): its owner, counts and what the visitor has done with it. */
    static JsonObject work(Store store, JsonObject music, int visitor) {
        JsonObject copy = music.deepCopy();
        int id = intOf(music, "id");
        for (String media : new String[] {"a_normal", "v_normal", "v_m3u8"}) {
            if (copy.has(media) && copy.get(media).getAsString().startsWith("/")) {
                copy.addProperty(media, root() + copy.get(media).getAsString());
            }
        }
        JsonObject user = author(store, intOf(music, "user_id"));
        int rewardCoin = 0;
        for (JsonObject reward : store.where("rewards", r -> intOf(r, "to_user_id") == intOf(music, "user_id"))) {
            rewardCoin += intOf(reward, "coin");
        }
        user.addProperty("reward_coin", String.valueOf(rewardCoin));
        copy.add("user", user);
        copy.addProperty("comment_num", store.where("musicComments", c -> intOf(c, "music_id") == id).size());
        List<JsonObject> likes = store.where("musicLikes", l -> intOf(l, "music_id") == id);
        copy.addProperty("like_num", likes.size());
        JsonArray likeUsers = new JsonArray();
        boolean liked = false;
        for (JsonObject like : likes) {
            likeUsers.add(AccountApi.publicUser(store.find("users", "id", intOf(like, "user_id"))));
            liked |= intOf(like, "user_id") == visitor;
        }
        copy.add("likeUsers", likeUsers);
        copy.addProperty("visitor_like", liked ? "1" : "0");
        copy.addProperty("visitor", visitor);
        return copy;
    }

    static JsonArray works(Store store, Iterable<? extends JsonElement> musics, int visitor) {
        JsonArray array = new JsonArray();
        for (JsonElement music : musics) {
            array.add(work(store, music.getAsJsonObject(), visitor));
        }
        return array;
    }

    /** Works, newest first. */
    static List<JsonObject> newest(Store store, java.util.function.Predicate<JsonObject> test) {
        List<JsonObject> musics = store.where("musics", test);
        musics.sort(Comparator.comparing((JsonObject m) -> m.get("create_time").getAsString()).reversed());
        return musics;
    }

    static JsonObject comment(Store store, JsonObject stored) {
        JsonObject comment = stored.deepCopy();
        comment.add("user", author(store, intOf(stored, "user_id")));
        int parentId = intOf(stored, "parent_id");
        JsonObject parent = parentId > 0 ? store.find("musicComments", "id", parentId) : null;
        if (parent != null) {
            JsonObject parentInfo = new JsonObject();
            parentInfo.add("nickname", author(store, intOf(parent, "user_id")).get("nickname"));
            parentInfo.add("content", parent.get("content"));
            comment.add("parent", parentInfo);
        }
        return comment;
    }

    static boolean isTeacher(Store store, int userId) {
        JsonObject user = store.find("users", "id", userId);
        return user != null && "1".equals(user.has("is_teacher") ? user.get("is_teacher").getAsString() : "");
    }

    /** An album (AlbumBean, the lessons' albums) with its owner and its number of works. */
    static JsonObject album(Store store, JsonObject stored, int visitor) {
        JsonObject album = stored.deepCopy();
        JsonObject user = AccountApi.publicUser(store.find("users", "id", intOf(stored, "user_id")));
        user.addProperty("id", String.valueOf(intOf(stored, "user_id")));
        album.add("user", user);
        int works = stored.has("slices") ? stored.getAsJsonArray("slices").size() : 0;
        album.addProperty("music_total", works);
        album.addProperty("album_num", String.valueOf(works));
        album.addProperty("visitor", String.valueOf(visitor));
        return album;
    }

    /** Albums, the latest published first. */
    static List<JsonObject> albums(Store store, java.util.function.Predicate<JsonObject> test) {
        List<JsonObject> albums = store.where("albums", test);
        albums.sort(Comparator.comparing((JsonObject a) -> a.has("publish_time") ? a.get("publish_time").getAsLong() : 0).reversed());
        return albums;
    }

    /** The visitor's last progress in any album, as the album screens read it (ProgressBean). */
    static JsonObject progress(Store store, int visitor) {
        JsonObject last = null;
        for (JsonObject report : store.where("albumProgress", p -> intOf(p, "userId") == visitor && intOf(p, "musicId") > 0)) {
            if (last == null || intOf(report, "actionTime") >= intOf(last, "actionTime")) {
                last = report;
            }
        }
        if (last == null) {
            return null;
        }
        int musicId = intOf(last, "musicId");
        JsonObject music = store.find("musics", "id", musicId);
        JsonObject album = store.find("albums", "id", intOf(last, "albumId"));
        if (music == null && album != null && album.has("slices")) {
            for (JsonElement slice : album.getAsJsonArray("slices")) {
                if (intOf(slice.getAsJsonObject(), "music_id") == musicId) {
                    music = new JsonObject();
                    music.addProperty("id", musicId);
                    music.add("title", slice.getAsJsonObject().get("title"));
                }
            }
        }
        if (music == null) {
            return null;
        }
        JsonObject progress = new JsonObject();
        progress.addProperty("music_id", String.valueOf(musicId));
        progress.addProperty("album_id", String.valueOf(intOf(last, "albumId")));
        progress.add("music", music.has("user_id") ? work(store, music, visitor) : music);
        return progress;
    }

    /** Rewards as the record screens read them: sender, receiver and the rewarded work. */
    static JsonObject reward(Store store, JsonObject stored) {
        JsonObject reward = new JsonObject();
        for (String field : new String[] {"id", "user_id", "to_user_id", "music_id", "coin", "create_time"}) {
            reward.addProperty(field, stored.has(field) ? stored.get(field).getAsString() : "");
        }
        reward.add("user", AccountApi.publicUser(store.find("users", "id", intOf(stored, "user_id"))));
        reward.add("to_user", AccountApi.publicUser(store.find("users", "id", intOf(stored, "to_user_id"))));
        JsonObject music = store.find("musics", "id", intOf(stored, "music_id"));
        if (music != null) {
            JsonObject info = new JsonObject();
            info.addProperty("id", music.get("id").getAsString());
            info.add("title", music.get("title"));
            reward.add("music", info);
        }
        return reward;
    }

    static JsonObject paged(JsonObject answer, String field, JsonArray page) {
        answer.add(field, page);
        answer.addProperty("time", System.currentTimeMillis() / 1000);
        return answer;
    }

    static void register(Server server) {
        Store store = server.store;

        server.on("/service/music/newest", request -> {
            int visitor = request.intParam("visitor", 0);
            List<JsonObject> musics = newest(store, m -> true);
            JsonObject answer = paged(Server.ok(), "musics",
                    works(store, page(musics, request), visitor));
            if (request.intParam("page", 1) == 1) {
                List<JsonObject> hot = new ArrayList<>(musics);
                hot.sort(Comparator.comparing((JsonObject m) -> intOf(m, "play_num")).reversed());
                answer.add("commend", works(store, hot.subList(0, Math.min(3, hot.size())), visitor));
            }
            return answer;
        });

        server.on("/service/music/followed", request -> {
            int userId = request.intParam("userId", 0);
            if (userId == 0 || userId != request.userId) {
                return Server.error(12, "请先登录");
            }
            List<Integer> followed = new ArrayList<>();
            for (JsonObject follow : store.list("follows")) {
                if (intOf(follow, follow.has("userId") ? "userId" : "user_id") == userId) {
                    followed.add(intOf(follow, follow.has("toUserId") ? "toUserId" : "to_user_id"));
                }
            }
            List<JsonObject> musics = newest(store, m -> followed.contains(intOf(m, "user_id")));
            JsonObject answer = paged(Server.ok(), "musics", works(store, page(musics, request), userId));
            List<JsonObject> others = newest(store, m -> intOf(m, "user_id") != userId && !followed.contains(intOf(m, "user_id")));
            if (request.intParam("page", 1) == 1) {
                answer.add("commend", works(store, others.subList(0, Math.min(3, others.size())), userId));
            }
            if (musics.isEmpty()) {
                answer.add("commendFollow", works(store, others, userId));
            }
            return answer;
        });

        server.on("/service/personal/musics", request -> {
            int userId = request.intParam("id", 0);
            List<JsonObject> musics = newest(store, m -> intOf(m, "user_id") == userId);
            return paged(Server.ok(), "musics", works(store, page(musics, request), request.intParam("visitor", 0)));
        });

        server.on("/service/album/vx", request -> {
            JsonObject music = store.find("musics", "id", request.intParam("musicId", 0));
            JsonObject album = store.find("albums", "id", request.intParam("id", 0));
            JsonObject answer = Server.ok();
            if (album != null) {
                answer.addProperty("struct", "v3");
                answer.add("album", ScheduleApi.lessonV3(store, album(store, album, request.userId), request.userId, request.intParam("musicId", 0)));
                if (album.has("activity") && album.get("activity").isJsonObject()) {
                    JsonObject activity = album.getAsJsonObject("activity").deepCopy();
                    activity.addProperty("link", ShopApi.link(activity.get("link").getAsString()));
                    answer.add("activity", activity);
                }
                return answer;
            }
            if (music == null) {
                return Server.error(5, "作品不存在或已被删除");
            }
            answer.addProperty("struct", "v1");
            answer.add("music", work(store, music, request.userId));
            JsonArray coins = new JsonArray();
            store.list("rewardCoins").forEach(coins::add);
            answer.add("rewardCoinList", coins);
            return answer;
        });

        server.on("/service/music", request -> {
            JsonObject music = store.find("musics", "id", request.intParam("id", 0));
            if (music == null) {
                return Server.error(5, "作品不存在或已被删除");
            }
            int musicId = intOf(music, "id");
            JsonObject answer = Server.ok();
            answer.add("music", work(store, music, request.userId));
            JsonArray rewards = new JsonArray();
            int visitorCoin = 0;
            for (JsonObject reward : store.where("rewards", r -> intOf(r, "music_id") == musicId)) {
                rewards.add(reward(store, reward));
                visitorCoin += intOf(reward, "user_id") == request.userId ? intOf(reward, "coin") : 0;
            }
            answer.add("reward", rewards);
            JsonArray coins = new JsonArray();
            store.list("rewardCoins").forEach(coins::add);
            answer.add("rewardCoinList", coins);
            if (request.userId > 0) {
                JsonObject userReward = new JsonObject();
                userReward.addProperty("user_id", String.valueOf(request.userId));
                userReward.addProperty("to_user_id", String.valueOf(intOf(music, "user_id")));
                userReward.addProperty("music_id", String.valueOf(musicId));
                userReward.addProperty("coin", String.valueOf(visitorCoin));
                answer.add("userReward", userReward);
            }
            return answer;
        });

        server.on("/service/tone/all", request -> {
            JsonObject answer = Server.ok();
            answer.add("tones", Store.page(store.list("tones"), Math.max(1, request.intParam("page", 1)), request.intParam("size", 50)));
            return answer;
        });

        server.on("/service/analysis/music", request -> {
            JsonObject report = request.body.deepCopy();
            report.addProperty("time", System.currentTimeMillis() / 1000);
            store.add("musicAnalysis", report);
            JsonObject music = store.find("musics", "id", request.param("musicId"));
            if (music != null && "click".equals(request.param("type"))) {
                music.addProperty("play_num", intOf(music, "play_num") + 1);
            }
            return Server.ok();
        });

        server.on("/service/music/like", request -> {
            JsonObject music = store.find("musics", "id", request.param("musicId"));
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            if (music == null) {
                return Server.error(5, "作品不存在或已被删除");
            }
            int musicId = intOf(music, "id");
            if (store.where("musicLikes", l -> intOf(l, "music_id") == musicId && intOf(l, "user_id") == request.userId).isEmpty()) {
                JsonObject like = new JsonObject();
                like.addProperty("music_id", musicId);
                like.addProperty("user_id", request.userId);
                store.add("musicLikes", like);
            }
            JsonObject answer = Server.ok();
            answer.addProperty("likeNum", String.valueOf(store.where("musicLikes", l -> intOf(l, "music_id") == musicId).size()));
            return answer;
        });

        server.on("/service/music/comments", request -> {
            int musicId = request.intParam("id", 0);
            List<JsonObject> all = store.where("musicComments", c -> intOf(c, "music_id") == musicId);
            all.sort(Comparator.comparing((JsonObject c) -> intOf(c, "id")).reversed());
            JsonObject answer = Server.ok();
            JsonArray comments = new JsonArray();
            for (JsonElement c : page(all, request)) {
                comments.add(comment(store, c.getAsJsonObject()));
            }
            if (comments.size() > 0) {
                answer.add("comments", comments);
            }
            if (request.intParam("page", 1) == 1) {
                JsonArray teachers = new JsonArray();
                for (JsonObject c : all) {
                    if (isTeacher(store, intOf(c, "user_id"))) {
                        teachers.add(comment(store, c));
                    }
                }
                if (teachers.size() > 0) {
                    answer.add("teacherComments", teachers);
                }
            }
            answer.addProperty("time", System.currentTimeMillis() / 1000);
            return answer;
        });

        server.on("/service/music/comment", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            JsonObject music = store.find("musics", "id", request.param("musicId"));
            String content = request.param("content");
            if (music == null) {
                return Server.error(5, "作品不存在或已被删除");
            }
            if (content == null || content.trim().isEmpty()) {
                return Server.error(5, "评论内容不能为空");
            }
            JsonObject stored = new JsonObject();
            stored.addProperty("music_id", intOf(music, "id"));
            stored.addProperty("user_id", request.userId);
            stored.addProperty("parent_id", String.valueOf(request.intParam("parentId", 0)));
            stored.addProperty("content", content);
            stored.addProperty("create_time", now());
            store.add("musicComments", stored);
            JsonObject answer = Server.ok();
            answer.add("comment", comment(store, stored));
            return answer;
        });

        server.on("/service/reward/gifts", request -> {
            JsonObject answer = Server.ok();
            JsonArray gifts = new JsonArray();
            store.list("gifts").forEach(gifts::add);
            answer.add("gifts", gifts);
            return answer;
        });

        server.on("/service/music/reward", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            JsonObject music = store.find("musics", "id", request.param("musicId"));
            if (music == null) {
                return Server.error(5, "作品不存在或已被删除");
            }
            if (intOf(music, "user_id") == request.userId) {
                return Server.error(5, "不能打赏自己的作品");
            }
            int giftId = request.intParam("giftId", 0);
            JsonObject gift = giftId > 0 ? store.find("gifts", "id", giftId) : null;
            if (giftId > 0 && gift == null) {
                return Server.error(5, "礼物不存在");
            }
            int coin = gift != null ? intOf(gift, "coin") : request.intParam("coin", 0);
            if (coin <= 0) {
                return Server.error(5, "请输入正确的金额");
            }
            JsonObject sender = store.find("users", "id", request.userId);
            JsonObject owner = store.find("users", "id", intOf(music, "user_id"));
            synchronized (store) {
                if (intOf(sender, "coin") < coin) {
                    return Server.error(5, "约豆余额不足");
                }
                sender.addProperty("coin", intOf(sender, "coin") - coin);
                if (owner != null) {
                    owner.addProperty("coin", intOf(owner, "coin") + coin);
                }
            }
            JsonObject reward = new JsonObject();
            reward.addProperty("user_id", request.userId);
            reward.addProperty("to_user_id", intOf(music, "user_id"));
            reward.addProperty("music_id", intOf(music, "id"));
            reward.addProperty("coin", coin);
            reward.addProperty("gift_id", giftId);
            reward.addProperty("create_time", now());
            store.add("rewards", reward);
            int musicId = intOf(music, "id");
            int rewardCoin = 0;
            for (JsonObject r : store.where("rewards", r -> intOf(r, "music_id") == musicId)) {
                rewardCoin += intOf(r, "coin");
            }
            JsonObject answer = Server.ok();
            answer.add("_property", AccountApi.property(sender));
            answer.addProperty("rewardCoin", String.valueOf(rewardCoin));
            return answer;
        });

        server.on("/service/reward/top", request -> {
            int userId = request.intParam("userId", 0);
            Map<Integer, Integer> bySender = new LinkedHashMap<>();
            for (JsonObject reward : store.where("rewards", r -> intOf(r, "to_user_id") == userId)) {
                bySender.merge(intOf(reward, "user_id"), intOf(reward, "coin"), Integer::sum);
            }
            List<JsonObject> top = new ArrayList<>();
            for (Map.Entry<Integer, Integer> sender : bySender.entrySet()) {
                JsonObject row = new JsonObject();
                row.addProperty("user_id", String.valueOf(sender.getKey()));
                row.addProperty("to_user_id", String.valueOf(userId));
                row.addProperty("coin", String.valueOf(sender.getValue()));
                JsonObject user = AccountApi.publicUser(store.find("users", "id", sender.getKey()));
                user.addProperty("id", String.valueOf(sender.getKey()));
                row.add("user", user);
                top.add(row);
            }
            top.sort(Comparator.comparing((JsonObject row) -> intOf(row, "coin")).reversed());
            return paged(Server.ok(), "top", page(top, request));
        });

        for (String direction : new String[] {"receive", "send"}) {
            server.on("/service/reward/" + direction, request -> {
                int userId = request.intParam("userId", 0);
                if (userId == 0 || userId != request.userId) {
                    return Server.error(12, "请先登录");
                }
                String field = direction.equals("send") ? "user_id" : "to_user_id";
                List<JsonObject> rewards = new ArrayList<>();
                for (JsonObject reward : store.where("rewards", r -> intOf(r, field) == userId)) {
                    rewards.add(reward(store, reward));
                }
                rewards.sort(Comparator.comparing((JsonObject r) -> r.get("create_time").getAsString()).reversed());
                JsonArray page = page(rewards, request);
                JsonObject answer = Server.ok();
                answer.addProperty("time", System.currentTimeMillis() / 1000);
                if (page.size() > 0) {
                    answer.add(direction, page);
                }
                return answer;
            });
        }

        server.on("/service/personal/albums", request -> {
            int userId = request.intParam("id", 0);
            int visitor = request.intParam("visitor", 0);
            List<JsonObject> albums = albums(store, a -> intOf(a, "user_id") == userId);
            JsonArray page = new JsonArray();
            for (JsonElement album : page(albums, request)) {
                page.add(album(store, album.getAsJsonObject(), visitor));
            }
            return paged(Server.ok(), "albums", page);
        });

        // An album with its works (MusicAlbumActivity).
        server.on("/service/music/album", request -> {
            JsonObject album = store.find("albums", "id", request.intParam("albumId", 0));
            if (album == null) {
                return Server.error(5, "专辑不存在");
            }
            // the screen asks for page 0: the first
            JsonArray musics = Store.page(MessagingApi.asList(LessonApi.musicsOf(store, album)), Math.max(1, request.intParam("page", 1)), request.intParam("size", 20));
            JsonObject answer = paged(Server.ok(), "musics", works(store, musics, request.userId));
            answer.add("album", album(store, album, request.userId));
            return answer;
        });

        server.on("/service/album/group", request -> {
            int id = request.intParam("id", 0);
            JsonObject group = null;
            for (JsonObject candidate : store.list("albumGroups")) {
                if (intOf(candidate, "id") == id || candidate.getAsJsonArray("album_ids").contains(new com.google.gson.JsonPrimitive(id))) {
                    group = candidate;
                }
            }
            if (group == null) {
                return Server.error(5, "课程不存在");
            }
            JsonArray ids = group.getAsJsonArray("album_ids");
            JsonObject info = group.deepCopy();
            info.remove("album_ids");
            JsonArray albums = new JsonArray();
            int joined = 0;
            for (JsonObject member : albums(store, a -> ids.contains(new com.google.gson.JsonPrimitive(intOf(a, "id"))))) {
                albums.add(album(store, member, request.userId));
                joined += intOf(member, "join_num");
            }
            info.addProperty("id", String.valueOf(intOf(group, "id")));
            info.addProperty("album_num", String.valueOf(albums.size()));
            info.addProperty("join_num", String.valueOf(joined));
            info.add("albums", albums);
            JsonObject answer = Server.ok();
            answer.add("group", info);
            return answer;
        });

        server.on("/service/album/commend", request -> {
            List<JsonObject> albums = albums(store, a -> true);
            JsonArray page = new JsonArray();
            for (JsonElement album : page(albums, request)) {
                page.add(album(store, album.getAsJsonObject(), request.userId));
            }
            JsonObject answer = paged(Server.ok(), "albums", page);
            JsonObject progress = request.userId == 0 ? null : progress(store, request.userId);
            if (progress != null) {
                answer.add("progress", progress);
            }
            return answer;
        });

        server.on("/service/album/progress", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            JsonObject report = request.body.deepCopy();
            report.addProperty("userId", request.userId);
            store.add("albumProgress", report);
            return Server.ok();
        });
    }

    static JsonArray page(List<JsonObject> items, Server.Request request) {
        return Store.page(items, request.intParam("page", 1), request.intParam("size", 20));
    }

    /** A seeded audio attachment: a one-second 8-bit mono tone of the given pitch, as a WAV file. */
    static byte[] tone(int hz) {
        int rate = 8000;
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + rate).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + rate).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        wav.putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(rate);
        for (int i = 0; i < rate; i++) {
            wav.put((byte) (128 + Math.round(100 * Math.sin(2 * Math.PI * hz * i / rate))));
        }
        return wav.array();
    }
}
