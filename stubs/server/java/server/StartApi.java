/*
 * Part of the server stand-in (see Server): what the app asks for when it starts -- the system
 * configuration with the server's time, the open cities, the album limits, start-up ads and the
 * foreground report.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

class StartApi {
    /**
     * A stored attachment: uploaded bytes ("data", base64, with "type"), a seeded sound ("hz": a
     * tone of that pitch) or a seeded picture ("color": a PNG of that colour at the size asked
     * for, default 64x64).
     */
    static Object attachment(Store store, Server.Request request) throws Exception {
        JsonObject item = store.find("attachments", "id", request.param("id"));
        if (item == null) {
            return null;
        }
        if (item.has("data")) {
            return new Server.Raw(item.get("type").getAsString(), Base64.getDecoder().decode(item.get("data").getAsString()));
        }
        if (item.has("hz")) {
            return new Server.Raw("audio/wav", MusicApi.tone(item.get("hz").getAsInt()));
        }
        int width = 64, height = 64;
        String size = request.param("size");
        if (size != null && size.matches("\\d+x\\d+") && !size.startsWith("0")) {
            width = Integer.parseInt(size.split("x")[0]);
            height = Math.max(1, Integer.parseInt(size.split("x")[1]));
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.decode(item.get("color").getAsString()));
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Server.Raw("image/png", png.toByteArray());
    }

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
        server.on("/gateway/img", request -> attachment(store, request));
        server.on("/gateway/attachment", request -> attachment(store, request));
        server.on("/service/ad/popup", request -> {
            JsonObject answer = Server.ok();
            JsonArray ads = new JsonArray();
            store.list("popupAds").forEach(ads::add);
            answer.add("ads", ads);
            return answer;
        });
    }
}
