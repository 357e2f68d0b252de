/*
 * Part of the server stand-in (see Server): its data. Every kind of thing (users, works, lessons,
 * comments, follows...) is a list of JSON objects, seeded from the *.json files of the data folder
 * ({"kind": [objects]}), changed by the requests and kept in memory.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class Store {
    private final File dataDir;
    private final Map<String, List<JsonObject>> kinds = new ConcurrentHashMap<>();
    private final Map<String, Integer> sessions = new ConcurrentHashMap<>();

    Store(File dataDir) throws IOException {
        this.dataDir = dataDir;
        reset();
    }

    /** Forgets every change and session: back to the seed files. */
    public synchronized void reset() throws IOException {
        kinds.clear();
        sessions.clear();
        File[] files = dataDir.listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) {
            return;
        }
        for (File file : files) {
            JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : seed.entrySet()) {
                for (JsonElement item : entry.getValue().getAsJsonArray()) {
                    list(entry.getKey()).add(item.getAsJsonObject());
                }
            }
        }
    }

    public synchronized List<JsonObject> list(String kind) {
        return kinds.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    public synchronized List<JsonObject> where(String kind, Predicate<JsonObject> test) {
        return list(kind).stream().filter(test).collect(Collectors.toList());
    }

    public synchronized JsonObject find(String kind, String field, Object value) {
        for (JsonObject item : list(kind)) {
            if (item.has(field) && item.get(field).getAsString().equals(String.valueOf(value))) {
                return item;
            }
        }
        return null;
    }

    /** Adds an item, giving it the next "id" of its kind when it has none. */
    public synchronized JsonObject add(String kind, JsonObject item) {
        if (!item.has("id")) {
            int max = 0;
            for (JsonObject other : list(kind)) {
                max = Math.max(max, other.has("id") ? other.get("id").getAsInt() : 0);
            }
            item.addProperty("id", max + 1);
        }
        list(kind).add(item);
        return item;
    }

    public synchronized boolean remove(String kind, Predicate<JsonObject> test) {
        return list(kind).removeIf(test);
    }

    /** A new session for the user; the token goes back to the app, which sends it with each request. */
    public String openSession(int userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, userId);
        return token;
    }

    public void closeSession(String token) {
        if (token != null) {
            sessions.remove(token);
        }
    }

    /** The user whose session the headers name, or 0. */
    public int sessionUser(String userId, String token) {
        Integer user = token == null ? null : sessions.get(token);
        return user != null && String.valueOf(user).equals(userId) ? user : 0;
    }

    /** One page of items (pages count from 1). */
    public static JsonArray page(List<JsonObject> items, int page, int size) {
        JsonArray array = new JsonArray();
        int from = Math.max(0, (page - 1) * size);
        for (int i = from; i < Math.min(items.size(), from + size); i++) {
            array.add(items.get(i));
        }
        return array;
    }
}
