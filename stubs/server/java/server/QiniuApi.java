/*
 * Stand-in for Qiniu cloud storage's upload server, which no machine here reaches, with the app's
 * server's side of it. The served SDK (UploadManager) posts its form upload to the root of the
 * upload host that AppSettings names (this server): a multipart body with the upload token, the
 * key when given, the file and the "x:" parameters. The upload reads the policy that the token
 * carries (bucket, deadline, callback, persistent operations, end user), keeps the file in the
 * store as an attachment under its key (its hash when none is given), and, when the policy names a
 * callback, posts the callback body with its variables filled to the callback URL and hands its
 * answer back to the SDK; without one it answers the key and hash. The persistent operations
 * (transcoding, snapshots) aren't run here: the notification to the policy's notify URL says so.
 * The app's server: /qiniu/callback answers the id of the stored file, which every caller reads
 * from the upload's result; /qiniu/notify keeps the outcome of the persistent operations.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

class QiniuApi {
    private static final int BLOCK = 4 << 20;

    static void register(Server server) {
        Store store = server.store;
        server.on("/", request -> upload(store, request));
        server.on("/qiniu/callback", request -> callback(store, request));
        server.on("/qiniu/notify", request -> notified(store, request));
    }

    private static Server.Raw json(int status, JsonObject answer) {
        return new Server.Raw(status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Server.Raw error(int status, String error) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", error);
        return json(status, answer);
    }

    /** The form upload: a file with its token, kept under its key; the callback's answer or the key and hash. */
    static Object upload(Store store, Server.Request request) throws Exception {
        Map<String, CreationApi.Part> parts = CreationApi.parts(request.rawBody, request.contentType);
        CreationApi.Part file = parts.get("file");
        if (!"POST".equals(request.method) || file == null) {
            return null;
        }
        String[] token = parts.containsKey("token") ? parts.get("token").text().split(":") : new String[0];
        JsonObject policy = token.length == 3 ? JsonParser.parseString(new String(Base64.getUrlDecoder().decode(token[2]), StandardCharsets.UTF_8)).getAsJsonObject() : null;
        if (policy == null || !policy.has("scope") || !policy.has("deadline")) {
            return error(401, "bad token");
        }
        if (policy.get("deadline").getAsLong() < System.currentTimeMillis() / 1000) {
            return error(401, "expired token");
        }
        String bucket = policy.get("scope").getAsString().split(":")[0];
        String hash = etag(file.data);
        String key = parts.containsKey("key") ? parts.get("key").text() : hash;
        String type = file.type == null ? "application/octet-stream" : file.type;
        JsonObject stored = store.where("attachments", a -> bucket.equals(text(a, "bucket")) && key.equals(text(a, "key"))).stream().findFirst().orElse(null);
        if (stored != null && !hash.equals(text(stored, "hash"))) {
            return error(614, "file exists");
        }
        if (stored == null) {
            stored = new JsonObject();
            stored.addProperty("type", type);
            stored.addProperty("name", file.fileName);
            stored.addProperty("size", file.data.length);
            stored.addProperty("data", Base64.getEncoder().encodeToString(file.data));
            stored.addProperty("bucket", bucket);
            stored.addProperty("key", key);
            stored.addProperty("hash", hash);
            store.add("attachments", stored);
        }

        Map<String, String> values = new HashMap<>();
        values.put("bucket", bucket);
        values.put("key", key);
        values.put("etag", hash);
        values.put("fname", file.fileName);
        values.put("fsize", String.valueOf(file.data.length));
        values.put("mimeType", type);
        values.put("endUser", text(policy, "endUser"));
        values.put("imageInfo", imageInfo(file.data));
        String ops = text(policy, "persistentOps");
        values.put("persistentId", ops.isEmpty() ? "" : "local." + stored.get("id").getAsString());
        for (Map.Entry<String, CreationApi.Part> part : parts.entrySet()) {
            if (part.getKey().startsWith("x:")) {
                values.put(part.getKey(), part.getValue().text());
            }
        }

        Server.Raw answer;
        if (policy.has("callbackUrl")) {
            Matcher variable = Pattern.compile("\\$\\(([^)]+)\\)").matcher(text(policy, "callbackBody"));
            StringBuffer body = new StringBuffer();
            while (variable.find()) {
                String value = values.get(variable.group(1));
                variable.appendReplacement(body, Matcher.quoteReplacement(URLEncoder.encode(value == null ? "" : value, "UTF-8")));
            }
            variable.appendTail(body);
            answer = post(text(policy, "callbackUrl"), "application/x-www-form-urlencoded", body.toString());
            if (answer.status != 200) {
                answer = error(579, "callback failed");
            }
        } else {
            JsonObject keyAndHash = new JsonObject();
            keyAndHash.addProperty("key", key);
            keyAndHash.addProperty("hash", hash);
            answer = json(200, keyAndHash);
        }
        if (!ops.isEmpty() && policy.has("persistentNotifyUrl")) {
            JsonObject notice = new JsonObject();
            notice.addProperty("id", values.get("persistentId"));
            notice.addProperty("code", 3);
            notice.addProperty("desc", "persistent operations aren't run here");
            notice.addProperty("inputKey", key);
            notice.addProperty("inputBucket", bucket);
            JsonArray items = new JsonArray();
            for (String op : ops.split(";")) {
                JsonObject item = new JsonObject();
                item.addProperty("cmd", op);
                item.addProperty("code", 3);
                item.addProperty("error", "not run here");
                items.add(item);
            }
            notice.add("items", items);
            post(text(policy, "persistentNotifyUrl"), "application/json", notice.toString());
        }
        return answer;
    }

    /** Qiniu's hash of a file: the url-safe base64 of the SHA-1 of the file, or of its 4 MB blocks' SHA-1s. */
    static String etag(byte[] data) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        ByteArrayOutputStream hash = new ByteArrayOutputStream();
        if (data.length <= BLOCK) {
            hash.write(0x16);
            hash.write(sha1.digest(data));
        } else {
            for (int from = 0; from < data.length; from += BLOCK) {
                sha1.update(Arrays.copyOfRange(data, from, Math.min(data.length, from + BLOCK)));
                hash.write(sha1.digest());
            }
            byte[] blocks = hash.toByteArray();
            hash.reset();
            hash.write(0x96);
            hash.write(sha1.digest(blocks));
        }
        return Base64.getUrlEncoder().encodeToString(hash.toByteArray());
    }

    /** The picture's format and size, as Qiniu's imageInfo gives them; empty for what isn't a picture. */
    private static String imageInfo(byte[] data) throws Exception {
        ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
        Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
        if (!readers.hasNext()) {
            return "";
        }
        ImageReader reader = readers.next();
        reader.setInput(in);
        JsonObject info = new JsonObject();
        try {
            info.addProperty("format", reader.getFormatName().toLowerCase());
            info.addProperty("width", reader.getWidth(0));
            info.addProperty("height", reader.getHeight(0));
        } catch (IOException e) {
            return "";
        }
        return info.toString();
    }

    private static Server.Raw post(String url, String type, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", type);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new Server.Raw(status, "application/json; charset=utf-8", in == null ? new byte[0] : in.readAllBytes());
        }
    }

    private static String text(JsonObject item, String field) {
        return item.has(field) && !item.get(field).isJsonNull() ? item.get(field).getAsString() : "";
    }

    /** The app's server, called back with the uploaded file's variables: the stored file's id. */
    static Object callback(Store store, Server.Request request) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(request.rawBody, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String key = form.getOrDefault("key", "");
        JsonObject stored = store.where("attachments", a -> (key.equals(text(a, "key")) || key.equals(text(a, "hash")))
                && (!form.containsKey("bucket") || form.get("bucket").equals(text(a, "bucket")))).stream().findFirst().orElse(null);
        if (stored == null) {
            return error(404, "no such file");
        }
        JsonObject answer = Server.ok();
        answer.add("id", stored.get("id"));
        answer.add("key", stored.get("key"));
        return answer;
    }

    /** The app's server, told how the persistent operations on a stored file went: kept with the file. */
    static Object notified(Store store, Server.Request request) {
        String key = text(request.body, "inputKey");
        JsonObject stored = store.where("attachments", a -> key.equals(text(a, "key"))).stream().findFirst().orElse(null);
        if (stored == null) {
            return error(404, "no such file");
        }
        stored.add("persistent", request.body);
        return Server.ok();
    }
}
