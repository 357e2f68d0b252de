/*
 * Part of the server stand-in (see Server): the requests of one area -- lessons (the app's
 * "albums" of slices): the study tab's tags, filters and filtered list, a lesson's detail, its
 * orders (recorded unpaid: the pay services are stand-ins that never pay), dynamics and questions,
 * the bought lessons, making and publishing a lesson from one's works, the practice package and
 * the practice records; and teachers' own courses (listed, added, changed, found nearby).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

class LessonApi {
    static final String ROOT = System.getProperty("app.server", "http://127.0.0.1:8089").replaceAll("/+$", "");

    /** A lesson as the app reads it (AlbumBean): its teacher, its slices with their works' media, and whether the asking user bought it. */
    static JsonObject albumView(Store store, JsonObject album, int userId) {
        JsonObject view = album.deepCopy();
        JsonObject teacher = store.find("users", "id", album.get("user_id").getAsString());
        if (teacher != null) {
            view.add("user", AccountApi.publicUser(teacher));
        }
        boolean purchased = purchased(store, album, userId);
        if (view.has("slices") && view.getAsJsonArray("slices").size() > 0 && !view.has("training_app")) {
            // the lesson's practice page, as a package the app downloads and unpacks
            JsonObject training = new JsonObject();
            training.addProperty("res_url", ROOT + "/www/training?id=" + album.get("id").getAsString());
            training.addProperty("res_size", TrainingPackage.of(album).length);
            view.add("training_app", training);
        }
        view.addProperty("purchased", purchased ? "1" : "0");
        if (view.has("slices")) {
            view.addProperty("music_num", view.getAsJsonArray("slices").size());
            for (JsonElement slice : view.getAsJsonArray("slices")) {
                slice.getAsJsonObject().addProperty("purchased", purchased || price(album) <= 0 ? "1" : "0");
                JsonObject music = store.find("musics", "id", slice.getAsJsonObject().get("music_id").getAsString());
                for (String media : new String[] {"a_normal", "v_normal"}) {
                    if (music != null && music.has(media)) {
                        slice.getAsJsonObject().addProperty(media, ROOT + music.get(media).getAsString());
                    }
                }
            }
        }
        return view;
    }

    static float price(JsonObject album) {
        return album.has("price") ? Float.parseFloat(album.get("price").getAsString()) : 0;
    }

    /** Bought: a paid order of the user for the lesson. */
    static boolean purchased(Store store, JsonObject album, int userId) {
        int albumId = album.get("id").getAsInt();
        return userId > 0 && !store.where("albumTrades", trade -> trade.get("user_id").getAsInt() == userId
                && trade.get("album_id").getAsInt() == albumId && "paid".equals(trade.get("status").getAsString())).isEmpty();
    }

    /** Whether a lesson has the tag and every chosen filter value ("key=v1,v2" in the query). */
    static boolean matches(JsonObject album, String tagId, List<String> filterKeys, Server.Request request) {
        if (tagId != null && !"1".equals(tagId)
                && !(album.has("tag_ids") && album.getAsJsonArray("tag_ids").contains(new com.google.gson.JsonPrimitive(tagId)))) {
            return false;
        }
        for (String key : filterKeys) {
            String chosen = request.param(key);
            if (chosen == null || chosen.isEmpty()) {
                continue;
            }
            List<String> values = Arrays.asList(chosen.split(","));
            String value = "charge".equals(key) ? (price(album) > 0 ? "paid" : "free")
                    : album.has(key) ? album.get(key).getAsString() : null;
            if (!values.contains(value)) {
                return false;
            }
        }
        return true;
    }

    /** The keys of every filter the list knows: the general ones and those of each tag. */
    static List<String> filterKeys(Store store) {
        List<String> keys = new ArrayList<>();
        List<JsonObject> groups = new ArrayList<>(store.list("lessonFilters"));
        for (JsonObject tag : store.list("lessonTags")) {
            if (tag.has("filters")) {
                tag.getAsJsonArray("filters").forEach(filter -> groups.add(filter.getAsJsonObject()));
            }
        }
        for (JsonObject group : groups) {
            keys.add(group.get("key").getAsString());
        }
        return keys;
    }

    static JsonArray array(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        return array;
    }

    static JsonObject album(Store store, Server.Request request) {
        return store.find("albums", "id", request.param("id"));
    }

    /** A question asked in a lesson as the app reads it (QuestionBean), with asker and teacher. */
    static JsonObject questionView(Store store, JsonObject question) {
        JsonObject view = question.deepCopy();
        for (String[] field : new String[][] {{"user", "user_id"}, {"to_user", "to_user_id"}}) {
            JsonObject user = store.find("users", "id", question.get(field[1]).getAsString());
            if (user != null) {
                view.add(field[0], AccountApi.publicUser(user));
            }
        }
        return view;
    }

    static List<JsonObject> ofAlbum(Store store, String kind, int albumId) {
        List<JsonObject> items = store.where(kind, item -> item.has("album_id") && !item.get("album_id").isJsonNull() && item.get("album_id").getAsInt() == albumId);
        items.sort(Comparator.comparing((JsonObject item) -> item.get("id").getAsInt()).reversed());
        return items;
    }

    /** What goes with a lesson's detail: its latest questions and dynamics. */
    static JsonObject commend(Store store, JsonObject album, int userId) {
        int albumId = album.get("id").getAsInt();
        JsonObject commend = new JsonObject();
        JsonArray questions = new JsonArray();
        Store.page(ofAlbum(store, "questions", albumId), 1, 3).forEach(q -> questions.add(questionView(store, q.getAsJsonObject())));
        commend.add("questions", questions);
        JsonArray actions = new JsonArray();
        Store.page(ofAlbum(store, "albumActions", albumId), 1, 3).forEach(a -> actions.add(DynamicsApi.shown(store, a.getAsJsonObject(), userId)));
        commend.add("actions", actions);
        return commend;
    }

    static String now() {
        return DynamicsApi.time(System.currentTimeMillis() / 1000);
    }

    /** A teacher's course as the app reads it, with the teacher. */
    static JsonObject courseView(Store store, JsonObject course) {
        JsonObject view = course.deepCopy();
        for (String field : new String[] {"id", "user_id", "price"}) {
            view.addProperty(field, course.get(field).getAsString());
        }
        JsonObject teacher = store.find("users", "id", course.get("user_id").getAsString());
        if (teacher != null) {
            JsonObject user = AccountApi.publicUser(teacher);
            user.addProperty("id", teacher.get("id").getAsString());
            view.add("user", user);
        }
        return view;
    }

    /** The teacher part of a user (PersonalInfoActivity.Teacher), with the teaching address. */
    static JsonObject teacherView(JsonObject user) {
        JsonObject teacher = user.has("teacher") ? user.getAsJsonObject("teacher").deepCopy() : new JsonObject();
        teacher.addProperty("user_id", user.get("id").getAsString());
        for (String field : new String[] {"nickname", "gender", "portrait", "phone"}) {
            if (user.has(field)) {
                teacher.addProperty(field, user.get(field).getAsString());
            }
        }
        return teacher;
    }

    /** The user's practice sessions (what PracticeWebActivity reports: a whole lesson, musicId 0), newest first. */
    static List<JsonObject> trainings(Store store, int userId) {
        List<JsonObject> sessions = store.where("albumProgress", report -> report.has("userId") && report.get("userId").getAsInt() == userId
                && report.has("musicId") && report.get("musicId").getAsInt() == 0 && report.has("duration") && report.get("duration").getAsInt() > 0);
        sessions.sort(Comparator.comparing((JsonObject report) -> report.get("actionTime").getAsLong()).reversed());
        return sessions;
    }

    /** Kilometres between two points (great circle). */
    static double distance(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** How far a course's teacher teaches from the given point (teachers without a place come last). */
    static double courseDistance(Store store, JsonObject course, double lon, double lat) {
        JsonObject teacher = store.find("users", "id", course.get("user_id").getAsString());
        JsonObject place = teacher != null && teacher.has("teacher") ? teacher.getAsJsonObject("teacher") : null;
        if (place == null || !place.has("longitude") || !place.has("latitude")) {
            return Double.MAX_VALUE;
        }
        return distance(lon, lat, place.get("longitude").getAsDouble(), place.get("latitude").getAsDouble());
    }

    static boolean inOtherAlbum(JsonObject music, int albumId) {
        return music.has("album_id") && !music.get("album_id").isJsonNull() && music.get("album_id").getAsInt() > 0
                && music.get("album_id").getAsInt() != albumId;
    }

    /**
     * Sets a lesson from what the publish screen sends: title, description, cover, price, difficulty
     * and its works in order (each becomes a slice; works no longer listed leave the lesson).
     */
    static String fill(Store store, JsonObject album, JsonObject input, int userId) {
        String title = input.has("title") ? input.get("title").getAsString().trim() : "";
        String price = input.has("price") ? input.get("price").getAsString().trim() : "";
        if (title.isEmpty() || !price.matches("\\d+(\\.\\d{1,2})?")) {
            return "请填写标题和正确的价格";
        }
        List<JsonObject> musics = new ArrayList<>();
        int albumId = album.has("id") ? album.get("id").getAsInt() : 0;
        for (JsonElement id : input.has("musics") ? input.getAsJsonArray("musics") : new JsonArray()) {
            JsonObject music = store.find("musics", "id", id.getAsString());
            if (music == null || music.get("user_id").getAsInt() != userId || inOtherAlbum(music, albumId)) {
                return "只能用自己的作品制作课程";
            }
            musics.add(music);
        }
        if (musics.isEmpty()) {
            return "请选择课程";
        }
        album.addProperty("title", title);
        album.addProperty("description", input.has("description") ? input.get("description").getAsString() : "");
        album.addProperty("price", price);
        album.addProperty("cover", input.has("cover") ? input.get("cover").getAsInt() : 0);
        String difficulty = input.has("difficultyTag") ? input.get("difficultyTag").getAsString() : "";
        album.addProperty("difficulty_tag", difficulty);
        JsonArray tags = store.list("albumConf").isEmpty() ? new JsonArray() : store.list("albumConf").get(0).getAsJsonArray("difficultyTags");
        album.addProperty("difficulty", tags.contains(new com.google.gson.JsonPrimitive(difficulty)) ? indexOf(tags, difficulty) + 1 : 0);
        if (albumId == 0) {
            store.add("albums", album);
            albumId = album.get("id").getAsInt();
        }
        final int id = albumId;
        store.where("musics", music -> music.has("album_id") && !music.get("album_id").isJsonNull() && music.get("album_id").getAsInt() == id)
                .forEach(music -> music.remove("album_id"));
        JsonArray slices = new JsonArray();
        for (JsonObject music : musics) {
            music.addProperty("album_id", albumId);
            JsonObject slice = new JsonObject();
            slice.addProperty("id", music.get("id").getAsInt());
            slice.addProperty("music_id", music.get("id").getAsInt());
            slice.addProperty("title", music.get("title").getAsString());
            slices.add(slice);
        }
        album.add("slices", slices);
        return null;
    }

    static int indexOf(JsonArray array, String value) {
        for (int i = 0; i < array.size(); i++) {
            if (array.get(i).getAsString().equals(value)) {
                return i;
            }
        }
        return -1;
    }

    static JsonArray musicsOf(Store store, JsonObject album) {
        JsonArray musics = new JsonArray();
        if (album.has("slices")) {
            for (JsonElement slice : album.getAsJsonArray("slices")) {
                JsonObject music = store.find("musics", "id", slice.getAsJsonObject().get("music_id").getAsString());
                if (music != null) {
                    musics.add(music);
                }
            }
        }
        return musics;
    }

    static void register(Server server) {
        Store store = server.store;
        server.on("/service/course/filterconf", request -> {
            JsonObject answer = Server.ok();
            answer.add("tags", array(store.list("lessonTags")));
            answer.add("filters", array(store.list("lessonFilters")));
            if (!store.list("lessonAds").isEmpty()) {
                answer.add("ads", store.list("lessonAds").get(0));
            }
            return answer;
        });
        server.on("/service/course/filter", request -> {
            List<String> keys = filterKeys(store);
            List<JsonObject> found = store.where("albums", album -> matches(album, request.param("tagId"), keys, request));
            found.sort(Comparator.comparing((JsonObject album) -> album.has("publish_time") ? album.get("publish_time").getAsLong() : 0).reversed());
            JsonArray datas = new JsonArray();
            for (JsonElement album : Store.page(found, request.intParam("page", 1), request.intParam("size", 20))) {
                JsonObject row = new JsonObject();
                row.addProperty("type", "album");
                row.add("data", albumView(store, album.getAsJsonObject(), request.userId));
                datas.add(row);
            }
            JsonObject answer = Server.ok();
            answer.add("datas", datas);
            answer.addProperty("time", request.intParam("time", 0) > 0 ? request.intParam("time", 0) : System.currentTimeMillis() / 1000);
            return answer;
        });

        server.on("/service/album/v2", request -> {
            JsonObject album = album(store, request);
            if (album == null) {
                return Server.error(5, "课程不存在或已下架");
            }
            JsonObject answer = Server.ok();
            answer.add("album", albumView(store, album, request.userId));
            answer.add("commend", commend(store, album, request.userId));
            return answer;
        });
        server.on("/service/album/actions", request -> {
            JsonObject album = album(store, request);
            if (album == null) {
                return Server.error(5, "课程不存在或已下架");
            }
            JsonArray datas = new JsonArray();
            Store.page(ofAlbum(store, "albumActions", album.get("id").getAsInt()), request.intParam("page", 1), request.intParam("size", 20))
                    .forEach(a -> datas.add(DynamicsApi.shown(store, a.getAsJsonObject(), request.userId)));
            JsonObject answer = Server.ok();
            answer.addProperty("title", album.get("title").getAsString() + "·动态");
            answer.add("datas", datas);
            answer.addProperty("time", System.currentTimeMillis() / 1000);
            return answer;
        });
        server.on("/service/album/questions", request -> {
            JsonObject album = album(store, request);
            if (album == null) {
                return Server.error(5, "课程不存在或已下架");
            }
            JsonArray questions = new JsonArray();
            Store.page(ofAlbum(store, "questions", album.get("id").getAsInt()), request.intParam("page", 1), request.intParam("size", 20))
                    .forEach(q -> questions.add(questionView(store, q.getAsJsonObject())));
            JsonObject answer = Server.ok();
            answer.add("questions", questions);
            answer.addProperty("time", System.currentTimeMillis() / 1000);
            return answer;
        });
        // An order to unlock a lesson: recorded unpaid (one open order per user and lesson), with the
        // pay channels to finish it. Only the pay services could mark it paid, and they are stand-ins.
        server.on("/service/album_trade/order", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            JsonObject album = store.find("albums", "id", request.param("albumId"));
            if (album == null) {
                return Server.error(5, "课程不存在或已下架");
            }
            if (purchased(store, album, request.userId)) {
                return Server.error(5, "您已购买过该课程");
            }
            if (price(album) <= 0) {
                return Server.error(5, "免费课程无需购买");
            }
            int albumId = album.get("id").getAsInt();
            List<JsonObject> open = store.where("albumTrades", trade -> trade.get("user_id").getAsInt() == request.userId
                    && trade.get("album_id").getAsInt() == albumId && "unpaid".equals(trade.get("status").getAsString()));
            JsonObject trade;
            if (open.isEmpty()) {
                trade = new JsonObject();
                trade.addProperty("user_id", request.userId);
                trade.addProperty("album_id", albumId);
                trade.addProperty("price", album.get("price").getAsString());
                trade.addProperty("status", "unpaid");
                trade.addProperty("time", System.currentTimeMillis() / 1000);
                store.add("albumTrades", trade);
            } else {
                trade = open.get(0);
            }
            JsonObject albumTrade = trade.deepCopy();
            albumTrade.addProperty("id", trade.get("id").getAsString());
            JsonObject answer = Server.ok();
            answer.add("albumTrade", albumTrade);
            answer.add("options", store.list("albumTradeOptions").get(0));
            return answer;
        });
        // A pay trade for an unpaid lesson order on a channel, handed to the pay SDK; the order stays unpaid.
        for (String channel : new String[] {"alipay", "wxpay"}) {
            server.on("/service/" + channel + "/albumtradepay", request -> {
                if (request.userId == 0) {
                    return Server.error(12, "请先登录");
                }
                JsonObject trade = store.find("albumTrades", "id", request.param("albumTradeId"));
                if (trade == null || trade.get("user_id").getAsInt() != request.userId) {
                    return Server.error(5, "订单不存在");
                }
                if (!"unpaid".equals(trade.get("status").getAsString())) {
                    return Server.error(5, "您已购买过该课程");
                }
                JsonObject pay = new JsonObject();
                pay.addProperty("album_trade_id", trade.get("id").getAsString());
                pay.addProperty("user_id", String.valueOf(request.userId));
                pay.addProperty("channel", channel);
                pay.addProperty("total_fee", trade.get("price").getAsString());
                pay.addProperty("status", "ORDER");
                pay.addProperty("create_time", now());
                store.add("payTrades", pay);
                // the order's id as WeChat hands it back to cancel: unlike a goods order's (ShopApi's pay cancel; Alipay's cancel sends a number)
                return ShopApi.handOff(pay, (channel.equals("wxpay") ? "album" : "") + trade.get("id").getAsString(),
                        store.find("albums", "id", trade.get("album_id").getAsString()).get("title").getAsString(), trade.get("price").getAsString(), channel);
            });
        }

        // The lessons the signed-in user bought (paid orders), newest first.
        server.on("/service/bhv/purchased", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            List<JsonObject> paid = store.where("albumTrades", trade -> trade.get("user_id").getAsInt() == request.userId
                    && "paid".equals(trade.get("status").getAsString()));
            paid.sort(Comparator.comparing((JsonObject trade) -> trade.get("time").getAsLong()).reversed());
            JsonArray records = new JsonArray();
            for (JsonElement item : Store.page(paid, request.intParam("page", 1), request.intParam("size", 20))) {
                JsonObject trade = item.getAsJsonObject();
                JsonObject album = store.find("albums", "id", trade.get("album_id").getAsString());
                if (album == null) {
                    continue;
                }
                JsonObject record = new JsonObject();
                record.addProperty("title", album.get("title").getAsString());
                record.addProperty("detail", album.has("description") ? album.get("description").getAsString() : "");
                record.addProperty("img_url", "");
                record.addProperty("link", "");
                record.addProperty("create_time", DynamicsApi.time(trade.get("time").getAsLong()));
                record.addProperty("price", Float.parseFloat(trade.get("price").getAsString()));
                records.add(record);
            }
            JsonObject answer = Server.ok();
            answer.add("records", records);
            answer.addProperty("time", System.currentTimeMillis() / 1000);
            return answer;
        });
        // A teacher's own courses (one-to-one and class lessons) and the teacher's details.
        server.on("/service/teacher/courses", request -> {
            JsonObject teacher = store.find("users", "id", request.param("userId"));
            if (teacher == null) {
                return Server.error(5, "用户不存在");
            }
            List<JsonObject> courses = store.where("courses", course -> course.get("user_id").getAsString().equals(teacher.get("id").getAsString()));
            courses.sort(Comparator.comparing((JsonObject course) -> course.get("id").getAsInt()).reversed());
            JsonArray shown = new JsonArray();
            Store.page(courses, request.intParam("page", 1), request.intParam("size", 20)).forEach(c -> shown.add(courseView(store, c.getAsJsonObject())));
            JsonObject answer = Server.ok();
            answer.add("courses", shown);
            answer.add("teacher", teacherView(teacher));
            answer.addProperty("time", System.currentTimeMillis() / 1000);
            return answer;
        });
        server.on("/service/course", request -> {
            JsonObject course = store.find("courses", "id", request.param("id"));
            if (course == null) {
                return Server.error(5, "课程不存在或已删除");
            }
            JsonObject answer = Server.ok();
            answer.add("course", courseView(store, course));
            return answer;
        });
        // Adds a course of the signed-in teacher, or changes one of theirs (when "id" is given).
        server.on("/service/course/save", request -> {
            JsonObject user = store.find("users", "id", request.userId);
            if (user == null) {
                return Server.error(12, "请先登录");
            }
            if (!"1".equals(user.get("is_teacher").getAsString())) {
                return Server.error(5, "只有老师可以添加课程");
            }
            JsonObject input = request.body.has("course") ? request.body.getAsJsonObject("course") : request.body;
            String title = input.has("title") ? input.get("title").getAsString() : "";
            String price = input.has("price") ? input.get("price").getAsString() : "";
            if (title.isEmpty() || !price.matches("\\d+")) {
                return Server.error(5, "请填写课程名称和正确的价格");
            }
            JsonObject course;
            if (input.has("id") && !input.get("id").getAsString().isEmpty()) {
                course = store.find("courses", "id", input.get("id").getAsString());
                if (course == null || course.get("user_id").getAsInt() != request.userId) {
                    return Server.error(5, "课程不存在或已删除");
                }
            } else {
                course = new JsonObject();
                course.addProperty("user_id", request.userId);
                course.addProperty("create_time", now());
                store.add("courses", course);
            }
            course.addProperty("title", title);
            course.addProperty("content", input.has("content") ? input.get("content").getAsString() : "");
            course.addProperty("price", price);
            JsonObject answer = Server.ok();
            answer.add("course", courseView(store, course));
            return answer;
        });
        server.on("/service/teacher/modifylocation", request -> {
            JsonObject user = store.find("users", "id", request.userId);
            if (user == null || !"1".equals(user.get("is_teacher").getAsString())) {
                return Server.error(12, "请先登录");
            }
            if (!user.has("teacher")) {
                user.add("teacher", new JsonObject());
            }
            for (String field : new String[] {"longitude", "latitude", "address"}) {
                if (request.param(field) != null) {
                    user.getAsJsonObject("teacher").addProperty(field, request.param(field));
                }
            }
            return Server.ok();
        });

        // What the signed-in user practised in all: the total time, and questions of the lessons practised.
        server.on("/service/training/summary", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            List<JsonObject> sessions = trainings(store, request.userId);
            JsonObject answer = Server.ok();
            if (!sessions.isEmpty()) {
                JsonObject total = new JsonObject();
                total.addProperty("duration", sessions.stream().mapToLong(report -> report.get("duration").getAsLong()).sum());
                total.addProperty("count", sessions.size());
                answer.add("total", total);
            }
            JsonObject commend = new JsonObject();
            JsonArray questions = new JsonArray();
            sessions.stream().map(report -> report.get("albumId").getAsInt()).distinct()
                    .flatMap(albumId -> ofAlbum(store, "questions", albumId).stream()).limit(3)
                    .forEach(question -> questions.add(questionView(store, question)));
            commend.add("questions", questions);
            answer.add("commend", commend);
            return answer;
        });
        server.on("/service/training/records", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            JsonArray records = new JsonArray();
            for (JsonElement item : Store.page(trainings(store, request.userId), request.intParam("page", 1), request.intParam("size", 20))) {
                JsonObject report = item.getAsJsonObject();
                JsonObject album = store.find("albums", "id", report.get("albumId").getAsString());
                JsonObject event = new JsonObject();
                event.addProperty("icon_url", "");
                event.addProperty("content", album == null ? "课程练习" : "练习《" + album.get("title").getAsString() + "》");
                event.addProperty("link", "");
                JsonObject record = new JsonObject();
                record.addProperty("create_time", DynamicsApi.time(report.get("actionTime").getAsLong()));
                record.addProperty("duration", report.get("duration").getAsInt());
                record.add("event", event);
                records.add(record);
            }
            JsonObject answer = Server.ok();
            answer.add("records", records);
            answer.addProperty("time", System.currentTimeMillis() / 1000);
            return answer;
        });

        // Teachers' courses near a point, nearest first, narrowed by a keyword in title or content.
        server.on("/service/explore/courses", request -> {
            String keyword = request.param("keyword");
            double lon = request.param("lon") == null ? 0 : Double.parseDouble(request.param("lon"));
            double lat = request.param("lat") == null ? 0 : Double.parseDouble(request.param("lat"));
            List<JsonObject> found = store.where("courses", course -> keyword == null || keyword.isEmpty()
                    || course.get("title").getAsString().contains(keyword) || course.get("content").getAsString().contains(keyword));
            found.sort(Comparator.comparing((JsonObject course) -> courseDistance(store, course, lon, lat))
                    .thenComparing(course -> -course.get("id").getAsInt()));
            JsonArray courses = new JsonArray();
            Store.page(found, request.intParam("page", 1), request.intParam("size", 20)).forEach(c -> courses.add(courseView(store, c.getAsJsonObject())));
            JsonObject answer = Server.ok();
            answer.add("courses", courses);
            answer.addProperty("time", System.currentTimeMillis() / 1000);
            return answer;
        });
        // Words to search lessons by: the lesson tags, and what the teachers teach.
        server.on("/service/dating/searchrecommend", request -> {
            JsonArray keywords = new JsonArray();
            JsonArray tagWords = new JsonArray();
            store.list("lessonTags").stream().filter(tag -> !"1".equals(tag.get("id").getAsString()))
                    .forEach(tag -> tagWords.add(tag.get("name").getAsString()));
            JsonArray teachWords = new JsonArray();
            store.where("users", user -> user.has("teacher") && user.getAsJsonObject("teacher").has("teach_tags")).stream()
                    .flatMap(user -> Arrays.stream(user.getAsJsonObject("teacher").get("teach_tags").getAsString().split(",")))
                    .distinct().forEach(teachWords::add);
            for (Object[] group : new Object[][] {{"热门课程", tagWords}, {"老师教授", teachWords}}) {
                JsonObject keyword = new JsonObject();
                keyword.addProperty("title", (String) group[0]);
                keyword.addProperty("type", "course");
                keyword.add("words", (JsonArray) group[1]);
                keywords.add(keyword);
            }
            JsonObject answer = Server.ok();
            answer.add("keywords", keywords);
            return answer;
        });

        // The signed-in user's works that can go into a lesson (in none, or in the one being edited).
        server.on("/service/album/editmusics", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            int albumId = request.intParam("albumId", 0);
            List<JsonObject> musics = store.where("musics", music -> music.get("user_id").getAsInt() == request.userId && !inOtherAlbum(music, albumId));
            musics.sort(Comparator.comparing((JsonObject music) -> music.get("id").getAsInt()).reversed());
            JsonObject page = new JsonObject();
            page.addProperty("count", musics.size());
            page.addProperty("url", "");
            JsonObject answer = Server.ok();
            if (!store.list("albumConf").isEmpty()) {
                answer.add("conf", store.list("albumConf").get(0));
            }
            answer.add("page", page);
            answer.add("musics", Store.page(musics, request.intParam("page", 1), request.intParam("size", 20)));
            answer.addProperty("time", System.currentTimeMillis() / 1000);
            return answer;
        });
        server.on("/service/album", request -> {
            JsonObject album = album(store, request);
            if (album == null) {
                return Server.error(5, "课程不存在或已下架");
            }
            JsonObject answer = Server.ok();
            answer.add("album", albumView(store, album, request.userId));
            answer.add("musics", musicsOf(store, album));
            return answer;
        });
        server.on("/service/album/publish", request -> {
            JsonObject user = store.find("users", "id", request.userId);
            if (user == null) {
                return Server.error(12, "请先登录");
            }
            JsonObject album = new JsonObject();
            album.addProperty("user_id", String.valueOf(request.userId));
            album.addProperty("is_group", "0");
            album.addProperty("vip_free", "0");
            album.addProperty("join_num", 0);
            album.add("tag_ids", new JsonArray());
            album.addProperty("publish_time", System.currentTimeMillis() / 1000);
            String refused = fill(store, album, request.body, request.userId);
            if (refused != null) {
                return Server.error(5, refused);
            }
            JsonObject answer = Server.ok();
            answer.add("album", albumView(store, album, request.userId));
            return answer;
        });
        server.on("/service/album/modify", request -> {
            JsonObject album = store.find("albums", "id", request.param("albumId"));
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            if (album == null || !album.get("user_id").getAsString().equals(String.valueOf(request.userId))) {
                return Server.error(5, "只能修改自己的课程");
            }
            JsonObject changed = album.deepCopy();
            String refused = fill(store, changed, request.body, request.userId);
            if (refused != null) {
                return Server.error(5, refused);
            }
            changed.entrySet().forEach(field -> album.add(field.getKey(), field.getValue()));
            JsonObject answer = Server.ok();
            answer.add("album", albumView(store, album, request.userId));
            return answer;
        });

        server.on("/www/training", request -> {
            JsonObject album = album(store, request);
            return album == null ? null : TrainingPackage.answer(album);
        });
        // A lesson's welfare activity page (its 领取福利 link): what the activity offers.
        server.on("/www/lesson/activity", request -> {
            JsonObject album = album(store, request);
            if (album == null || !album.has("activity") || !album.get("activity").isJsonObject()) {
                return null;
            }
            return ConcertApi.webPage(album.get("title").getAsString(), "<p>" + album.getAsJsonObject("activity").get("description").getAsString() + "</p>");
        });

        // A student books a teacher's course: the booking is kept unpaid until it is paid for.
        server.on("/service/course_trade/order", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            JsonObject course = store.find("courses", "id", request.param("courseId"));
            if (course == null) {
                return Server.error(5, "课程不存在或已删除");
            }
            if (course.get("user_id").getAsInt() == request.userId) {
                return Server.error(5, "不能预约自己的课程");
            }
            JsonObject trade = new JsonObject();
            trade.addProperty("course_id", course.get("id").getAsInt());
            trade.addProperty("user_id", request.userId);
            trade.addProperty("teacher_id", course.get("user_id").getAsInt());
            trade.addProperty("price", course.get("price").getAsString());
            trade.addProperty("status", "ORDER");
            trade.addProperty("expire", System.currentTimeMillis() / 1000 + ShopApi.COURSE_ACCEPT_WINDOW);
            trade.addProperty("create_time", now());
            store.add("courseTrades", trade);
            JsonObject answer = Server.ok();
            answer.addProperty("id", trade.get("id").getAsString());
            return answer;
        });
    }
}
