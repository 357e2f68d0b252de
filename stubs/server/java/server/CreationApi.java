/*
 * Part of the server stand-in (see Server): the requests of one area -- the creation screens'
 * publishing of a recorded work. The work comes as one multipart upload (the app's upload
 * service, PublishActivity.uploadWork) with its fields and files: the files are kept as
 * attachments, the work joins the user's musics (the lists and the detail of MusicApi show it)
 * and the dynamics, and the answer carries it. A recorded stave (PFPublishActivity) comes with the ids of its files,
 * already in storage (QiniuApi).
 */
package server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

class CreationApi {
    static void register(Server server) {
        Store store = server.store;
        // A multipart body isn't JSON, and Server.Request keeps only JSON bodies: this request is
        // read from the exchange itself, on a context of the server's own HTTP listener.
        try {
            Field http = Server.class.getDeclaredField("http");
            http.setAccessible(true);
            ((HttpServer) http.get(server)).createContext("/service/music/save2", exchange -> answer(exchange, saveWork(store, exchange)));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        server.on("/service/music/save", request -> saveStave(store, request));
    }

    /** A recorded stave published with its picture, sound and score already in storage (PFPublishActivity): their ids. */
    static JsonObject saveStave(Store store, Server.Request request) {
        if (request.userId == 0) {
            return Server.error(12, "请先登录");
        }
        JsonObject music = new JsonObject();
        music.addProperty("user_id", request.userId);
        music.addProperty("title", request.param("title") == null ? "" : request.param("title"));
        for (String[] file : new String[][] {{"img", "img"}, {"audio", "audio"}, {"digitalAudio", "digital_audio"}}) {
            if (store.find("attachments", "id", request.param(file[0])) == null) {
                return Server.error(5, "作品文件未上传");
            }
            music.addProperty(file[1], request.intParam(file[0], 0));
        }
        music.addProperty("video", 0);
        music.addProperty("a_normal", "/gateway/attachment?id=" + request.param("audio"));
        music.addProperty("duration", request.param("duration"));
        music.addProperty("stave_type", request.param("staveType"));
        music.addProperty("instrument", request.param("instrument"));
        music.addProperty("price_rmb", "0");
        return saved(store, music, request.userId);
    }

    /**
     * Keeps a new work among the user's musics and as a dynamic, as the seeded works are (the feeds
     * and the personal page list it), and answers it.
     */
    static JsonObject saved(Store store, JsonObject music, int userId) {
        music.addProperty("tags", "");
        music.addProperty("play_num", 0);
        music.addProperty("create_time", MusicApi.now());
        store.add("musics", music);
        JsonObject data = new JsonObject();
        for (String field : new String[] {"id", "user_id", "title", "video", "create_time"}) {
            data.addProperty(field, ShopApi.text(music, field));
        }
        // the app sends a work's duration in milliseconds; the feeds read a dynamic's in seconds
        data.addProperty("duration", String.valueOf(MusicApi.intOf(music, "duration") / 1000));
        for (String field : new String[] {"view_num", "like_num", "comment_num", "visitor_like"}) {
            data.addProperty(field, "0");
        }
        data.addProperty("share_link", "");
        JsonObject dynamic = new JsonObject();
        dynamic.addProperty("origin", "music");
        dynamic.addProperty("user_id", MusicApi.intOf(music, "user_id"));
        if (MusicApi.intOf(music, "topic_id") > 0) {
            dynamic.addProperty("topic_id", MusicApi.intOf(music, "topic_id"));
        }
        dynamic.add("data", data);
        store.add("dynamics", dynamic);
        JsonObject answer = Server.ok();
        answer.add("music", MusicApi.work(store, music, userId));
        return answer;
    }

    private static void answer(HttpExchange exchange, JsonObject answer) throws IOException {
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** One part of a multipart body: a text field, or a file with its name and type. */
    static class Part {
        String name;
        String fileName;
        String type;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** The parts of a multipart/form-data body, by field name, in their order. */
    static Map<String, Part> parts(byte[] body, String contentType) {
        Map<String, Part> parts = new LinkedHashMap<>();
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        byte[] delimiter = ("--" + contentType.substring(at + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersFrom = start + delimiter.length + 2;
            int headersTo = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersFrom);
            int next = headersTo < 0 ? -1 : indexOf(body, delimiter, headersTo + 4);
            if (next < 0) {
                break;
            }
            Part part = new Part();
            for (String header : new String(body, headersFrom, headersTo - headersFrom, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = header.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    part.name = attribute(header, "name");
                    part.fileName = attribute(header, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.type = header.substring(header.indexOf(':') + 1).trim();
                }
            }
            int dataFrom = headersTo + 4;
            int dataTo = next - 2; // the line end before the next delimiter
            part.data = new byte[Math.max(0, dataTo - dataFrom)];
            System.arraycopy(body, dataFrom, part.data, 0, part.data.length);
            if (part.name != null) {
                parts.put(part.name, part);
            }
            start = next;
        }
        return parts;
    }

    private static String attribute(String header, String name) {
        String key = "; " + name + "=\"";
        int at = header.indexOf(key);
        return at < 0 ? null : header.substring(at + key.length(), header.indexOf('"', at + key.length()));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Keeps an uploaded file as an attachment (the bytes and their type); its id, or 0 without it. */
    private static int attach(Store store, Part part) {
        if (part == null || part.fileName == null) {
            return 0;
        }
        JsonObject attachment = new JsonObject();
        attachment.addProperty("type", part.type == null ? "application/octet-stream" : part.type);
        attachment.addProperty("name", part.fileName);
        attachment.addProperty("size", part.data.length);
        attachment.addProperty("data", Base64.getEncoder().encodeToString(part.data));
        return store.add("attachments", attachment).get("id").getAsInt();
    }

    private static String field(Map<String, Part> parts, String name, String fallback) {
        Part part = parts.get(name);
        return part == null || part.fileName != null ? fallback : part.text();
    }

    /**
     * A published work: the signed-in user's upload of an audio (with its score) or a video, its
     * picture(s), title, price, topic, album and place.
     */
    static JsonObject saveWork(Store store, HttpExchange exchange) throws IOException {
        int userId = store.sessionUser(exchange.getRequestHeaders().getFirst("X-MEET-USER-ID"),
                exchange.getRequestHeaders().getFirst("X-MEET-USER-TOKEN"));
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            body = out.toByteArray();
        }
        if (userId == 0) {
            return Server.error(12, "请先登录");
        }
        Map<String, Part> parts = parts(body, exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!parts.containsKey("audio") && !parts.containsKey("video")) {
            return Server.error(5, "作品缺少音频或视频");
        }
        if (!"0".equals(field(parts, "priceRmb", "0")) && !MusicApi.isTeacher(store, userId)) {
            return Server.error(5, "只有老师可以为作品定价");
        }
        JsonObject music = new JsonObject();
        music.addProperty("user_id", userId);
        music.addProperty("title", field(parts, "title", ""));
        int audio = attach(store, parts.get("audio"));
        int video = attach(store, parts.get("video"));
        music.addProperty("audio", audio);
        music.addProperty("video", video);
        music.addProperty("digital_audio", attach(store, parts.get("xml")));
        int img = attach(store, parts.get("picture"));
        music.addProperty("img", img);
        music.addProperty("cover", img);
        StringBuilder pictures = new StringBuilder();
        for (int i = 1; parts.containsKey("picture" + i); i++) {
            pictures.append(pictures.length() > 0 ? "," : "").append(attach(store, parts.get("picture" + i)));
        }
        music.addProperty("imgs", pictures.toString());
        if (audio > 0) {
            music.addProperty("a_normal", "/gateway/attachment?id=" + audio);
        }
        if (video > 0) {
            music.addProperty("v_normal", "/gateway/attachment?id=" + video);
        }
        music.addProperty("duration", field(parts, "duration", "0"));
        music.addProperty("price", field(parts, "price", "0"));
        music.addProperty("price_rmb", field(parts, "priceRmb", "0"));
        music.addProperty("topic_id", field(parts, "topicId", "-1"));
        music.addProperty("topic_name", field(parts, "topicName", ""));
        music.addProperty("album_id", field(parts, "albumId", "0"));
        music.addProperty("to_user_id", field(parts, "toUserId", "0"));
        music.addProperty("location", field(parts, "location", ""));
        music.addProperty("lat", field(parts, "lat", "0"));
        music.addProperty("lon", field(parts, "lon", "0"));
        return saved(store, music, userId);
    }
}
