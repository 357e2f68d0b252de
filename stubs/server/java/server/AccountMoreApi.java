/*
 * Part of the server stand-in (see Server): the rest of the accounts -- SMS verification codes
 * (kept in the stand-in's own outbox instead of being texted), registering by phone, WeChat
 * sign-in (refused: no WeChat server here), binding a phone, changing and resetting the password,
 * modifying the profile, the agreements' pages, the teacher certification with its application,
 * and the signature check of linked apps that sign in through this one.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

class AccountMoreApi {
    /** The newest code texted to the phone and not used yet, or null. */
    static String pendingCode(Store store, String phone) {
        List<JsonObject> sent = store.where("smsOutbox", sms -> sms.get("phone").getAsString().equals(phone) && !sms.get("used").getAsBoolean());
        return sent.isEmpty() ? null : sent.get(sent.size() - 1).get("code").getAsString();
    }

    /** Refuses a missing or wrong code for the phone (errorCode 5), else null. */
    static JsonObject checkCode(Store store, String phone, String code) {
        String pending = phone == null ? null : pendingCode(store, phone);
        if (pending == null || !pending.equals(code)) {
            return Server.error(5, "验证码错误");
        }
        return null;
    }

    /** Texts a new code to the phone (into the outbox). */
    static void textCode(Store store, String phone) {
        JsonObject sms = new JsonObject();
        sms.addProperty("phone", phone);
        sms.addProperty("code", String.format("%04d", ThreadLocalRandom.current().nextInt(10000)));
        sms.addProperty("text", "您的验证码是" + sms.get("code").getAsString());
        sms.addProperty("time", System.currentTimeMillis() / 1000);
        sms.addProperty("used", false);
        store.add("smsOutbox", sms);
    }

    static void useCode(Store store, String phone) {
        for (JsonObject sms : store.where("smsOutbox", sms -> sms.get("phone").getAsString().equals(phone))) {
            sms.addProperty("used", true);
        }
    }

    static JsonObject newUser(String nickname, String password) {
        JsonObject user = new JsonObject();
        user.addProperty("nickname", nickname);
        user.addProperty("password", password);
        user.addProperty("gender", 1);
        user.addProperty("portrait", 0);
        user.addProperty("city", "");
        user.addProperty("call_price", "0");
        user.addProperty("is_teacher", "0");
        user.addProperty("description", "");
        user.addProperty("tags", "");
        user.addProperty("album", "");
        for (String field : new String[] {"coin", "rmb", "point", "super_vip", "vip_expire"}) {
            user.addProperty(field, 0);
        }
        return user;
    }

    static JsonObject badPassword(String password) {
        if (password == null || password.length() < 4 || password.length() > 16) {
            return Server.error(5, "请输入4~16位密码");
        }
        return null;
    }

    static JsonObject badNickname(Store store, String nickname) {
        if (nickname == null || nickname.trim().isEmpty()) {
            return Server.error(5, "请输入用户昵称");
        }
        if (store.find("users", "nickname", nickname) != null) {
            return Server.error(5, "该昵称已被使用");
        }
        return null;
    }

    /** Joins a JSON array (or takes a plain value) into one string. */
    static String joined(JsonElement value, String separator) {
        if (!value.isJsonArray()) {
            return value.getAsString();
        }
        StringBuilder text = new StringBuilder();
        for (JsonElement item : value.getAsJsonArray()) {
            if (text.length() > 0) {
                text.append(separator);
            }
            text.append(item.getAsString());
        }
        return text.toString();
    }

    static JsonObject certificationAnswer(Store store, int userId) {
        JsonObject answer = Server.ok();
        JsonObject conf = store.list("certificationConf").get(0);
        answer.add("certification", store.find("certifications", "user_id", userId));
        answer.add("tips", conf.get("tips"));
        answer.add("agreement_version", conf.get("agreement_version"));
        answer.addProperty("agreement_link", System.getProperty("app.server", "http://127.0.0.1:8089") + conf.get("agreement_path").getAsString());
        return answer;
    }

    static void register(Server server) {
        Store store = server.store;
        server.on("/service/phone/checkcode", request -> {
            String phone = request.param("phone");
            if (phone == null || !phone.matches("(\\d{11})|(\\+\\d{3,})")) {
                return Server.error(5, "手机号不正确");
            }
            textCode(store, phone);
            return Server.ok();
        });
        // The stand-in's outbox: the texts it would have sent to a phone (for the tests).
        server.on("/sms/outbox", request -> {
            JsonObject answer = Server.ok();
            JsonArray messages = new JsonArray();
            store.where("smsOutbox", sms -> sms.get("phone").getAsString().equals(request.param("phone"))).forEach(messages::add);
            answer.add("messages", messages);
            return answer;
        });
        server.on("/service/register/phonecheck", request -> {
            String phone = request.param("phone");
            if (store.find("users", "phone", phone) != null) {
                return Server.error(5, "该手机号已注册");
            }
            JsonObject refused = checkCode(store, phone, request.param("checkCode"));
            return refused != null ? refused : Server.ok();
        });
        server.on("/api/register/phone", request -> {
            String phone = request.param("phone");
            if (store.find("users", "phone", phone) != null) {
                return Server.error(5, "该手机号已注册");
            }
            JsonObject refused = checkCode(store, phone, request.param("checkCode"));
            if (refused == null) {
                refused = badPassword(request.param("password"));
            }
            if (refused == null) {
                refused = badNickname(store, request.param("nickname"));
            }
            if (refused != null) {
                return refused;
            }
            useCode(store, phone);
            JsonObject user = newUser(request.param("nickname"), request.param("password"));
            user.addProperty("phone", phone);
            return AccountApi.loggedIn(store, store.add("users", user));
        });
        // Signing in with WeChat needs WeChat's own server to turn the app's code into a user: the
        // stand-in has none and refuses (13: the app shows the detail).
        server.on("/api/login/weixin", request -> Server.error(13, "微信登录暂不可用"));
        server.on("/api/binding/phone", request -> {
            JsonObject user = store.find("users", "id", request.userId);
            if (user == null) {
                return Server.error(12, "请先登录");
            }
            String phone = request.param("phone");
            JsonObject owner = store.find("users", "phone", phone);
            if (owner != null && owner != user) {
                return Server.error(5, "该手机号已被绑定");
            }
            JsonObject refused = checkCode(store, phone, request.param("checkCode"));
            if (refused != null) {
                return refused;
            }
            useCode(store, phone);
            user.addProperty("phone", phone);
            return Server.ok();
        });
        server.on("/service/user/changepwd", request -> {
            JsonObject user = store.find("users", "id", request.userId);
            if (user == null) {
                return Server.error(12, "请先登录");
            }
            String stored = user.has("password") ? user.get("password").getAsString() : "";
            if (!stored.isEmpty() && !stored.equals(request.param("oldPwd"))) {
                return Server.error(5, "原密码错误");
            }
            String password = request.param("newPwd");
            if (password == null || !password.equals(request.param("rePwd"))) {
                return Server.error(5, "两次输入的密码不一致");
            }
            JsonObject refused = badPassword(password);
            if (refused != null) {
                return refused;
            }
            user.addProperty("password", password);
            return Server.ok();
        });
        // Forgotten password (忘记密码 on the login screen): a form that texts a code to the account's
        // phone, then sets the new password once the code is right.
        server.on("/www/account/forgetpwd", request -> {
            String phone = request.param("phone");
            String code = request.param("checkCode");
            JsonObject user = phone == null ? null : store.find("users", "phone", phone);
            String notice = "填写手机号并提交，收到验证码后填写验证码和新密码再提交";
            if (phone != null && user == null) {
                notice = "该手机号未注册";
            } else if (user != null && (code == null || code.isEmpty())) {
                textCode(store, phone);
                notice = "验证码已发送";
            } else if (user != null) {
                JsonObject refused = checkCode(store, phone, code);
                if (refused == null) {
                    refused = badPassword(request.param("password"));
                }
                if (refused == null) {
                    useCode(store, phone);
                    user.addProperty("password", request.param("password"));
                }
                notice = refused == null ? "密码已重置，请返回登录" : refused.get("errorDetail").getAsString();
            }
            return ConcertApi.webPage("忘记密码", "<p>" + notice + "</p><form method=\"get\">"
                    + "<p>手机号 <input name=\"phone\" value=\"" + (user == null ? "" : phone) + "\"></p>"
                    + "<p>验证码 <input name=\"checkCode\"></p><p>新密码 <input name=\"password\" type=\"password\"></p>"
                    + "<p><input type=\"submit\" value=\"提交\"></p></form>");
        });
        server.on("/service/user/modifyprofile", request -> {
            JsonObject user = store.find("users", "id", request.userId);
            if (user == null) {
                return Server.error(12, "请先登录");
            }
            JsonObject body = request.body;
            for (String field : new String[] {"gender", "portrait", "birthday", "description"}) {
                if (body.has(field) && !body.get(field).isJsonNull()) {
                    user.add(field, body.get(field));
                }
            }
            if (body.has("album")) {
                user.addProperty("album", joined(body.get("album"), ","));
            }
            if (body.has("tags")) {
                user.addProperty("tags", joined(body.get("tags"), " "));
            }
            JsonObject answer = Server.ok();
            answer.add("user", AccountApi.publicUser(user));
            return answer;
        });
        // Another app asks to sign in through this one: its package and signature must be a linked app's.
        server.on("/service/app/signverify", request -> {
            JsonObject app = store.find("linkedApps", "bid", request.param("bid"));
            if (app == null || !app.get("sign").getAsString().equals(request.param("sign"))) {
                return Server.error(201, "应用签名校验失败");
            }
            return Server.ok();
        });
        // The agreements' pages (HTML): registering, and the teacher certification.
        for (String name : new String[] {"register", "teacher"}) {
            server.on("/www/agreement/" + name, request -> new Server.Raw("text/html; charset=utf-8",
                    store.find("agreements", "name", name).get("html").getAsString().getBytes(StandardCharsets.UTF_8)));
        }
        server.on("/service/teacher/certification", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            return certificationAnswer(store, request.userId);
        });
        server.on("/service/teacher/apply", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            for (String field : new String[] {"idCardF", "idCardB", "teachTags", "wxId"}) {
                String value = request.param(field);
                if (value == null || value.isEmpty()) {
                    return Server.error(5, "请填写完整的认证资料");
                }
            }
            JsonObject certification = store.find("certifications", "user_id", request.userId);
            if (certification != null && "ACCEPTED".equals(certification.get("status").getAsString())) {
                return Server.error(5, "您已通过老师认证");
            }
            if (certification == null) {
                certification = new JsonObject();
                certification.addProperty("user_id", String.valueOf(request.userId));
                store.add("certifications", certification);
                certification.addProperty("id", certification.get("id").getAsString());
            }
            certification.addProperty("teach_tags", request.param("teachTags"));
            certification.addProperty("id_card_f", request.param("idCardF"));
            certification.addProperty("id_card_b", request.param("idCardB"));
            certification.addProperty("wx_id", request.param("wxId"));
            certification.addProperty("teach_age", request.param("teachAge") != null ? request.param("teachAge") : "0");
            certification.addProperty("more_photos", request.param("morePhotos") != null ? request.param("morePhotos") : "");
            certification.addProperty("agreement_version", request.param("agreementVersion"));
            certification.addProperty("status", "APPLY");
            certification.addProperty("review_remark", "");
            certification.addProperty("create_time", String.valueOf(System.currentTimeMillis() / 1000));
            JsonObject answer = Server.ok();
            answer.add("certification", certification);
            return answer;
        });
    }
}
