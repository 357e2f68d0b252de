/*
 * Part of the server stand-in (see Server): the requests of one area -- concerts and micro-lessons
 * ("weike") as activities: the list, their details and web pages, taking part (an order with its
 * pay trade, which stays unpaid as no payment ever arrives here), the orders of the user and of the
 * teacher who launched them, comments and supporters; and the classroom posts with their comments
 * and likes.
 * Supporters are the users whose orders are paid; the places taken are the tickets they hold.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static server.ShopApi.link;
import static server.ShopApi.money;
import static server.ShopApi.now;
import static server.ShopApi.page;
import static server.ShopApi.text;

/**
 * Registers handlers on the server that read and write its shared store and turn stored records
 * into the shapes the app reads; the shown helpers copy a record before adding derived fields such
 * as the launcher, supporters, places taken and tickets ordered per price. Orders are checked
 * against signUpRefusal and the places left inside a block synchronized on the store, then stored
 * as ORDER with a thirty-minute expiry. pay records a pay trade without changing the order, so
 * supporter and ticket counts come only from orders whose status is PAID or FINISHED, which this
 * code never sets. Posting comments and likes needs a signed-in user.
 */
class ConcertApi {
    /** An order is kept unpaid this long before it expires (seconds). */
    private static final long PAY_WINDOW = 30 * 60;

    /** The times of the seeds and the app: China time. */
    static long millis(String time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            return format.parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    static boolean paid(JsonObject trade) {
        return text(trade, "status").equals("PAID") || text(trade, "status").equals("FINISHED");
    }

    static int intOf(JsonObject item, String field) {
        String value = text(item, field);
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    /** A user as the lists of this area read him (UserBean): every stored field but the password. */
    static JsonObject shownUser(Store store, String userId) {
        JsonObject user = store.find("users", "id", userId);
        if (user == null) {
            return null;
        }
        JsonObject shown = AccountApi.publicUser(user);
        // a teacher with the teacher's details (rating, prices), as the user lists draw them
        if ("1".equals(text(user, "is_teacher"))) {
            shown.add("teacher", ProfileApi.teacher(store, user));
        }
        return shown;
    }

    /** Why an activity (concert or weike) takes no sign-ups now (ended, not yet open, closed), or null. */
    static String signUpRefusal(JsonObject activity) {
        long now = System.currentTimeMillis();
        String status = text(activity, "status");
        if (!status.equals("FINANCING") && !status.equals("SUCCESSFUL")) {
            return "活动已结束";
        }
        if (now < millis(text(activity, "begin_time"))) {
            return "活动尚未开放报名";
        }
        if (now > millis(text(activity, "end_time"))) {
            return "报名已结束";
        }
        return null;
    }

    /** The paid orders of an activity, newest first. */
    static List<JsonObject> paidTrades(Store store, String kind, String field, String id) {
        return ShopApi.newestFirst(store.where(kind, t -> text(t, field).equals(id) && paid(t)));
    }

    static int places(List<JsonObject> trades) {
        int sum = 0;
        for (JsonObject trade : trades) {
            sum += intOf(trade, "quantity");
        }
        return sum;
    }

    /** The supporters of an activity: each paid order's user, with its tickets and check-in. */
    static List<JsonObject> supporters(Store store, List<JsonObject> trades) {
        List<JsonObject> users = new ArrayList<>();
        for (JsonObject trade : trades) {
            JsonObject user = shownUser(store, text(trade, "user_id"));
            if (user != null) {
                user.addProperty("user_id", text(trade, "user_id"));
                user.addProperty("quantity", text(trade, "quantity"));
                user.addProperty("checkin", text(trade, "checkin").isEmpty() ? "0" : text(trade, "checkin"));
                users.add(user);
            }
        }
        return users;
    }

    /** The launcher and the distinct supporters (newest first) of an activity, and its places taken. */
    static void addPeople(Store store, JsonObject shown, List<JsonObject> trades) {
        shown.add("user", shownUser(store, text(shown, "user_id")));
        JsonArray supportUsers = new JsonArray();
        Map<String, JsonObject> distinct = new LinkedHashMap<>();
        for (JsonObject user : supporters(store, trades)) {
            distinct.putIfAbsent(text(user, "user_id"), user);
        }
        distinct.values().forEach(supportUsers::add);
        shown.add("supportUsers", supportUsers);
        shown.addProperty("support_num", String.valueOf(places(trades)));
    }

    /** A concert as the app reads it (PFConcertDetailActivity.Bean). */
    static JsonObject shownConcert(Store store, JsonObject concert) {
        JsonObject shown = concert.deepCopy();
        shown.addProperty("share_link", link(text(concert, "share_link")));
        addPeople(store, shown, paidTrades(store, "concertTrades", "concert_id", text(concert, "id")));
        return shown;
    }

    /** A weike as the app reads it (PFClassDetailActivity.Bean: the counts are numbers). */
    static JsonObject shownWeike(Store store, JsonObject weike) {
        JsonObject shown = weike.deepCopy();
        addPeople(store, shown, paidTrades(store, "weikeTrades", "weike_id", text(weike, "id")));
        shown.addProperty("support_num", Integer.parseInt(text(shown, "support_num")));
        return shown;
    }

    /** The pay options, tips and links of activity orders. */
    static JsonObject options(Store store) {
        JsonObject options = store.list("concertOptions").get(0).deepCopy();
        options.addProperty("serviceLink", link(text(options, "serviceLink")));
        return options;
    }

    /** A ticket price as the app reads it (PriceBean), with the tickets paid for it. */
    static JsonObject shownPrice(Store store, JsonObject price) {
        JsonObject shown = price.deepCopy();
        int ordered = 0;
        for (JsonObject trade : store.where("concertTrades", t -> text(t, "concert_id").equals(text(price, "concert_id")) && paid(t))) {
            for (JsonElement line : trade.getAsJsonArray("lines")) {
                if (text(line.getAsJsonObject(), "price_id").equals(text(price, "id"))) {
                    ordered += intOf(line.getAsJsonObject(), "quantity");
                }
            }
        }
        shown.addProperty("order_num", String.valueOf(ordered));
        return shown;
    }

    /** A comment as the app reads it: its author and, for a reply, the comment replied to. */
    static JsonObject shownComment(Store store, String kind, JsonObject comment) {
        JsonObject shown = comment.deepCopy();
        JsonObject author = shownUser(store, text(comment, "user_id"));
        JsonObject user = new JsonObject();
        for (String field : new String[] {"nickname", "gender", "portrait"}) {
            user.addProperty(field, text(author, field));
        }
        shown.add("user", user);
        JsonObject parent = text(comment, "parent_id").isEmpty() ? null : store.find(kind, "id", text(comment, "parent_id"));
        if (parent != null) {
            JsonObject shownParent = new JsonObject();
            for (String field : new String[] {"id", "user_id", "content", "create_time"}) {
                shownParent.addProperty(field, text(parent, field));
            }
            JsonObject parentAuthor = shownUser(store, text(parent, "user_id"));
            for (String field : new String[] {"nickname", "gender", "portrait"}) {
                shownParent.addProperty(field, text(parentAuthor, field));
            }
            shown.add("parent", shownParent);
        } else {
            shown.remove("parent_id");
        }
        return shown;
    }

    static List<JsonObject> comments(Store store, String kind, String field, String id) {
        List<JsonObject> shown = new ArrayList<>();
        for (JsonObject comment : ShopApi.newestFirst(store.where(kind, c -> text(c, field).equals(id)))) {
            shown.add(shownComment(store, kind, comment));
        }
        return shown;
    }

    /** Posts a comment (or a reply to one of the same thing) by the signed-in user. */
    static JsonObject comment(Store store, Server.Request request, String kind, String field, String target, String targetKind) {
        if (request.userId == 0) {
            return Server.error(12, "请先登录");
        }
        String id = request.param(target);
        if (id == null || store.find(targetKind, "id", id) == null) {
            return Server.error(5, "内容不存在");
        }
        String content = request.param("content");
        if (content == null || content.trim().isEmpty() || content.length() > 200) {
            return Server.error(5, "评论内容应为1到200个字");
        }
        JsonObject comment = new JsonObject();
        comment.addProperty(field, id);
        comment.addProperty("user_id", String.valueOf(request.userId));
        String parentId = request.param("parentId");
        if (parentId != null) {
            JsonObject parent = store.find(kind, "id", parentId);
            if (parent == null || !text(parent, field).equals(id)) {
                return Server.error(5, "回复的评论不存在");
            }
            comment.addProperty("parent_id", parentId);
        }
        comment.addProperty("content", content);
        comment.addProperty("create_time", now());
        store.add(kind, comment);
        comment.addProperty("id", comment.get("id").getAsString());
        JsonObject answer = Server.ok();
        answer.add("comment", shownComment(store, kind, comment));
        return answer;
    }

    static String tradeNo(JsonObject trade) {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%03d", trade.get("id").getAsInt());
    }

    /** A concert order as the app reads it (PFConcertTradeDetailsActivity.Bean), with its concert. */
    static JsonObject shownConcertTrade(Store store, JsonObject trade) {
        JsonObject shown = trade.deepCopy();
        shown.remove("lines");
        JsonObject concert = store.find("concerts", "id", text(trade, "concert_id"));
        if (concert != null) {
            shown.add("concert", shownConcert(store, concert));
        }
        // the ticket's code is shown (and checked at the door) once the order is paid
        if (paid(trade)) {
            shown.addProperty("qrcode_link", link("/www/concert/ticket?code=" + text(trade, "code")));
        } else {
            shown.remove("code");
        }
        return shown;
    }

    /** A weike order as the app reads it (PFWeikeTradeDetailsActivity.Bean), with its weike. */
    static JsonObject shownWeikeTrade(Store store, JsonObject trade) {
        JsonObject shown = trade.deepCopy();
        JsonObject weike = store.find("weikes", "id", text(trade, "weike_id"));
        if (weike != null) {
            shown.add("weike", shownWeike(store, weike));
        }
        return shown;
    }

    static JsonObject ownTrade(Store store, Server.Request request, String kind, String field) {
        JsonObject trade = store.find(kind, "id", request.param(field));
        return trade != null && text(trade, "user_id").equals(String.valueOf(request.userId)) ? trade : null;
    }

    /** A pay trade for an unpaid order on a channel, handed to the pay SDK; it stays ORDER. */
    static JsonObject pay(Store store, Server.Request request, String kind, String field, String channel) throws Exception {
        if (request.userId == 0) {
            return Server.error(12, "请先登录");
        }
        JsonObject trade = ownTrade(store, request, kind, field);
        if (trade == null) {
            return Server.error(5, "订单不存在");
        }
        if (!text(trade, "status").equals("ORDER") || Long.parseLong(text(trade, "expire")) < System.currentTimeMillis() / 1000) {
            return Server.error(5, "订单已失效，无法支付");
        }
        JsonObject payTrade = new JsonObject();
        payTrade.addProperty(kind.equals("concertTrades") ? "concert_trade_id" : "weike_trade_id", text(trade, "id"));
        payTrade.addProperty("user_id", text(trade, "user_id"));
        payTrade.addProperty("channel", channel);
        payTrade.addProperty("total_fee", text(trade, "total_fee"));
        payTrade.addProperty("status", "ORDER");
        payTrade.addProperty("create_time", now());
        store.add("payTrades", payTrade);
        // WeChat hands it back to /service/pay/cancel as "concert<id>" or "weike<id>", which names this order alone
        // (Alipay's cancel sends it as a number)
        return ShopApi.handOff(payTrade, (channel.equals("wxpay") ? kind.replace("Trades", "") : "") + text(trade, "id"),
                text(trade, "trade_id"), text(trade, "total_fee"), channel);
    }

    /**
     * Orders a concert's tickets: a line per price, priced and checked against the places left, the
     * child tickets among them counted.
     */
    static JsonObject orderConcert(Store store, Server.Request request) {
        if (request.userId == 0) {
            return Server.error(12, "请先登录");
        }
        JsonObject concert = store.find("concerts", "id", request.param("concertId"));
        if (concert == null) {
            return Server.error(5, "活动不存在");
        }
        String refusal = signUpRefusal(concert);
        if (refusal != null) {
            return Server.error(5, refusal);
        }
        if (!request.body.has("trades") || request.body.getAsJsonArray("trades").size() == 0) {
            return Server.error(5, "你还未选择票种");
        }
        synchronized (store) {
            JsonArray lines = new JsonArray();
            BigDecimal total = BigDecimal.ZERO;
            int quantity = 0;
            int children = 0;
            for (JsonElement element : request.body.getAsJsonArray("trades")) {
                JsonObject line = element.getAsJsonObject();
                JsonObject price = store.find("concertPrices", "id", text(line, "priceId"));
                int count = intOf(line, "quantity");
                if (price == null || !text(price, "concert_id").equals(text(concert, "id")) || count <= 0) {
                    return Server.error(5, "票种不存在");
                }
                if (count > intOf(price, "limit_max")) {
                    return Server.error(5, String.format("%s每人最多%s张", text(price, "title"), text(price, "limit_max")));
                }
                if (count > intOf(price, "max_num") - intOf(shownPrice(store, price), "order_num")) {
                    return Server.error(5, String.format("%s余票不足", text(price, "title")));
                }
                JsonObject stored = new JsonObject();
                stored.addProperty("price_id", text(price, "id"));
                stored.addProperty("quantity", String.valueOf(count));
                stored.addProperty("price", text(price, "price"));
                lines.add(stored);
                total = total.add(new BigDecimal(text(price, "price")).multiply(BigDecimal.valueOf(count)));
                quantity += count;
                children += text(price, "child").equals("1") ? count : 0;
            }
            JsonObject trade = new JsonObject();
            trade.addProperty("concert_id", text(concert, "id"));
            trade.addProperty("user_id", String.valueOf(request.userId));
            trade.add("lines", lines);
            trade.addProperty("quantity", String.valueOf(quantity));
            trade.addProperty("quantity_child", String.valueOf(children));
            trade.addProperty("price", money(new BigDecimal(text(concert, "price"))));
            trade.addProperty("total_fee", money(total));
            trade.addProperty("expire", String.valueOf(System.currentTimeMillis() / 1000 + PAY_WINDOW));
            trade.addProperty("status", "ORDER");
            trade.addProperty("checkin", "0");
            trade.addProperty("create_time", now());
            store.add("concertTrades", trade);
            trade.addProperty("id", trade.get("id").getAsString());
            trade.addProperty("trade_id", tradeNo(trade));
            trade.addProperty("code", Integer.toHexString(tradeNo(trade).hashCode()).toUpperCase());
            JsonObject answer = Server.ok();
            answer.add("concertTrade", shownConcertTrade(store, trade));
            answer.add("options", options(store));
            return answer;
        }
    }

    /** Orders places of a weike, priced by the server within the limits per person and the places left. */
    static JsonObject orderWeike(Store store, Server.Request request) {
        if (request.userId == 0) {
            return Server.error(12, "请先登录");
        }
        JsonObject weike = store.find("weikes", "id", request.param("weikeId"));
        if (weike == null) {
            return Server.error(5, "课程不存在");
        }
        String refusal = signUpRefusal(weike);
        if (refusal != null) {
            return Server.error(5, refusal);
        }
        int quantity = request.intParam("quantity", 0);
        if (quantity < Math.max(1, intOf(weike, "limit_min")) || quantity > intOf(weike, "limit_max")) {
            return Server.error(5, String.format("每人可报%s到%s个名额", Math.max(1, intOf(weike, "limit_min")), text(weike, "limit_max")));
        }
        synchronized (store) {
            if (quantity > intOf(weike, "max_num") - places(paidTrades(store, "weikeTrades", "weike_id", text(weike, "id")))) {
                return Server.error(5, "名额不足");
            }
            BigDecimal price = new BigDecimal(text(weike, "price"));
            JsonObject trade = new JsonObject();
            trade.addProperty("weike_id", text(weike, "id"));
            trade.addProperty("user_id", String.valueOf(request.userId));
            trade.addProperty("quantity", String.valueOf(quantity));
            trade.addProperty("price", money(price));
            trade.addProperty("total_fee", money(price.multiply(BigDecimal.valueOf(quantity))));
            trade.addProperty("expire", String.valueOf(System.currentTimeMillis() / 1000 + PAY_WINDOW));
            trade.addProperty("status", "ORDER");
            trade.addProperty("checkin", "0");
            trade.addProperty("create_time", now());
            store.add("weikeTrades", trade);
            trade.addProperty("id", trade.get("id").getAsString());
            trade.addProperty("trade_id", tradeNo(trade));
            JsonObject answer = Server.ok();
            answer.add("weikeTrade", shownWeikeTrade(store, trade));
            return answer;
        }
    }

    /** The activities list: concerts and weikes, latest show first, with the activities' topic. */
    static JsonObject activities(Store store, Server.Request request) {
        List<JsonObject> activities = new ArrayList<>();
        for (JsonObject concert : store.list("concerts")) {
            JsonObject activity = new JsonObject();
            activity.addProperty("id", "concert" + text(concert, "id"));
            activity.addProperty("type", "concert");
            activity.addProperty("show_time", text(concert, "show_time"));
            activity.add("concert", shownConcert(store, concert));
            activities.add(activity);
        }
        for (JsonObject weike : store.list("weikes")) {
            JsonObject activity = new JsonObject();
            activity.addProperty("id", "weike" + text(weike, "id"));
            activity.addProperty("type", "weike");
            activity.addProperty("show_time", text(weike, "show_time"));
            activity.add("weike", shownWeike(store, weike));
            activities.add(activity);
        }
        activities.sort((a, b) -> text(b, "show_time").compareTo(text(a, "show_time")));
        JsonObject answer = page("activities", activities, request);
        answer.addProperty("title", "音乐活动");
        if (request.intParam("page", 1) == 1 && !store.list("activityTopics").isEmpty()) {
            JsonObject topic = store.list("activityTopics").get(0).deepCopy();
            topic.addProperty("link", link(text(topic, "link")));
            answer.add("topic", topic);
        }
        return answer;
    }

    /** A classroom post as the app reads it: counts, author, links and whether the visitor liked it. */
    static JsonObject shownPost(Store store, JsonObject post, int visitor) {
        JsonObject shown = post.deepCopy();
        String id = text(post, "id");
        shown.addProperty("like_num", String.valueOf(store.where("classroomLikes", l -> text(l, "post_id").equals(id)).size()));
        shown.addProperty("comment_num", String.valueOf(store.where("classroomComments", c -> text(c, "post_id").equals(id)).size()));
        shown.addProperty("visitor", String.valueOf(visitor));
        if (visitor != 0 && !store.where("classroomLikes", l -> text(l, "post_id").equals(id) && text(l, "user_id").equals(String.valueOf(visitor))).isEmpty()) {
            shown.addProperty("visitor_like", "1");
        }
        shown.addProperty("link", link(text(post, "link")));
        shown.addProperty("share_link", link(text(post, "share_link")));
        JsonObject author = shownUser(store, text(post, "user_id"));
        JsonObject user = new JsonObject();
        for (String field : new String[] {"nickname", "gender", "portrait"}) {
            user.addProperty(field, text(author, field));
        }
        shown.add("user", user);
        return shown;
    }

    /** The users who liked a post, newest first. */
    static JsonArray likeUsers(Store store, String postId) {
        JsonArray users = new JsonArray();
        for (JsonObject like : ShopApi.newestFirst(store.where("classroomLikes", l -> text(l, "post_id").equals(postId)))) {
            JsonObject user = shownUser(store, text(like, "user_id"));
            if (user != null) {
                user.addProperty("user_id", text(like, "user_id"));
                users.add(user);
            }
        }
        return users;
    }

    /** A page of web text: what the app's web views show for a concert or a classroom post. */
    static Server.Raw webPage(String title, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") + "</body></html>";
        return new Server.Raw("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static void register(Server server) {
        Store store = server.store;

        server.on("/service/explore/activities", request -> activities(store, request));

        // ---- concerts
        server.on("/service/concert/simple", request -> {
            JsonObject concert = store.find("concerts", "id", request.param("id"));
            if (concert == null) {
                return Server.error(5, "活动不存在");
            }
            JsonObject answer = Server.ok();
            answer.addProperty("title", text(concert, "title"));
            answer.add("concert", shownConcert(store, concert));
            JsonArray prices = new JsonArray();
            for (JsonObject price : store.where("concertPrices", p -> text(p, "concert_id").equals(text(concert, "id")))) {
                prices.add(shownPrice(store, price));
            }
            answer.add("prices", prices);
            JsonObject options = options(store);
            options.addProperty("shareLink", link(text(concert, "share_link")));
            answer.add("options", options);
            answer.add("comments", Store.page(comments(store, "concertComments", "concert_id", text(concert, "id")), 1, 3));
            answer.addProperty("link", link("/www/concert?id=" + text(concert, "id")));
            return answer;
        });
        server.on("/service/concert", request -> {
            JsonObject concert = store.find("concerts", "id", request.param("id"));
            if (concert == null) {
                return Server.error(5, "活动不存在");
            }
            JsonObject answer = Server.ok();
            answer.add("concert", shownConcert(store, concert));
            return answer;
        });
        server.on("/www/concert", request -> {
            JsonObject concert = store.find("concerts", "id", request.param("id"));
            return concert == null ? null : webPage(text(concert, "title"), "<p>" + text(concert, "location") + " " + text(concert, "show_time") + "</p>"
                    + text(concert, "description") + text(concert, "notes"));
        });
        server.on("/service/concert/comments", request -> page("comments", comments(store, "concertComments", "concert_id", request.param("id")), request));
        server.on("/service/concert/comment", request -> comment(store, request, "concertComments", "concert_id", "concertId", "concerts"));
        server.on("/service/concert/supportusers", request -> page("users",
                supporters(store, paidTrades(store, "concertTrades", "concert_id", request.param("id"))), request));
        server.on("/service/concert_trade/order3", request -> orderConcert(store, request));
        server.on("/service/alipay/concerttradepay", request -> pay(store, request, "concertTrades", "concertTradeId", "alipay"));
        server.on("/service/wxpay/concerttradepay", request -> pay(store, request, "concertTrades", "concertTradeId", "wxpay"));
        server.on("/service/concert_trade", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            JsonObject trade = ownTrade(store, request, "concertTrades", "id");
            if (trade == null) {
                return Server.error(5, "订单不存在");
            }
            JsonObject answer = Server.ok();
            answer.add("concertTrade", shownConcertTrade(store, trade));
            answer.add("options", options(store));
            return answer;
        });
        server.on("/service/concert_trade/records", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            List<JsonObject> trades = new ArrayList<>();
            for (JsonObject trade : ShopApi.newestFirst(store.where("concertTrades", t -> text(t, "user_id").equals(String.valueOf(request.userId))))) {
                trades.add(shownConcertTrade(store, trade));
            }
            return page("concertTrades", trades, request);
        });
        server.on("/service/concert/records", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            List<JsonObject> concerts = new ArrayList<>();
            for (JsonObject concert : store.where("concerts", c -> text(c, "user_id").equals(String.valueOf(request.userId)))) {
                concerts.add(shownConcert(store, concert));
            }
            concerts.sort((a, b) -> text(b, "show_time").compareTo(text(a, "show_time")));
            return page("concerts", concerts, request);
        });
        server.on("/service/concert/trades2", request -> {
            JsonObject concert = store.find("concerts", "id", request.param("id"));
            if (concert == null || !text(concert, "user_id").equals(String.valueOf(request.userId))) {
                return Server.error(5, "只有活动发起人可以查看报名");
            }
            List<JsonObject> trades = new ArrayList<>();
            for (JsonObject trade : paidTrades(store, "concertTrades", "concert_id", text(concert, "id"))) {
                JsonObject shown = new JsonObject();
                for (String field : new String[] {"id", "user_id", "quantity", "quantity_child", "checkin"}) {
                    shown.addProperty(field, text(trade, field));
                }
                shown.add("user", shownUser(store, text(trade, "user_id")));
                trades.add(shown);
            }
            return page("trades", trades, request);
        });

        // ---- weikes
        server.on("/service/weike", request -> {
            JsonObject weike = store.find("weikes", "id", request.param("id"));
            if (weike == null) {
                return Server.error(5, "课程不存在");
            }
            JsonObject answer = Server.ok();
            answer.addProperty("title", text(weike, "title"));
            answer.add("weike", shownWeike(store, weike));
            List<JsonObject> own = ShopApi.newestFirst(store.where("weikeTrades", t -> text(t, "weike_id").equals(text(weike, "id"))
                    && text(t, "user_id").equals(String.valueOf(request.userId))));
            own.sort((a, b) -> Boolean.compare(paid(b), paid(a)));
            if (!own.isEmpty()) {
                answer.add("userTrade", own.get(0));
            }
            JsonObject options = options(store);
            options.addProperty("shareLink", link(text(weike, "share_link")));
            answer.add("options", options);
            answer.add("comments", Store.page(comments(store, "weikeComments", "weike_id", text(weike, "id")), 1, 3));
            return answer;
        });
        server.on("/service/weike/comments", request -> page("comments", comments(store, "weikeComments", "weike_id", request.param("id")), request));
        server.on("/service/weike/comment", request -> comment(store, request, "weikeComments", "weike_id", "weikeId", "weikes"));
        server.on("/service/weike/supportusers", request -> page("users",
                supporters(store, paidTrades(store, "weikeTrades", "weike_id", request.param("id"))), request));
        server.on("/service/weike_trade/order", request -> orderWeike(store, request));
        server.on("/service/alipay/weiketradepay", request -> pay(store, request, "weikeTrades", "weikeTradeId", "alipay"));
        server.on("/service/wxpay/weiketradepay", request -> pay(store, request, "weikeTrades", "weikeTradeId", "wxpay"));
        server.on("/service/weike_trade", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            JsonObject trade = ownTrade(store, request, "weikeTrades", "id");
            if (trade == null) {
                return Server.error(5, "订单不存在");
            }
            JsonObject answer = Server.ok();
            answer.add("weikeTrade", shownWeikeTrade(store, trade));
            answer.add("options", options(store));
            return answer;
        });
        server.on("/service/weike_trade/checkgroup", request -> {
            JsonObject trade = ownTrade(store, request, "weikeTrades", "id");
            JsonObject answer = Server.ok();
            JsonObject weike = trade == null ? null : store.find("weikes", "id", text(trade, "weike_id"));
            JsonObject group = weike == null ? null : store.find("groups", "id", text(weike, "group_id"));
            // the class group opens to those who paid for the class
            if (group != null && paid(trade)) {
                JsonObject shown = new JsonObject();
                for (Map.Entry<String, JsonElement> field : group.entrySet()) {
                    shown.addProperty(field.getKey(), field.getValue().getAsString());
                }
                answer.add("group", shown);
            }
            return answer;
        });
        server.on("/service/weike_trade/records", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            List<JsonObject> trades = new ArrayList<>();
            for (JsonObject trade : ShopApi.newestFirst(store.where("weikeTrades", t -> text(t, "user_id").equals(String.valueOf(request.userId))))) {
                trades.add(shownWeikeTrade(store, trade));
            }
            return page("weikeTrades", trades, request);
        });
        server.on("/service/weike/records", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            List<JsonObject> weikes = new ArrayList<>();
            for (JsonObject weike : store.where("weikes", w -> text(w, "user_id").equals(String.valueOf(request.userId)))) {
                weikes.add(shownWeike(store, weike));
            }
            weikes.sort((a, b) -> text(b, "show_time").compareTo(text(a, "show_time")));
            return page("weikes", weikes, request);
        });
        server.on("/service/weike/trades", request -> {
            JsonObject weike = store.find("weikes", "id", request.param("id"));
            if (weike == null || !text(weike, "user_id").equals(String.valueOf(request.userId))) {
                return Server.error(5, "只有课程老师可以查看报名");
            }
            List<JsonObject> trades = new ArrayList<>();
            for (JsonObject trade : paidTrades(store, "weikeTrades", "weike_id", text(weike, "id"))) {
                JsonObject shown = new JsonObject();
                for (String field : new String[] {"id", "user_id", "purchase_date", "quantity", "checkin"}) {
                    shown.addProperty(field, text(trade, field));
                }
                shown.addProperty("quantity_child", "0");
                shown.add("user", shownUser(store, text(trade, "user_id")));
                trades.add(shown);
            }
            return page("trades", trades, request);
        });

        // ---- classroom posts
        server.on("/service/classroom/commend", request -> {
            List<JsonObject> posts = new ArrayList<>();
            for (JsonObject post : ShopApi.newestFirst(store.list("classroomPosts"))) {
                posts.add(shownPost(store, post, request.userId));
            }
            JsonObject answer = page("posts", posts, request);
            answer.addProperty("title", "课音坊");
            return answer;
        });
        server.on("/service/post", request -> {
            JsonObject post = store.find("classroomPosts", "id", request.param("id"));
            if (post == null) {
                return Server.error(5, "文章不存在");
            }
            // the post carries its comments and likers (ClassroomDetail.comments, likeUsers)
            JsonObject shown = shownPost(store, post, request.userId);
            JsonArray comments = new JsonArray();
            comments(store, "classroomComments", "post_id", text(post, "id")).forEach(comments::add);
            shown.add("comments", comments);
            shown.add("likeUsers", likeUsers(store, text(post, "id")));
            JsonObject answer = Server.ok();
            answer.add("post", shown);
            return answer;
        });
        server.on("/www/classroom", request -> {
            JsonObject post = store.find("classroomPosts", "id", request.param("id"));
            return post == null ? null : webPage(text(post, "title"), text(post, "content"));
        });
        server.on("/service/ad/post", request -> {
            JsonObject answer = Server.ok();
            JsonArray ads = new JsonArray();
            store.where("postAds", a -> text(a, "post_id").equals(request.param("postId"))).forEach(ads::add);
            answer.add("ads", ads);
            return answer;
        });
        server.on("/service/post/comments", request -> page("comments", comments(store, "classroomComments", "post_id", request.param("id")), request));
        server.on("/service/post/comment", request -> comment(store, request, "classroomComments", "post_id", "postId", "classroomPosts"));
        server.on("/service/post/likeusers", request -> page("likeUsers", ShopApi.toList(likeUsers(store, request.param("id"))), request));
        server.on("/service/post/like", request -> {
            if (request.userId == 0) {
                return Server.error(12, "请先登录");
            }
            String postId = request.param("postId");
            if (postId == null || store.find("classroomPosts", "id", postId) == null) {
                return Server.error(5, "文章不存在");
            }
            synchronized (store) {
                if (!store.where("classroomLikes", l -> text(l, "post_id").equals(postId) && text(l, "user_id").equals(String.valueOf(request.userId))).isEmpty()) {
                    return Server.error(5, "你已经赞过了");
                }
                JsonObject like = new JsonObject();
                like.addProperty("post_id", postId);
                like.addProperty("user_id", String.valueOf(request.userId));
                like.addProperty("create_time", now());
                store.add("classroomLikes", like);
            }
            JsonObject answer = Server.ok();
            answer.addProperty("likeNum", String.valueOf(store.where("classroomLikes", l -> text(l, "post_id").equals(postId)).size()));
            return answer;
        });
    }
}
