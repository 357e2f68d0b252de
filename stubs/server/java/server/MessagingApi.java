/*
 * Part of the server stand-in (see Server): the requests of one area -- messaging. The users' IM
 * accounts (given with the IM config), the call permission between two users (favor, friendship,
 * the callee's IM account), friends and contacts from the follows, chat groups with their members,
 * name and notices, and the unread badges.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

class MessagingApi {
    /** Favor two users need before they may call each other (unless they follow each other). */
    static final int CALL_FAVOR = 100;

    /** The user's IM account, opened on first use. */
    static JsonObject imAccount(Store store, int userId) {
        synchronized (store) {
            JsonObject account = store.find("imAccounts", "userId", userId);
            if (account == null) {
                account = new JsonObject();
                account.addProperty("userId", userId);
                account.addProperty("voip_account", String.format("8001%08d", userId));
                account.addProperty("voip_pwd", UUID.randomUUID().toString().substring(0, 8));
                account.addProperty("sub_account_sid", UUID.randomUUID().toString().replace("-", ""));
                account.addProperty("sub_token", UUID.randomUUID().toString().replace("-", ""));
                store.add("imAccounts", account);
            }
            return account;
        }
    }

    /** The IM account as the app reads it ("userRonglian"). */
    static JsonObject userRonglian(Store store, int userId) {
        JsonObject account = imAccount(store, userId);
        JsonObject answer = new JsonObject();
        answer.addProperty("user_id", String.valueOf(userId));
        for (String field : new String[] {"voip_account", "voip_pwd", "sub_account_sid", "sub_token"}) {
            answer.add(field, account.get(field));
        }
        return answer;
    }

    /** A user id of a stored follow or blacklisting, under either spelling the areas use (userId or user_id). */
    static int side(JsonObject item, boolean to) {
        String camel = to ? "toUserId" : "userId";
        String snake = to ? "to_user_id" : "user_id";
        return item.has(camel) ? item.get(camel).getAsInt() : item.has(snake) ? item.get(snake).getAsInt() : 0;
    }

    static boolean follows(Store store, int userId, int toUserId) {
        return !store.where("follows", f -> side(f, false) == userId && side(f, true) == toUserId).isEmpty();
    }

    static boolean blacks(Store store, int userId, int toUserId) {
        return !store.where("blacks", f -> side(f, false) == userId && side(f, true) == toUserId).isEmpty();
    }

    /** Ids of the users that userId follows (outgoing) or that follow userId, without repeats. */
    static List<Integer> related(Store store, int userId, boolean outgoing) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (JsonObject follow : store.list("follows")) {
            if (side(follow, !outgoing) == userId) {
                ids.add(side(follow, outgoing));
            }
        }
        return new ArrayList<>(ids);
    }

    /**
     * A user as the lists read it (UserBean): the public fields (a teacher's with the teacher's
     * details: rating, prices) plus user_id and the friendship seen from me.
     */
    static JsonObject userBean(Store store, JsonObject user, int me) {
        JsonObject bean = AccountApi.publicUser(user);
        int id = user.get("id").getAsInt();
        if ("1".equals(ProfileApi.text(user, "is_teacher"))) {
            bean.add("teacher", ProfileApi.teacher(store, user));
        }
        bean.addProperty("user_id", String.valueOf(id));
        bean.add("friendship", friendship(store, me, id));
        return bean;
    }

    static JsonObject friendship(Store store, int userId, int toUserId) {
        JsonObject friendship = new JsonObject();
        friendship.addProperty("user_id", String.valueOf(userId));
        friendship.addProperty("to_user_id", String.valueOf(toUserId));
        friendship.addProperty("user_follow", follows(store, userId, toUserId) ? "1" : "0");
        friendship.addProperty("to_user_follow", follows(store, toUserId, userId) ? "1" : "0");
        friendship.addProperty("user_blacklist", blacks(store, userId, toUserId) ? "1" : "0");
        friendship.addProperty("to_user_blacklist", blacks(store, toUserId, userId) ? "1" : "0");
        return friendship;
    }

    static JsonArray users(Store store, List<Integer> ids, int me) {
        JsonArray array = new JsonArray();
        for (int id : ids) {
            JsonObject user = store.find("users", "id", id);
            if (user != null) {
                array.add(userBean(store, user, me));
            }
        }
        return array;
    }

    static List<JsonObject> asList(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        array.forEach(item -> list.add(item.getAsJsonObject()));
        return list;
    }

    static boolean isMember(Store store, int groupId, int userId) {
        return !store.where("groupMembers", m -> m.get("groupId").getAsInt() == groupId && m.get("userId").getAsInt() == userId).isEmpty();
    }

    /** A group as the screens read it (InfoBean, GroupBean): every field a string. */
    static JsonObject groupBean(JsonObject group) {
        JsonObject bean = new JsonObject();
        group.entrySet().forEach(e -> bean.addProperty(e.getKey(), e.getValue().getAsString()));
        bean.addProperty("group_id", group.get("id").getAsString());
        return bean;
    }

    /** The group's latest notice, or null. */
    static JsonObject latestNotice(Store store, int groupId) {
        List<JsonObject> notices = store.where("groupNotices", n -> n.get("groupId").getAsInt() == groupId);
        return notices.isEmpty() ? null : notices.get(notices.size() - 1);
    }

    /** The user's badges with their unread count: the events since the sum last read. */
    static JsonArray badges(Store store, int userId) {
        JsonArray array = new JsonArray();
        for (JsonObject badge : store.where("badges", b -> b.get("user_id").getAsInt() == userId)) {
            JsonObject item = badge.deepCopy();
            String position = badge.get("position").getAsString();
            List<JsonObject> reads = store.where("badgeReads", r -> r.get("user_id").getAsInt() == userId
                    && r.get("position").getAsString().equals(position));
            int read = reads.isEmpty() ? 0 : reads.get(0).get("sum").getAsInt();
            item.addProperty("count", Math.max(0, badge.get("sum").getAsInt() - read));
            array.add(item);
        }
        return array;
    }

    static void register(Server server) {
        Store store = server.store;

        // The signed-in user's IM settings: the IM account the app logs in with.
        server.on("/service/im/config", request -> {
            if (request.userId == 0 || request.userId != request.intParam("userId", 0)) {
                return Server.error(12, "请先登录");
            }
            JsonObject answer = Server.ok();
            answer.add("userRonglian", userRonglian(store, request.userId));
            return answer;
        });
        // The IM cloud's copy of a group, as the server registers its groups there: the members' IM accounts.
        server.on("/service/im/group/members", request -> {
            JsonObject group = store.find("groups", "group_id_ronglian", request.param("id"));
            if (group == null) {
                return Server.error(5, "群不存在");
            }
            JsonArray members = new JsonArray();
            store.where("groupMembers", m -> m.get("groupId").getAsInt() == group.get("id").getAsInt())
                    .forEach(m -> members.add(imAccount(store, m.get("userId").getAsInt()).get("voip_account")));
            JsonObject answer = Server.ok();
            answer.add("members", members);
            return answer;
        });
        // Pending messages go out through the IM channel; the answer carries the unread badges.
        server.on("/service/im/pull", request -> {
            if (request.userId == 0 || request.userId != request.intParam("userId", 0)) {
                return Server.error(12, "请先登录");
            }
            JsonObject answer = Server.ok();
            answer.add("_badge", badges(store, request.userId));
            return answer;
        });

        server.on("/service/call/permission", request -> {
            int userId = request.intParam("userId", 0);
            int toUserId = request.intParam("toUserId", 0);
            JsonObject toUser = store.find("users", "id", toUserId);
            if (request.userId == 0 || request.userId != userId) {
                return Server.error(12, "请先登录");
            }
            if (toUser == null) {
                return Server.error(5, "用户不存在");
            }
            List<JsonObject> favors = store.where("favors", f -> f.get("userId").getAsInt() == userId
                    && f.get("toUserId").getAsInt() == toUserId);
            JsonObject answer = Server.ok();
            answer.addProperty("favor", String.valueOf(favors.isEmpty() ? 0 : favors.get(0).get("favor").getAsInt()));
            answer.addProperty("callFavor", String.valueOf(CALL_FAVOR));
            answer.addProperty("favorTips", "聊天、送花和打赏都会增加亲密度，亲密度达到" + CALL_FAVOR + "或相互关注后可以通话");
            answer.addProperty("callPrice", toUser.has("call_price") ? toUser.get("call_price").getAsString() : "0");
            answer.add("friendship", friendship(store, userId, toUserId));
            answer.add("userRonglian", userRonglian(store, toUserId));
            return answer;
        });

        // Friends: the users I follow who follow me too, with the counts of the friends screen.
        server.on("/service/friendship/friends", request -> {
            int userId = request.intParam("userId", 0);
            List<Integer> following = related(store, userId, true);
            List<Integer> fans = related(store, userId, false);
            List<Integer> friends = new ArrayList<>(following);
            friends.retainAll(fans);
            JsonObject answer = Server.ok();
            answer.add("friends", Store.page(asList(users(store, friends, userId)), request.intParam("page", 1), request.intParam("size", 20)));
            answer.addProperty("friendsNum", friends.size());
            answer.addProperty("followedNum", following.size());
            answer.addProperty("fansNum", fans.size());
            answer.addProperty("groupsNum", store.where("groupMembers", m -> m.get("userId").getAsInt() == userId).size());
            answer.addProperty("time", System.currentTimeMillis() / 1000);
            return answer;
        });
        // Contacts: everybody I follow or who follows me.
        server.on("/service/friendship/contacts", request -> {
            int userId = request.intParam("userId", 0);
            Set<Integer> ids = new LinkedHashSet<>(related(store, userId, true));
            ids.addAll(related(store, userId, false));
            JsonObject answer = Server.ok();
            answer.add("groups", Store.page(asList(users(store, new ArrayList<>(ids), userId)), request.intParam("page", 1), request.intParam("size", 20)));
            answer.addProperty("time", System.currentTimeMillis() / 1000);
            return answer;
        });

        // Groups: the groups I am in, one group with its latest notice, its members, the check
        // before a group chat opens, renaming and notices (owner only).
        server.on("/service/group/all", request -> {
            int userId = request.intParam("userId", 0);
            JsonArray groups = new JsonArray();
            for (JsonObject group : store.list("groups")) {
                if (isMember(store, group.get("id").getAsInt(), userId)) {
                    groups.add(groupBean(group));
                }
            }
            JsonObject answer = Server.ok();
            answer.add("groups", groups);
            answer.addProperty("time", System.currentTimeMillis() / 1000);
            return answer;
        });
        server.on("/service/group", request -> {
            JsonObject group = store.find("groups", "id", request.intParam("id", 0));
            if (group == null) {
                return Server.error(5, "群不存在");
            }
            JsonObject answer = Server.ok();
            answer.add("group", groupBean(group));
            JsonObject notice = latestNotice(store, group.get("id").getAsInt());
            if (notice != null) {
                answer.add("notice", notice);
            }
            return answer;
        });
        server.on("/service/group/members", request -> {
            int groupId = request.intParam("id", 0);
            List<Integer> ids = new ArrayList<>();
            store.where("groupMembers", m -> m.get("groupId").getAsInt() == groupId).forEach(m -> ids.add(m.get("userId").getAsInt()));
            JsonObject answer = Server.ok();
            answer.add("members", users(store, ids, request.userId));
            return answer;
        });
        server.on("/service/group/check", request -> {
            JsonObject group = store.find("groups", "id", request.intParam("id", 0));
            if (group == null) {
                return Server.error(5, "群不存在");
            }
            if (request.userId == 0 || !isMember(store, group.get("id").getAsInt(), request.userId)) {
                return Server.error(5, "你不是该群成员");
            }
            JsonObject answer = Server.ok();
            answer.add("group", groupBean(group));
            return answer;
        });
        server.on("/service/group/modify", request -> {
            JsonObject group = store.find("groups", "id", request.intParam("groupId", 0));
            String name = request.param("name");
            if (group == null) {
                return Server.error(5, "群不存在");
            }
            if (group.get("user_id").getAsInt() != request.userId) {
                return Server.error(5, "只有群主可以修改群名称");
            }
            if (name == null || name.trim().isEmpty()) {
                return Server.error(5, "群名称不能为空");
            }
            group.addProperty("name", name.trim());
            JsonObject answer = Server.ok();
            answer.add("group", groupBean(group));
            return answer;
        });
        server.on("/service/group/addnotice", request -> {
            int groupId = request.intParam("groupId", 0);
            JsonObject group = store.find("groups", "id", groupId);
            if (group == null) {
                return Server.error(5, "群不存在");
            }
            if (group.get("user_id").getAsInt() != request.userId) {
                return Server.error(5, "只有群主可以发布群公告");
            }
            String title = request.param("title");
            String content = request.param("content");
            if (title == null || title.trim().isEmpty() || content == null || content.trim().isEmpty()) {
                return Server.error(5, "请填写公告标题和内容");
            }
            JsonObject notice = new JsonObject();
            notice.addProperty("groupId", groupId);
            notice.addProperty("title", title);
            notice.addProperty("content", content);
            notice.addProperty("img", request.param("img") == null ? "" : request.param("img"));
            notice.addProperty("create_time", ShopApi.now());
            notice.addProperty("link", "");
            store.add("groupNotices", notice);
            notice.addProperty("id", notice.get("id").getAsString());
            JsonObject answer = Server.ok();
            answer.add("notice", notice);
            return answer;
        });

        // Unread badges of the signed-in user, and the sums the user has now read.
        server.on("/service/badge/unread", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            JsonObject answer = Server.ok();
            answer.add("_badge", badges(store, request.userId));
            return answer;
        });
        server.on("/service/badge/read", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            if (request.body.has("positions")) {
                request.body.getAsJsonArray("positions").forEach(item -> {
                    String position = item.getAsJsonObject().get("position").getAsString();
                    int sum = item.getAsJsonObject().get("sum").getAsInt();
                    store.remove("badgeReads", r -> r.get("user_id").getAsInt() == request.userId
                            && r.get("position").getAsString().equals(position));
                    JsonObject read = new JsonObject();
                    read.addProperty("user_id", request.userId);
                    read.addProperty("position", position);
                    read.addProperty("sum", sum);
                    store.add("badgeReads", read);
                });
            }
            JsonObject answer = Server.ok();
            answer.add("_badge", badges(store, request.userId));
            return answer;
        });
    }
}
