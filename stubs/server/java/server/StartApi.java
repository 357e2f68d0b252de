/*
 * Part of the server stand-in (see Server): what the app asks for when it starts -- the system
 * configuration with the server's time, the open cities, the album limits, start-up ads and the
 * foreground report.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

class StartApi {
    static void register(Server server) {
        Store store = server.store;
        server.on("/service/sys/config", request -> {
            JsonObject answer = Server.ok();
            for (Map.Entry<String, com.google.gson.JsonElement> field : store.list("config").get(0).entrySet()) {
                answer.add(field.getKey(), field.getValue());
            }
            answer.addProperty("time", String.valueOf(System.currentTimeMillis() / 1000));
            return answer;
        });
        server.on("/service/trace/foreground", request -> {
            JsonObject trace = request.body.deepCopy();
            trace.addProperty("time", System.currentTimeMillis() / 1000);
            store.add("foregroundTraces", trace);
            return Server.ok();
        });
        server.on("/service/location/cities", request -> {
            JsonObject answer = Server.ok();
            JsonArray cities = new JsonArray();
            store.list("cityGroups").forEach(cities::add);
            answer.add("cities", cities);
            answer.addProperty("var_city", "city");
            return answer;
        });
        server.on("/service/album/conf", request -> {
            JsonObject answer = Server.ok();
            answer.add("conf", store.list("albumConf").get(0));
            return answer;
        });
        server.on("/service/ad/popup", request -> {
            JsonObject answer = Server.ok();
            JsonArray ads = new JsonArray();
            store.list("popupAds").forEach(ads::add);
            answer.add("ads", ads);
            return answer;
        });
    }
}
