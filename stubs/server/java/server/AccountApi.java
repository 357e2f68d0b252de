/*
 * Part of the server stand-in (see Server): accounts -- log in by phone or account with the
 * stored password, which opens a session, and the signed-in user's info, profile and property.
 */
package server;

import com.google.gson.JsonObject;

class AccountApi {
    /** A user as the app reads it: every stored field but the password. */
    static JsonObject publicUser(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        return copy;
    }

    /** The fields the app keeps as the user's property (money, points, VIP). */
    static JsonObject property(JsonObject user) {
        JsonObject property = new JsonObject();
        for (String field : new String[] {"userId", "phone", "point", "coin", "super_vip", "vip_expire", "call_price", "rmb"}) {
            if (user.has(field)) {
                property.add(field, user.get(field));
            }
        }
        property.add("userId", user.get("id"));
        if (!user.has("phone")) {
            // the app reads "null" as "no phone bound"
            property.add("phone", com.google.gson.JsonNull.INSTANCE);
        }
        return property;
    }

    static JsonObject loggedIn(Store store, JsonObject user) {
        JsonObject answer = Server.ok();
        answer.addProperty("X-MEET-USER-TOKEN", store.openSession(user.get("id").getAsInt()));
        answer.add("user", publicUser(user));
        answer.add("userRonglian", MessagingApi.userRonglian(store, user.get("id").getAsInt()));
        return answer;
    }

    static void register(Server server) {
        Store store = server.store;
        server.on("/api/login/phone", request -> {
            JsonObject user = store.find("users", "phone", request.param("phone"));
            if (user == null || !user.get("password").getAsString().equals(request.param("password"))) {
                return Server.error(5, "手机号或密码错误");
            }
            return loggedIn(store, user);
        });
        server.on("/api/login", request -> {
            String account = request.param("account");
            JsonObject user = store.find("users", "phone", account);
            if (user == null) {
                user = store.find("users", "email", account);
            }
            if (user == null || !user.get("password").getAsString().equals(request.param("password"))) {
                return Server.error(5, "账号或密码错误");
            }
            return loggedIn(store, user);
        });
        server.on("/service/auth/login2session", request ->
                request.userId == 0 ? Server.error(12, "请先登录") : Server.ok());
        server.on("/service/auth/logoutsession", request -> {
            store.closeSession(request.token);
            return Server.ok();
        });
        server.on("/api/user", request -> {
            JsonObject user = store.find("users", "id", request.param("userId"));
            if (user == null) {
                return Server.error(5, "用户不存在");
            }
            JsonObject answer = Server.ok();
            answer.add("user", publicUser(user));
            if (user.get("id").getAsInt() == request.userId) {
                answer.add("userProperty", property(user));
                answer.add("userRonglian", MessagingApi.userRonglian(store, request.userId));
            }
            return answer;
        });
        server.on("/service/user/property", request -> {
            JsonObject user = store.find("users", "id", request.param("userId"));
            if (user == null || user.get("id").getAsInt() != request.userId) {
                return Server.error(12, "请先登录");
            }
            JsonObject answer = Server.ok();
            answer.add("userProperty", property(user));
            JsonObject marker = property(user);
            answer.add("_property", marker);
            return answer;
        });
        server.on("/service/user/modifyproperty", request -> {
            JsonObject user = store.find("users", "id", request.userId);
            if (user == null || request.intParam("userId", 0) != request.userId) {
                return Server.error(12, "请先登录");
            }
            if (request.param("callPrice") != null) {
                user.addProperty("call_price", request.param("callPrice"));
            }
            JsonObject answer = Server.ok();
            answer.add("userProperty", property(user));
            return answer;
        });
    }
}
