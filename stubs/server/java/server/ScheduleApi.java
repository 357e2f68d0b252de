/*
 * Part of the server stand-in (see Server): the requests of one area -- schedules (a plan of lessons
 * by day, chosen through instrument and level tags, customised into the user's study record,
 * studied lesson by lesson and shared), the subscribed lessons tab, a teacher's weekly teaching
 * times, the sections of a lesson's catalog and the lesson search.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Registers request handlers on the given Server, each reading and changing JSON collections in
 * the shared Store. Customising a schedule removes all of the user's records and adds a new one
 * starting now. Each progress report is appended to the scheduleProgress collection, and an END
 * report also marks that day's lesson in the record's viewed list. scheduleView and daysView then
 * read that list to give the progress percentage and a viewed flag for each lesson. Share replies
 * add up the reported durations, and a share reward of 10 points is given once for each record and
 * day. Opening the search page counts the keyword, and /service/search/hot returns the ten
 * keywords with the highest counts.
 */
class ScheduleApi {
    static int intOf(JsonObject item, String field) {
        return item.has(field) && !item.get(field).isJsonNull() ? item.get(field).getAsInt() : 0;
    }

    /** A member: super VIP, or a VIP time not yet over. */
    static boolean isVip(JsonObject user) {
        return user != null && (intOf(user, "super_vip") == 1 || user.has("vip_expire") && user.get("vip_expire").getAsLong() > System.currentTimeMillis() / 1000);
    }

    /** A schedule is open to a signed-in user when it is not for members only, or the user is a member. */
    static boolean purchased(JsonObject schedule, JsonObject user) {
        return user != null && (!"1".equals(schedule.get("vip").getAsString()) || isVip(user));
    }

    /** The user's study record (one schedule at a time), or null. */
    static JsonObject recordOf(Store store, int userId) {
        List<JsonObject> records = store.where("scheduleRecords", record -> intOf(record, "user_id") == userId && userId > 0);
        return records.isEmpty() ? null : records.get(records.size() - 1);
    }

    /** The day of the schedule that today is for a record: its start day is day 1. */
    static int currentDay(JsonObject record) {
        ZoneId zone = DynamicsApi.ZONE;
        LocalDate start = Instant.ofEpochSecond(record.get("start_time").getAsLong()).atZone(zone).toLocalDate();
        return (int) ChronoUnit.DAYS.between(start, LocalDate.now(zone)) + 1;
    }

    static boolean viewed(JsonObject record, int day, int musicId) {
        if (record == null) {
            return false;
        }
        for (JsonElement item : record.getAsJsonArray("viewed")) {
            if (intOf(item.getAsJsonObject(), "day") == day && intOf(item.getAsJsonObject(), "music_id") == musicId) {
                return true;
            }
        }
        return false;
    }

    /** The schedule as the app reads it (ScheduleEntity): with the user's record and its progress. */
    static JsonObject scheduleView(Store store, JsonObject schedule, JsonObject record, JsonObject user) {
        JsonObject view = new JsonObject();
        for (String field : new String[] {"id", "title", "cycle", "difficulty_tag"}) {
            view.add(field, schedule.get(field));
        }
        view.addProperty("purchased", purchased(schedule, user) ? 1 : 0);
        if (record != null) {
            int total = 0, done = 0;
            for (JsonElement day : schedule.getAsJsonArray("days")) {
                for (JsonElement creation : day.getAsJsonObject().getAsJsonArray("datas")) {
                    total++;
                    done += viewed(record, intOf(day.getAsJsonObject(), "day"), intOf(creation.getAsJsonObject(), "music_id")) ? 1 : 0;
                }
            }
            JsonObject shown = new JsonObject();
            shown.addProperty("id", intOf(record, "id"));
            shown.addProperty("progress_percentage", total == 0 ? 0 : done * 100 / total);
            view.add("record", shown);
        }
        return view;
    }

    /** The days of a schedule (ScheduleDayEntity), each lesson with its day and whether the record has it viewed. */
    static JsonArray daysView(JsonObject schedule, JsonObject record) {
        JsonArray days = new JsonArray();
        for (JsonElement item : schedule.getAsJsonArray("days")) {
            int number = intOf(item.getAsJsonObject(), "day");
            JsonArray datas = new JsonArray();
            for (JsonElement creation : item.getAsJsonObject().getAsJsonArray("datas")) {
                JsonObject shown = creation.getAsJsonObject().deepCopy();
                shown.addProperty("day", number);
                shown.addProperty("viewed", viewed(record, number, intOf(shown, "music_id")));
                datas.add(shown);
            }
            JsonObject day = new JsonObject();
            day.addProperty("day", number);
            day.add("datas", datas);
            days.add(day);
        }
        return days;
    }

    /** The signed-in user's own record of the request's "recordId", or null. */
    static JsonObject ownRecord(Store store, Server.Request request) {
        JsonObject record = store.find("scheduleRecords", "id", request.intParam("recordId", 0));
        return record != null && intOf(record, "user_id") == request.userId ? record : null;
    }

    static List<JsonObject> progressOf(Store store, JsonObject record) {
        return store.where("scheduleProgress", item -> intOf(item, "record_id") == intOf(record, "id"));
    }

    /**
     * The sections of a lesson's catalog (LessonSectionEntity): each with the url of its slices; the
     * one holding the slice of the chosen work (else the first) comes with its slices and that slice
     * selected, being the one shown first (the album's section_selected). None for a lesson without sections.
     */
    static JsonArray sections(Store store, JsonObject album, JsonArray slices, int musicId) {
        JsonArray sections = new JsonArray();
        int albumId = intOf(album, "id");
        List<JsonObject> stored = store.where("albumSections", section -> intOf(section, "album_id") == albumId);
        int chosen = 0;
        for (int i = 0; i < stored.size(); i++) {
            JsonObject section = new JsonObject();
            section.add("title", stored.get(i).get("title"));
            section.addProperty("section_url", LessonApi.ROOT + "/service/album/section?albumId=" + albumId + "&index=" + i);
            section.addProperty("selected", 0);
            section.add("slices", new JsonArray());
            JsonArray list = sliceList(stored.get(i), slices);
            for (int j = 0; j < list.size(); j++) {
                if (intOf(list.get(j).getAsJsonObject(), "music_id") == musicId) {
                    chosen = i;
                    section.addProperty("selected", j);
                }
            }
            sections.add(section);
        }
        if (sections.size() > 0) {
            sections.get(chosen).getAsJsonObject().add("slices", sliceList(stored.get(chosen), slices));
        }
        album.addProperty("section_selected", chosen);
        return sections;
    }

    /**
     * A lesson of the second version (LessonCreationV2Fragment): with its catalog's sections, how
     * many of its slices are out, its practice package, whether it is open to the user and whether
     * the user subscribed it.
     */
    static JsonObject lessonV3(Store store, JsonObject album, int userId, int musicId) {
        JsonObject stored = store.find("albums", "id", intOf(album, "id"));
        JsonObject view = LessonApi.albumView(store, stored, userId);
        JsonArray sections = sections(store, album, view.has("slices") ? view.getAsJsonArray("slices") : new JsonArray(), musicId);
        if (sections.size() > 0) {
            album.add("sections", sections);
        }
        // every slice is out (music_num of music_total); open when free or bought
        album.addProperty("music_num", view.has("slices") ? view.getAsJsonArray("slices").size() : 0);
        if (view.has("training_app")) {
            album.add("training_app", view.get("training_app"));
        }
        album.addProperty("purchased", LessonApi.price(stored) <= 0 || LessonApi.purchased(store, stored, userId) ? "1" : "0");
        album.addProperty("subscribed", store.where("albumSubscriptions", item -> userId > 0 && intOf(item, "user_id") == userId
                && intOf(item, "album_id") == intOf(stored, "id")).isEmpty() ? 0 : 1);
        return album;
    }

    /** The slices of a section, from the lesson's slices as shown to the user. */
    static JsonArray sliceList(JsonObject section, JsonArray slices) {
        JsonArray list = new JsonArray();
        for (JsonElement id : section.getAsJsonArray("slice_ids")) {
            for (JsonElement slice : slices) {
                if (intOf(slice.getAsJsonObject(), "id") == id.getAsInt()) {
                    list.add(slice);
                }
            }
        }
        return list;
    }

    /** The share of a record's day: its page, and the day's study time and the days studied in its words. */
    static JsonObject share(Store store, JsonObject record, int day) {
        Set<Integer> days = new LinkedHashSet<>();
        int duration = 0;
        for (JsonObject item : progressOf(store, record)) {
            duration += intOf(item, "day") == day ? intOf(item, "duration") : 0;
            days.add(intOf(item, "day"));
        }
        JsonObject schedule = store.find("schedules", "id", intOf(record, "schedule_id"));
        JsonObject share = new JsonObject();
        share.addProperty("link", LessonApi.ROOT + "/m/schedule/share?recordId=" + intOf(record, "id") + "&day=" + day);
        share.addProperty("title", String.format("我在学习《%s》第%s天", schedule.get("title").getAsString(), day));
        share.addProperty("img_url", "");
        share.addProperty("description", String.format("今天学习了%s分钟，已坚持%s天", duration / 60 + 1, days.size()));
        return share;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void register(Server server) {
        Store store = server.store;

        // The tags under a tag (0: the instruments), and the title of the next choice.
        server.on("/service/schedule/filter", request -> {
            int tagId = request.intParam("tagId", 0);
            JsonObject parent = store.find("scheduleTags", "id", tagId);
            if (tagId != 0 && parent == null) {
                return Server.error(5, "没有这个分类");
            }
            JsonArray tags = new JsonArray();
            store.where("scheduleTags", tag -> intOf(tag, "parent_id") == tagId).forEach(tags::add);
            JsonObject answer = Server.ok();
            answer.add("tags", tags);
            answer.addProperty("title", parent == null ? "" : parent.get("sub_title").getAsString());
            return answer;
        });

        // A schedule by day, with the user's record of it (by record id, or the user's own of that schedule).
        server.on("/service/schedule", request -> {
            JsonObject user = store.find("users", "id", request.userId);
            JsonObject record = ownRecord(store, request);
            JsonObject mine = recordOf(store, request.userId);
            int scheduleId = request.intParam("id", 0);
            if (scheduleId <= 0 && record != null) {
                scheduleId = intOf(record, "schedule_id");
            }
            JsonObject schedule = store.find("schedules", "id", scheduleId);
            if (schedule == null) {
                return Server.error(5, "课表不存在或已下架");
            }
            if (record == null || intOf(record, "schedule_id") != scheduleId) {
                record = mine != null && intOf(mine, "schedule_id") == scheduleId ? mine : null;
            }
            JsonObject answer = Server.ok();
            answer.addProperty("current_day", record == null ? 0 : currentDay(record));
            answer.add("datas", daysView(schedule, record));
            answer.add("schedule", scheduleView(store, schedule, record, user));
            return answer;
        });

        // Customising a schedule: the user's study record of it starts today, in place of any earlier one.
        server.on("/service/schedule/create", request -> {
            JsonObject user = store.find("users", "id", request.userId);
            if (user == null) {
                return Server.error(12, "请先登录");
            }
            JsonObject schedule = store.find("schedules", "id", request.intParam("id", 0));
            if (schedule == null) {
                return Server.error(5, "课表不存在或已下架");
            }
            if (!purchased(schedule, user)) {
                return Server.error(5, "成为会员后才能定制这个课表");
            }
            store.remove("scheduleRecords", record -> intOf(record, "user_id") == request.userId);
            JsonObject record = new JsonObject();
            record.addProperty("user_id", request.userId);
            record.addProperty("schedule_id", intOf(schedule, "id"));
            record.addProperty("start_time", System.currentTimeMillis() / 1000);
            record.add("viewed", new JsonArray());
            store.add("scheduleRecords", record);
            JsonObject answer = Server.ok();
            answer.addProperty("recordId", intOf(record, "id"));
            return answer;
        });

        server.on("/service/schedule/delete", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            int scheduleId = request.intParam("id", 0);
            if (!store.remove("scheduleRecords", record -> intOf(record, "user_id") == request.userId && intOf(record, "schedule_id") == scheduleId)) {
                return Server.error(5, "您没有定制这个课表");
            }
            return Server.ok();
        });

        // A lesson of a schedule: its work.
        server.on("/service/schedule/music", request -> {
            JsonObject music = store.find("musics", "id", request.intParam("musicId", 0));
            if (music == null) {
                return Server.error(5, "课程不存在或已删除");
            }
            JsonObject answer = Server.ok();
            answer.add("music", MusicApi.work(store, music, request.userId));
            return answer;
        });

        // What the study screen reports (BREAK, END): the time studied; a lesson played to its end is viewed.
        server.on("/service/schedule/progress", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            JsonObject record = ownRecord(store, request);
            if (record == null) {
                return Server.error(5, "您没有定制这个课表");
            }
            JsonObject report = new JsonObject();
            report.addProperty("record_id", intOf(record, "id"));
            report.addProperty("user_id", request.userId);
            report.addProperty("music_id", request.intParam("musicId", 0));
            report.addProperty("day", request.intParam("day", 0));
            report.addProperty("action", request.param("action"));
            report.addProperty("action_time", System.currentTimeMillis() / 1000);
            report.addProperty("duration", Math.max(0, request.intParam("duration", 0)));
            store.add("scheduleProgress", report);
            if ("END".equals(request.param("action")) && !viewed(record, intOf(report, "day"), intOf(report, "music_id"))) {
                JsonObject viewed = new JsonObject();
                viewed.addProperty("day", intOf(report, "day"));
                viewed.addProperty("music_id", intOf(report, "music_id"));
                record.getAsJsonArray("viewed").add(viewed);
            }
            return Server.ok();
        });

        // The results of a day's study: its time, all the time, the days studied, the share and its reward.
        server.on("/service/schedule/share", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            JsonObject record = ownRecord(store, request);
            if (record == null) {
                return Server.error(5, "您没有定制这个课表");
            }
            int day = request.intParam("day", 0);
            List<JsonObject> progress = progressOf(store, record);
            Set<Integer> days = new LinkedHashSet<>();
            int duration = 0, total = 0;
            for (JsonObject item : progress) {
                total += intOf(item, "duration");
                duration += intOf(item, "day") == day ? intOf(item, "duration") : 0;
                days.add(intOf(item, "day"));
            }
            boolean rewarded = store.where("scheduleShareRewards", reward -> intOf(reward, "record_id") == intOf(record, "id") && intOf(reward, "day") == day).size() > 0;
            JsonObject answer = Server.ok();
            answer.addProperty("duration", duration);
            answer.addProperty("total_duration", total);
            answer.addProperty("days", days.size());
            answer.addProperty("reword", rewarded ? "今天的分享奖励已领取" : "分享学习成果，可获得10积分");
            answer.add("share", share(store, record, day));
            return answer;
        });
        // The page of a shared day (the share's link), for whoever opens it: what the share says.
        server.on("/m/schedule/share", request -> {
            JsonObject record = store.find("scheduleRecords", "id", request.intParam("recordId", 0));
            if (record == null) {
                return null;
            }
            JsonObject share = share(store, record, request.intParam("day", 0));
            String title = share.get("title").getAsString();
            String description = share.get("description").getAsString();
            return DynamicsApi.sharePage(title, description, "<h1>" + escape(title) + "</h1><p>" + escape(description) + "</p>");
        });

        // A shared day's reward: 10 points, once a day of a record.
        server.on("/service/schedule/share_reward", request -> {
            JsonObject user = store.find("users", "id", request.userId);
            JsonObject record = ownRecord(store, request);
            if (user == null || record == null) {
                return Server.error(user == null ? 12 : 5, user == null ? "请先登录" : "您没有定制这个课表");
            }
            int day = request.intParam("day", 0);
            // shared again: nothing more to give
            boolean rewarded = !store.where("scheduleShareRewards", reward -> intOf(reward, "record_id") == intOf(record, "id") && intOf(reward, "day") == day).isEmpty();
            if (!rewarded) {
                JsonObject reward = new JsonObject();
                reward.addProperty("record_id", intOf(record, "id"));
                reward.addProperty("day", day);
                reward.addProperty("point", 10);
                store.add("scheduleShareRewards", reward);
                user.addProperty("point", intOf(user, "point") + 10);
            }
            JsonObject answer = Server.ok();
            answer.addProperty("reward", rewarded ? 0 : 10);
            answer.addProperty("point", intOf(user, "point"));
            return answer;
        });

        // The subscribed lessons tab: the study totals, the user's schedule and the subscribed lessons.
        server.on("/service/album/subscribed", request -> {
            JsonObject user = store.find("users", "id", request.userId);
            if (user == null) {
                return Server.error(12, "请先登录");
            }
            List<JsonObject> subscribed = store.where("albumSubscriptions", item -> intOf(item, "user_id") == request.userId);
            subscribed.sort(Comparator.comparing((JsonObject item) -> item.get("time").getAsLong()).reversed());
            JsonArray albums = new JsonArray();
            for (JsonElement item : Store.page(subscribed, request.intParam("page", 1), request.intParam("size", 20))) {
                JsonObject album = store.find("albums", "id", intOf(item.getAsJsonObject(), "album_id"));
                if (album != null) {
                    albums.add(LessonApi.albumView(store, album, request.userId));
                }
            }
            Set<LocalDate> days = new LinkedHashSet<>();
            long duration = 0;
            for (JsonObject item : store.where("albumProgress", p -> intOf(p, "userId") == request.userId)) {
                days.add(Instant.ofEpochSecond(item.get("actionTime").getAsLong()).atZone(DynamicsApi.ZONE).toLocalDate());
                duration += intOf(item, "duration");
            }
            for (JsonObject item : store.where("scheduleProgress", p -> intOf(p, "user_id") == request.userId)) {
                days.add(Instant.ofEpochSecond(item.get("action_time").getAsLong()).atZone(DynamicsApi.ZONE).toLocalDate());
                duration += intOf(item, "duration");
            }
            JsonObject studied = new JsonObject();
            studied.addProperty("days", days.size());
            studied.addProperty("total_duration", duration);
            JsonObject answer = Server.ok();
            answer.add("record", studied);
            JsonObject record = recordOf(store, request.userId);
            JsonObject schedule = record == null ? null : store.find("schedules", "id", intOf(record, "schedule_id"));
            if (schedule != null) {
                answer.add("schedule", scheduleView(store, schedule, record, user));
            }
            answer.add("albums", albums);
            answer.addProperty("time", System.currentTimeMillis() / 1000);
            return answer;
        });
        for (String path : new String[] {"/service/album/subscribe", "/service/album/unsubscribe"}) {
            server.on(path, request -> {
                if (request.userId == 0) {
                    return Server.error(12, "请先登录");
                }
                int albumId = request.intParam("albumId", 0);
                if (store.find("albums", "id", albumId) == null) {
                    return Server.error(5, "课程不存在或已下架");
                }
                store.remove("albumSubscriptions", item -> intOf(item, "user_id") == request.userId && intOf(item, "album_id") == albumId);
                if (path.endsWith("/subscribe")) {
                    JsonObject item = new JsonObject();
                    item.addProperty("user_id", request.userId);
                    item.addProperty("album_id", albumId);
                    item.addProperty("time", System.currentTimeMillis() / 1000);
                    store.add("albumSubscriptions", item);
                }
                return Server.ok();
            });
        }

        // The slices of one section of a lesson's catalog.
        server.on("/service/album/section", request -> {
            JsonObject album = store.find("albums", "id", request.intParam("albumId", 0));
            List<JsonObject> stored = store.where("albumSections", section -> album != null && intOf(section, "album_id") == intOf(album, "id"));
            int index = request.intParam("index", -1);
            if (album == null || index < 0 || index >= stored.size()) {
                return Server.error(5, "章节不存在");
            }
            JsonObject answer = Server.ok();
            answer.add("slices", sliceList(stored.get(index), LessonApi.albumView(store, album, request.userId).getAsJsonArray("slices")));
            return answer;
        });

        // A teacher's weekly teaching times: seven days of morning, afternoon and evening.
        server.on("/service/teacher/modifyschedule", request -> {
            JsonObject user = store.find("users", "id", request.userId);
            if (user == null) {
                return Server.error(12, "请先登录");
            }
            if (!"1".equals(user.get("is_teacher").getAsString())) {
                return Server.error(5, "只有老师可以设置上课时间");
            }
            JsonArray week = request.body.has("schedule") ? request.body.getAsJsonArray("schedule") : new JsonArray();
            if (week.size() != 7) {
                return Server.error(5, "上课时间格式不正确");
            }
            StringBuilder schedule = new StringBuilder();
            for (JsonElement day : week) {
                if (day.getAsJsonArray().size() != 3) {
                    return Server.error(5, "上课时间格式不正确");
                }
                for (JsonElement time : day.getAsJsonArray()) {
                    schedule.append("1".equals(time.getAsString()) ? "1" : "0").append(',');
                }
                schedule.setCharAt(schedule.length() - 1, ';');
            }
            if (!user.has("teacher")) {
                user.add("teacher", new JsonObject());
            }
            user.getAsJsonObject("teacher").addProperty("schedule", schedule.substring(0, schedule.length() - 1));
            return Server.ok();
        });

        // Lesson search: the words searched most, and the results page of a word (which counts it).
        server.on("/service/search/hot", request -> {
            List<JsonObject> words = store.list("lessonSearches");
            JsonArray datas = new JsonArray();
            words.stream().sorted(Comparator.comparing((JsonObject word) -> intOf(word, "count")).reversed()).limit(10)
                    .forEach(word -> datas.add(word.get("keyword")));
            JsonObject answer = Server.ok();
            answer.add("datas", datas);
            return answer;
        });
        server.on("/m/search", request -> {
            String keyword = request.param("keyword") == null ? "" : request.param("keyword").trim();
            if (!keyword.isEmpty()) {
                JsonObject word = store.find("lessonSearches", "keyword", keyword);
                if (word == null) {
                    word = new JsonObject();
                    word.addProperty("keyword", keyword);
                    word.addProperty("count", 0);
                    store.add("lessonSearches", word);
                }
                word.addProperty("count", intOf(word, "count") + 1);
            }
            StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>搜索</title></head><body><ul>");
            int found = 0;
            for (JsonObject album : store.list("albums")) {
                String text = album.get("title").getAsString() + (album.has("description") ? album.get("description").getAsString() : "");
                if (!keyword.isEmpty() && text.contains(keyword)) {
                    found++;
                    page.append("<li>").append(escape(album.get("title").getAsString())).append("</li>");
                }
            }
            page.append("</ul>").append(found == 0 ? "<p>没有找到相关课程</p>" : "").append("</body></html>");
            return new Server.Raw("text/html; charset=utf-8", page.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        });
    }
}
