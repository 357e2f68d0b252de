/*
 * Builds the full request URLs the app sends to its HTTP backends, with one static method per
 * endpoint. Each method joins a base URL read from AppSettings with a fixed path and, where
 * needed, query parameters filled in by String.format. Nothing is cached, so every call reads the
 * current AppSettings field, and a base URL changed at runtime shows up in the next URL built.
 * Login, registration, binding and basic user info use apiBaseUrl; attachments, images and the
 * qiniu callback use gatewayUrl; web pages use wwwBaseUrl; OAuth uses openBaseUrl; search uses
 * mobileBaseUrl; everything else uses serviceBaseUrl. List endpoints share a page, size and time
 * triple, and a few methods URL-encode a keyword and switch to a shorter query when the keyword is
 * empty.
 */
package com.jalritec.api;

import android.graphics.Rect;
import android.text.TextUtils;

import com.jalritec.model.SectionBean;
import com.jalritec.util.UrlUtils;
import com.zennerel.appconfig.AppSettings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Holds only static URL builders and the static nested Size holder, so callers use it without
 * creating an instance.
 */
public class PFInterface {
    //--------------------- 登录注册接口 ---------------------------------------
    public static String loginAccountUrl() {
        // The "%s%s" pattern concatenates base and path with no slash handling, so a base of X
        // gives "X/login"; apiBaseUrl must not end with a slash, or the result gets a double slash
        // before the path.
        return String.format("%s%s", AppSettings.apiBaseUrl, "/login");
    }

    public static String loginPhoneUrl() {
        return String.format("%s%s", AppSettings.apiBaseUrl, "/login/phone");
    }

    public static String loginQQUrl() {
        return String.format("%s%s", AppSettings.apiBaseUrl, "/login/qq");
    }

    public static String loginSinaUrl() {
        return String.format("%s%s", AppSettings.apiBaseUrl, "/login/sina");
    }

    public static String registAccountUrl() {
        return String.format("%s%s", AppSettings.apiBaseUrl, "/register");
    }

    public static String registPhoneUrl() {
        return String.format("%s%s", AppSettings.apiBaseUrl, "/register/phone");
    }

    public static String registSinaUrl() {
        return String.format("%s%s", AppSettings.apiBaseUrl, "/register/sina");
    }

    public static String registWeixinUrl() {
        return String.format("%s%s", AppSettings.apiBaseUrl, "/login/weixin");
    }

    public static String bindingPhoneUrl() {
        return String.format("%s%s", AppSettings.apiBaseUrl, "/binding/phone");
    }

    public static String bindingEmailUrl() {
        return String.format("%s%s", AppSettings.apiBaseUrl, "/binding/email");
    }

    public static String bindingSinaUrl() {
        return String.format("%s%s", AppSettings.apiBaseUrl, "/binding/sina");
    }

    public static String bindingWXUrl() {
        return String.format("%s%s", AppSettings.apiBaseUrl, "/binding/weixin");
    }

    public static String userInfoUrl(int userId) {
        // Sent to apiBaseUrl, while the profile and property lookups below go to serviceBaseUrl;
        // userId 1024 gives base + "/user?userId=1024".
        return String.format("%s%s?userId=%d", AppSettings.apiBaseUrl, "/user", userId);
    }

    public static String userProfileUrl(int userId) {
        // Same userId query as userInfoUrl, but against serviceBaseUrl, so the two can point at
        // different hosts when the AppSettings bases differ.
        return String.format("%s%s?userId=%d", AppSettings.serviceBaseUrl, "/user/profile", userId);
    }

    public static String userPropertyUrl(int userId) {
        return String.format("%s%s?userId=%d", AppSettings.serviceBaseUrl, "/user/property", userId);
    }

    public static String userModifyPropertyUrl() {
        // The modify endpoints add no query parameters, so whatever is being changed has to travel
        // in the request the caller builds around this URL.
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/user/modifyproperty");
    }

    public static String userModifyProfileUrl() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/user/modifyprofile");
    }
    public static String userModifyLocationUrl() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/user/modifylocation");
    }

    public static String iapVerifyUrl() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/iap/verify");
    }

    public static String alipayCoinTradeUrl() {
        // Path ends in itemtrade2, matching the weixin coin trade path built by
        // weixinPayCoinTradeUrl.
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/alipay/itemtrade2");
    }

    public static String alipayItemTradePayUrl() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/alipay/itemtradepay");
    }

    public static String alipayConcertTradePayUrl() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/alipay/concerttradepay");
    }

public static String attachmentDownloadUrl(int id) {
    // Delegates with an all-zero Rect, so the size parameter always comes out as 0x0; id 42 gives
    // base + "/attachment?id=42&size=0x0".
    return attachmentDownloadUrl(id, new Rect(0, 0, 0, 0));
}


    public static String attachmentDownloadUrlNoSize(String id) {
        // The String id goes in verbatim through %s with no URL encoding, so the caller must pass
        // an id that is already safe inside a query string.
        return String.format("%s%s?id=%s", AppSettings.gatewayUrl, "/attachment", id);
    }

    public static String attachmentDownloadUrlWithNoSize(int id) {
        // Unlike attachmentDownloadUrl(int), which sends size=0x0, this int variant leaves the
        // size parameter out entirely.
        return String.format("%s%s?id=%d", AppSettings.gatewayUrl, "/attachment", id);
    }

    public static String attachmentDownloadUrl(int id, Rect size) {
        // Width and height are taken straight from size.right and size.bottom, ignoring left and
        // top, so a rect anchored at 0,0 is what yields width x height: Rect(0, 0, 320, 240) gives
        // size=320x240.
        return String.format("%s%s?id=%d&size=%dx%d", AppSettings.gatewayUrl, "/attachment", id, size.right, size.bottom);
    }

    /**
     * Plain width and height pair with no setters, read by the /img URL builders through getW and
     * getH to form the "WxH" size parameter.
     */
    public static class Size {
        int w;
        int h;

        public Size(int w, int h) {
            this.w = w;
            this.h = h;
        }

        public int getH() {
            return h;
        }

        public int getW() {
            return w;
        }
    }

    public static String imageAttachmeentUrl(int id, Size size) {
        // Uses %d for id and size; id 9 with Size(200, 100) gives base + "/img?id=9&size=200x100".
        return String.format("%s%s?id=%d&size=%dx%d", AppSettings.gatewayUrl, "/img", id, size.getW(), size.getH());
    }

    public static String imageAttachmentUrl(String id, Size size) {
        // Same /img URL from a String id; %s turns the int width and height into the same digits
        // that %d would.
        return String.format("%s%s?id=%s&size=%sx%s", AppSettings.gatewayUrl, "/img", id, size.getW(), size.getH());
    }

    public static String imageAttachmentUrl(int id, Size size) {
        // The int overload uses %s throughout, so its output matches imageAttachmeentUrl for the
        // same id and Size.
        return String.format("%s%s?id=%s&size=%sx%s", AppSettings.gatewayUrl, "/img", id, size.getW(), size.getH());
    }

    public static String imageAttachmentSizeUrl(String url, Size size) {
        // Only appends "&size=WxH", so url must already carry a query; feeding in
        // imageAttachmentUrl("9") with Size(200, 100) gives ".../img?id=9&size=200x100".
        return String.format("%s&size=%dx%d", url, size.getW(), size.getH());
    }

    public static String imageAttachmentUrl(String id) {
        // Size-less image URL, which is also a suitable input to imageAttachmentSizeUrl, since it
        // already ends in a query.
        return String.format("%s%s?id=%s", AppSettings.gatewayUrl, "/img", id);
    }

    public static String qiniuCallBackUrl() {
        // Built on gatewayUrl like the attachment and image URLs, not on serviceBaseUrl.
        return String.format("%s%s", AppSettings.gatewayUrl, "/qiniu/callback");
    }
    //--------------------- CALL 音视频请求 ---------------------------------------
    public static String callApplyUrl() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/call/apply");
    }
    public static String callAcceptUrl() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/call/accept");
    }
    public static String callPermissionUrl(int uid, int toUserId) {
        // uid is written as userId and toUserId as toUserId; uid 5 and toUserId 8 give
        // "/call/permission?userId=5&toUserId=8".
        return String.format("%s%s?userId=%d&toUserId=%d", AppSettings.serviceBaseUrl, "/call/permission", uid, toUserId);
    }

    //--------------------- 发现CIRCLE接口 ---------------------------------------
    public static String circleDetailInfoUrl(int circleId) {
        return String.format("%s%s?id=%d", AppSettings.serviceBaseUrl, "/circle", circleId);
    }

    public static String circleListUserFollowUrl(int userId, int circleId, int page, int visitor, long time) {
        // Placeholders are filled in a different order from the parameter list: circleId goes to
        // tag and visitor goes to size. For userId 3, circleId 8, page 0, visitor 20 and time 0,
        // the query is "?tag=8&userId=3&page=0&size=20&time=0".
        return String.format("%s%s?tag=%d&userId=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/circle/followed", circleId, userId, page, visitor, time);
    }

    public static String circlePublishTopicUrl() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/circle/topic");
    }

    public static String circleTopicListUrl(int circle, int page, int visitor, long time) {
        // circle fills id and visitor fills size, so the page size here comes from the visitor
        // argument.
        return String.format("%s%s?id=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/circle/topics", circle, page, visitor, time);
    }

    //--------------------- 发现EXPLORE接口  ---------------------------------------
    public static String exploreNewestUrl(int page, int visitor, int size, long time) {
        // Query order is visitor, page, size, time, which differs from the parameter order page,
        // visitor, size, time; the %d values follow the argument list given to format, not the
        // method signature.
        return String.format("%s%s?visitor=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/explore/newest", visitor, page, size, time);
    }

    public static String exploreHotUrl(int page, int visitor, int size, long time) {
        return String.format("%s%s?visitor=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/explore/hot", visitor, page, size, time);
    }

    public static String musicNewestUrl(int page, int visitor, int size, long time) {
        return String.format("%s%s?visitor=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/music/newest", visitor, page, size, time);
    }

    public static String musicHotUrl(int page, int visitor, int size, long time) {
        return String.format("%s%s?visitor=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/music/hot", visitor, page, size, time);
    }

    public static String musicAttentionUrl(int userId, int page, int size, long time) {
        // userId is sent as userId, unlike the newest and hot music lists, which send visitor.
        return String.format("%s%s?userId=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/music/followed", userId, page, size, time);
    }

    public static String exploreUsersUrl(int page, int size, long time, int sex, String keyword, double lon, double lat) {
        // uri stays null only when encoding throws and keyword is non-empty; every other path
        // assigns it below.
        String uri = null;
        try {
            // The keyword is encoded before the empty check, so "piano teacher" becomes
            // "piano+teacher". %f prints six fraction digits using the default locale's decimal
            // separator, so a longitude of 121.5 becomes "121.500000".
            uri = String.format("%s%s?page=%d&size=%d&time=%d&gender=%d&keyword=%s&longitude=%f&latitude=%f", AppSettings.serviceBaseUrl,
                    "/explore/users", page, size, time, sex, URLEncoder.encode(keyword, "UTF-8"), lon, lat);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this catch is not expected to run; if it
            // did, a non-empty keyword would leave uri null.
            e.printStackTrace();
        }
        // TextUtils.isEmpty is true for a zero-length string, and then the URL is rebuilt without
        // any keyword parameter, replacing the one formatted above.
        if (TextUtils.isEmpty(keyword)) {
            uri = String.format("%s%s?page=%d&size=%d&time=%d&gender=%d&longitude=%f&latitude=%f", AppSettings.serviceBaseUrl,
                    "/explore/users", page, size, time, sex, lon, lat);
        }
        return uri;
    }

    public static String exploreTeachersUrl(int page, int size, long time, int sex, String keyword, double lon, double lat) {
        // Same flow as exploreUsersUrl: encode and format first, then rebuild without the keyword
        // when it is empty, against /explore/teachers.
        String uri = null;
        try {
            uri = String.format("%s%s?page=%d&size=%d&time=%d&gender=%d&keyword=%s&longitude=%f&latitude=%f", AppSettings.serviceBaseUrl,
                    "/explore/teachers", page, size, time, sex, URLEncoder.encode(keyword, "UTF-8"), lon, lat);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(keyword)) {
            uri = String.format("%s%s?page=%d&size=%d&time=%d&gender=%d&longitude=%f&latitude=%f", AppSettings.serviceBaseUrl,
                    "/explore/teachers", page, size, time, sex, lon, lat);
        }
        return uri;
    }

    public static String exploreCoursesUrl(int page, int size, long time, String keyword, double lon, double lat) {
        String uri = null;
        try {
            // Unlike the users and teachers lists, this query has no gender and names the
            // coordinates lon and lat instead of longitude and latitude.
            uri = String.format("%s%s?page=%d&size=%d&time=%d&keyword=%s&lon=%f&lat=%f", AppSettings.serviceBaseUrl,
                    "/explore/courses", page, size, time, URLEncoder.encode(keyword, "UTF-8"), lon, lat);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(keyword)) {
            // Empty keyword path: the URL is rebuilt with only page, size, time, lon and lat.
            uri = String.format("%s%s?page=%d&size=%d&time=%d&lon=%f&lat=%f", AppSettings.serviceBaseUrl,
                    "/explore/courses", page, size, time,lon, lat);
        }
        return uri;
    }


    public static String exploreMenusUrl() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/explore/menus");
    }

    public static String exploreUrl() {
        // SectionBean.getSupportedStyle() is appended verbatim as the styles value, without URL
        // encoding here.
        return String.format("%s%s?styles=%s", AppSettings.serviceBaseUrl, "/explore", SectionBean.getSupportedStyle());
    }

    //--------------------- 发现FRIENDSHIP接口 ---------------------------------------
    public static String friendshipContactsUrl(int userId, int page, int size, long time) {
        // The friendship list builders share one shape, userId, page, size and time, and differ
        // only in path; userId 7, page 1, size 20 and time 0 give
        // "?userId=7&page=1&size=20&time=0".
        return String.format("%s%s?userId=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/friendship/contacts", userId, page, size, time);
    }

    public static String friendshipUrl(int userId, int page, int size, long time) {
        return String.format("%s%s?userId=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/friendship/friends", userId, page, size, time);
    }

    public static String friendshipFollowedUrl(int userId, int page, int size, long time) {
        return String.format("%s%s?userId=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/friendship/followed", userId, page, size, time);
    }

    public static String friendshipFansUrl(int userId, int page, int size, long time) {
        return String.format("%s%s?userId=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/friendship/fans", userId, page, size, time);
    }

    public static String friendshipBlacklistUrl(int userId, int page, int size, long time) {
        return String.format("%s%s?userId=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/friendship/blacklist", userId, page, size, time);
    }

    public static String friendshipFollowUrl() {
        // The follow, unfollow, black and unblack actions carry no query, so the target user has
        // to be sent by the caller in the request.
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/friendship/follow");
    }

    public static String friendshipUnFollowUrl() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/friendship/unfollow");
    }

    public static String friendshipBlackUrl() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/friendship/black");
    }

    public static String friendshipUnBlackUrl() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/friendship/unblack");
    }
    //--------------------- GIFT礼物接口  ---------------------------------------
    public static String giftListUrl(int id, int merchandiseId) {
        // merchandiseId fills the size placeholder, so the gift list is requested with size equal
        // to that value.
        return String.format("%s%s?userId=%d&size=%d", AppSettings.serviceBaseUrl, "/gift", id, merchandiseId);
    }

    public static String giftFlowerUrl() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/gift/flower");
    }

    public static String rewardCoinsUrl() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/reward/coins");
    }

    public static String rewardGiftsUrl() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/reward/gifts");
    }

    // 礼物、打赏总结
    public static String giftSummaryUrl(int userId) {
        // Gift and reward totals for one user, addressed by userId.
        return String.format("%s%s?userId=%d", AppSettings.serviceBaseUrl, "/gift/summary", userId);
    }

    // 礼物赠送
    public static String giftPresentUrl() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/gift/present");
    }

    // 打赏礼物金币赠送
    public static String coinPresentUrl() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/reward/present");
    }

    // 赠送此歌礼物列表
    public static String giftPresentMusicUrl() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/gift/presentmusic");
    }
    //赠送随机歌曲
    public static String giftRandomPresentMusicUrl() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/gift/randompresentmusic");
    }
    //--------------------- 商品接口  ---------------------------------------
    //购买VIP信息
    public static String itemVipInfoUrl(boolean isRedeem){
        // The boolean becomes 1 or 0, so isRedeem true gives "/item/vip?isRedeem=1".
        return String.format("%s%s?isRedeem=%d", AppSettings.serviceBaseUrl, "/item/vip", isRedeem ? 1 : 0);
    }
    //購買金幣信息
    public static String itemCoinInfoUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/item/coin");
    }
    //兌換碼購買信息
    public static String itemRedeemUrl(String redeemCode){
        // equalsIgnoreCase means "cash", "CASH" and "Cash" all take the /item/cash path with no
        // type parameter. redeemCode must be non-null, because the method is called on it.
        if (redeemCode.equalsIgnoreCase("cash")){
            return String.format("%s%s", AppSettings.serviceBaseUrl, "/item/cash");
        }
        // Any other code is placed raw as the type value, with no URL encoding.
        return String.format("%s%s?type=%s", AppSettings.serviceBaseUrl, "/item/redeem", redeemCode);
    }
    //兌換獎品
    public static String itemRealityRedeemUrl(String id){
        // The id argument is written under the parameter name type, not id.
        return String.format("%s%s?type=%s", AppSettings.serviceBaseUrl, "/item/realityredeem", id);
    }

    public static String itemVirtualUrl(int page, int size, int time) {
        // time is an int in this overload, while most list builders here take a long.
        return String.format("%s%s?page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/item/virtual", page, size, time);
    }

    public static String itemVirtualUrl(int page, int size, int time, String redeemCode) {
        // isRedeem=1 is fixed, and redeemCode goes in raw as redeems.
        return String.format("%s%s?isRedeem=1&page=%d&size=%d&time=%d&redeems=%s", AppSettings.serviceBaseUrl, "/item/virtual", page, size, time, redeemCode);
    }

    public static String itemRealityUrl(int page, int size, int time, String redeemCode) {
        // Same query shape as the redeem itemVirtualUrl overload, against /item/reality.
        return String.format("%s%s?isRedeem=1&page=%d&size=%d&time=%d&redeems=%s", AppSettings.serviceBaseUrl, "/item/reality", page, size, time, redeemCode);
    }

    public static String itemHotUrl(int page, int size, int time) {
        return String.format("%s%s?page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/item/hot", page, size, time);
    }

    public static String itemCategoryUrl(int catgory, int page, int size, long time) {
        // catgory fills id; the no-argument overload below hits the same path without any query.
        return String.format("%s%s?id=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/item/category", catgory, page, size, time);
    }

    public static String itemCategoryUrl() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/item/category");
    }

    public static String itemDetailUrl(int id) {
        return String.format("%s%s?id=%d", AppSettings.serviceBaseUrl, "/item", id);
    }

    //--------------------- 消息MESSAGE接口 ---------------------------------------
    public static String messageListUrl(int userId, int page, int size, long time) {
        // userId is written under the parameter name id for the message list and for the badge URL
        // below.
        return String.format("%s%s?id=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/message", userId, page, size, time);
    }

    public static String messageBadgeUrl(int userId) {
        return String.format("%s%s?id=%d", AppSettings.serviceBaseUrl, "/message/badge", userId);
    }


    //--------------------- MUSIC音乐接口 ---------------------------------------
    public static String musicDetailInfoUrl(int id, int userId) {
        return String.format("%s%s?id=%d", AppSettings.serviceBaseUrl, "/music", id);
    }

    public static String musicAlbumDetailInfoUrl(int id, int page, int size, long time) {
        // id is sent as albumId, followed by the usual paging triple.
        return String.format("%s%s?albumId=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/music/album", id, page, size, time);
    }

    //音乐详情
    public static String musicDetailInfoUrl(int id, int albumId, int visitor) {
        // Starts from the id-only form; the checks below may replace it. Note that %s renders the
        // int id as plain digits.
        String uriStr = String.format("%s%s?id=%s", AppSettings.serviceBaseUrl, "/music", id);

        // A positive albumId replaces the id-only form with an albumId-only form; id=0 and
        // albumId=7 give "/music?albumId=7".
        if (albumId > 0) {
            uriStr = String.format("%s%s?albumId=%s", AppSettings.serviceBaseUrl, "/music", albumId);
        }
        // When both are positive, both are kept: id=5 and albumId=7 give "/music?id=5&albumId=7".
        // If neither is positive, the id form built first is kept, for example "?id=0".
        if (id > 0 && albumId > 0) {
            uriStr = String.format("%s%s?id=%s&albumId=%s", AppSettings.serviceBaseUrl, "/music", id, albumId);

        }
        // A positive visitor is appended after the query chosen above, which is why it starts with
        // '&'.
        if (visitor > 0) {
            uriStr = String.format("%s&visitor=%s", uriStr, visitor);
        }
        // styles is always appended last, so id=5, albumId=0 and visitor=3 end as
        // "/music?id=5&visitor=3&styles=" followed by the supported style string.
        uriStr = String.format("%s&styles=%s", uriStr, SectionBean.getSupportedStyle());
        return uriStr;
    }

    // 刪除音樂
    public static String musicDestroyUrl(int id) {
        // Deletion is addressed through the query id, formatted with %s.
        return String.format("%s%s?id=%s", AppSettings.serviceBaseUrl, "/music/destroy", id);
    }

    public static String musicSaveUrl() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/music/save");
    }


    public static String musicSaveUrl2() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/music/save2");
    }

    public static String musicCommentUrl() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/music/comment");
    }

    public static String musicLikeUrl() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/music/like");
    }

    public static String musicPurchaseUrl() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/music/purchase");
    }

    public static String musicCommentListUrl(int userId, int page, int size, long time) {
        // The userId argument is written under the parameter name id of the comments list.
        return String.format("%s%s?id=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/music/comments", userId, page, size, time);
    }

    public static String musicRewardUrl() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/music/reward");
    }

    //--------------------- ORDER INFO接口 ---------------------------------------
    public static String orderStatus(String tradeNo) {
        // tradeNo is inserted raw, without URL encoding.
        return String.format("%s%s?tradeNo=%s", AppSettings.serviceBaseUrl, "/order/status", tradeNo);
    }


    public static String payTradeStatus(String id) {
        // Status lookup on /pay_trade, keyed by an id string inserted as given.
        return String.format("%s%s?id=%s", AppSettings.serviceBaseUrl, "/pay_trade/status", id);
    }

    public static String payCancel() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/pay/cancel");
    }




    //--------------------- 个人页面  PERSONAL接口 ---------------------------------------
    public static String personalTopicListUrl(int userId, int page, int size, long time) {
        return String.format("%s%s?id=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/personal/topics", userId, page, size, time);
    }

    //我的提問

    public static String personalCommentTopicListUrl(int userId, int page, int size, long time) {
        return String.format("%s%s?id=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/personal/commentTopics", userId, page, size, time);
    }

    public static String personalMusicListUrl(int userId, int visitor, int page, int size, long time) {
        // video=1 is always appended to the personal music list query.
        return String.format("%s%s?id=%d&visitor=%d&page=%d&size=%d&time=%d&video=1", AppSettings.serviceBaseUrl, "/personal/musics", userId, visitor, page, size, time);
    }

    public static String personalAlbumListUrl(int userId, int visitor, int page, int size, long time) {
        return String.format("%s%s?id=%d&visitor=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/personal/albums", userId, visitor, page, size, time);
    }




    //--------------------- 系统信息接口 ---------------------------------------
    //系统配置
    public static String sysConfigUrl(int userId, String bid, String bvrs, String os, float imVersion) {
        // imVersion uses %.1f, so 2.0f becomes "2.0" and 3.14f becomes "3.1"; bid, bvrs and os are
        // inserted raw.
        return String.format("%s%s?userId=%d&bid=%s&bvrs=%s&os=%s&imVersion=%.1f", AppSettings.serviceBaseUrl, "/sys/config", userId, bid, bvrs, os, imVersion);
    }

    public static String sysConfigUrl(String bid, String bvrs, String os) {
        // Overload without userId and imVersion, for building the config request from bundle,
        // version and OS alone.
        return String.format("%s%s?bid=%s&bvrs=%s&os=%s", AppSettings.serviceBaseUrl, "/sys/config", bid, bvrs, os);
    }
    
    //--------------------- TALK topic 接口  ---------------------------------------
    public static String topicDetailInfoUrl(int id) {
        // visitor is read from AccountInfoManager.sharedManager().loginUserId() at call time, so
        // the URL reflects whoever is logged in when it is built.
        return String.format("%s%s?id=%d&visitor=%d", AppSettings.serviceBaseUrl, "/talk", id, AccountInfoManager.sharedManager().loginUserId());
    }

    public static String topicCommentUrl() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/talk/comment");
    }

    public static String topicLikeUrl() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/talk/like");
    }

    public static String topicUnLikeUrl() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/talk/unlike");
    }

    public static String topicCommentListUrl(int id, int page, int size, long time) {
        return String.format("%s%s?id=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/talk/comments", id, page, size, time);
    }

    public static String topicLikeUserListUrl(int id, int page, int size, long time){
        return String.format("%s%s?id=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/talk/likeusers", id, page, size, time);
    }

    public static String musicLikeusers(int id, int page, int size, long time){
        // Every value uses %s, which renders the int and long arguments as plain digits.
        return String.format("%s%s?id=%s&page=%s&size=%s&time=%s", AppSettings.serviceBaseUrl, "/music/likeusers", id, page, size, time);
    }


    //--------------------- 任务接口 ---------------------------------------
    public static String taskListUrl(int id) {
        return String.format("%s%s?userId=%d", AppSettings.serviceBaseUrl, "/task", id);
    }

    public static String taskRecordsUrl(int id) {
        return String.format("%s%s?userId=%d", AppSettings.serviceBaseUrl, "/task/records", id);
    }

    public static String taskExecuteUrl() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/task/execute");
    }

    //--------------------- 老师详情页接口 ---------------------------------------
    public static String teacherSummary(int userId) {
        return String.format("%s%s?userId=%d", AppSettings.serviceBaseUrl, "/teacher/summary", userId);
    }

    public static String teacherCourses(int userId, int page, int size, long time) {
        // Teacher course list, paged with the same page, size and time triple as the other lists.
        return String.format("%s%s?userId=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/teacher/courses", userId, page, size, time);

    }

    public static String teachModifyScheduleUrl() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/teacher/modifyschedule");
    }


    //--------------------- COURSE课程接口 ---------------------------------------

    public static String courseInfo(int courseId) {
        return String.format("%s%s?id=%d", AppSettings.serviceBaseUrl, "/course", courseId);
    }

    public static String courseSave() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/course/save");
    }

    public static String courseDestroy(int courseId){
        // Deletion is addressed by query id, like courseInfo, but on the destroy path.
        return String.format("%s%s?id=%d", AppSettings.serviceBaseUrl, "/course/destroy", courseId);
    }


    //--------------------- thirdPay  ---------------------------------------
    public static String weixinPayCoinTradeUrl() {
        // The weixin trade paths mirror the alipay ones: itemtrade2, itemtradepay and
        // concerttradepay.
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/wxpay/itemtrade2");
    }

    public static String weixinPayItemTradeUrl() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/wxpay/itemtradepay");
    }
    public static String weixinPayConcertTradeUrl() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/wxpay/concerttradepay");
    }


    //--------------------- IM 接口 ---------------------------------------
    public static String impullUrl(int userId) {
        // IM pull and config both key on userId only.
        return String.format("%s%s?userId=%d", AppSettings.serviceBaseUrl, "/im/pull", userId);
    }

    public static String imConfigUrl(int userId) {
        return String.format("%s%s?userId=%d", AppSettings.serviceBaseUrl, "/im/config", userId);
    }

    //--------------------- REGIST 接口 ---------------------------------------
    public static String checkCodeUrl(String phone) {
        // phone is inserted as given, with no URL encoding.
        return String.format("%s%s?phone=%s", AppSettings.serviceBaseUrl, "/phone/checkcode", phone);
    }
    public static String registerPhoneCheck(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/register/phonecheck");
    }





    public static String musicWebUrl(String id) {
         // Built on wwwBaseUrl, so it yields a web page address rather than an API endpoint;
         // musicAppUrl below does the same for /app.
         return String.format("%s%s?id=%s", AppSettings.wwwBaseUrl, "/music", id);
    }
    public static String musicAppUrl(String id){
        return String.format("%s%s?id=%s", AppSettings.wwwBaseUrl, "/app", id);
    }

    public static String tokenUploadUrl() {
        // Device token upload, with no query; the token has to come from the caller's request.
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/apns/tokenupload");
    }

    //--------------------- 老师入口 ---------------------------------------
    public static String teacherCertificationUrl(int userId) {
        // Teacher certification status, looked up by userId.
        return String.format("%s%s?userId=%d", AppSettings.serviceBaseUrl, "/teacher/certification", userId);
    }

    public static String teacherApplyUrl(int userId) {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/teacher/apply");
    }
    public static String teacherModifyLocationUrl() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/teacher/modifylocation");
    }

    //--------------------- RMB -------------------------------------

    public static String itemRmbUrl()
    {
        // RMB item list, with no parameters.
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/item/rmb");
    }

    //--------------------- 提款接口 -------------------------------------

    public static String cashInfoUrl(int userId)
    {
        return String.format("%s%s?userId=%d", AppSettings.serviceBaseUrl, "/cash/info", userId);
    }

    public static String cashTradeUrl(int userId, int page, int size, long time)
    {
        // The cash lists share the userId, page, size and time query; only the path differs.
        return String.format("%s%s?userId=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/cash/trades", userId, page, size, time);
    }

    public static String cashApplyUrl()
    {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/cash/apply");
    }

    public static String cashRecordsUrl(int userId, int page, int size, long time)
    {
        return String.format("%s%s?userId=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/cash/records", userId, page, size, time);
    }

    public static String coinTradeUrl(int userId, int page, int size, long time)
    {
        // %s is used for every number here, producing the same digits as the %d forms in the cash
        // lists.
        return String.format("%s%s?userId=%s&page=%s&size=%s&time=%s", AppSettings.serviceBaseUrl, "/coin/trades", userId, page, size, time);
    }

    //-------------------- action ------------------------------------------
    //最近播放
    public static String bhvHistory(int userId, int page, int size, long time){
        // Recently played list; like the purchased and subscribed lists below, every number is
        // formatted with %s.
        return String.format("%s%s?userId=%s&page=%s&size=%s&time=%s", AppSettings.serviceBaseUrl, "/bhv/history", userId, page, size, time);
    }
    //已購清單
    public static String bhvPurchased(int userId, int page, int size, long time){
        return String.format("%s%s?userId=%s&page=%s&size=%s&time=%s", AppSettings.serviceBaseUrl, "/bhv/purchased", userId, page, size, time);
    }
    // 關注歌單
    public static String albumSubscribed(int userId, int page, int size, long time){
        return String.format("%s%s?userId=%s&page=%s&size=%s&time=%s", AppSettings.serviceBaseUrl, "/album/subscribed", userId, page, size, time);
    }

    public static String albumSubscribe() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/album/subscribe");
    }

    public static String albumUnSubscribe(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/album/unsubscribe");
    }

    //----------------- 問答接口 ------------------------------------------------
    public static String questionRecords(int userId, String type, int page, int size, long time){
        // type is inserted raw between userId and page.
        return String.format("%s%s?userId=%s&type=%s&page=%s&size=%s&time=%s", AppSettings.serviceBaseUrl, "/question/records", userId, type, page, size, time);
    }

//--------------- dating -----------------------

    public static String datingTeacherUrl(String keyword, float currentLon, float currentLat, float range) {
        // The base form, without keywords, is built first; lon, lat and range are floats printed
        // by %f with six fraction digits.
        String url = String.format("%s%s?lon=%f&lat=%f&range=%f", AppSettings.serviceBaseUrl, "/dating/teachers", currentLon, currentLat, range);
        // keyword must be non-null, because isEmpty is called on it; an empty keyword keeps the
        // base form.
        if (!keyword.isEmpty()) {
            try {
                // "piano teacher" is encoded as "piano+teacher" before it is placed in keywords.
                url = String.format("%s%s?lon=%f&lat=%f&range=%f&keywords=%s", AppSettings.serviceBaseUrl, "/dating/teachers", currentLon, currentLat, range, URLEncoder.encode(keyword, "UTF-8") );
            } catch (UnsupportedEncodingException e) {
                // If encoding ever failed, url would keep the base form without keywords rather
                // than becoming null.
                e.printStackTrace();
            }
        }
        return url;
    }

    public static String datingConcertsUrl(float currentLon, float currentLat, float range, int isList){
        // isList is sent as an int in list, so 1 or 0 selects the form the server returns.
        return String.format("%s%s?lon=%f&lat=%f&range=%f&list=%d", AppSettings.serviceBaseUrl, "/dating/concerts", currentLon, currentLat, range, isList);
    }
    public static String datingUsersUrl(float currentLon, float currentLat, float range){
        return String.format("%s%s?lon=%f&lat=%f&range=%f", AppSettings.serviceBaseUrl, "/dating/users", currentLon, currentLat, range);
    }

    public static String concertTradeRecordsUrl(int userId, int page, int size, long time) {
        return String.format("%s%s?userId=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/concert_trade/records", userId, page, size, time);
    }

    public static String concertTradeOrderUrl() {
        // concertTradeOrderUrl and concertTradeOrder2Url both build the /concert_trade/order2
        // path.
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/concert_trade/order2");
    }
    public static String concertTradeOrder2Url() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/concert_trade/order2");
    }
    public static String concertTradeOrder3Url() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/concert_trade/order3");
    }

    public static String concertTradeServiceUrl() {
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/concert_trade/service");
    }
    // 搜尋老師的課程
    public static String datingTeacherCourses(int userId, String keyword){
        // Base form carries userId only; keywords is added below only for a non-empty keyword.
        String url = String.format("%s%s?userId=%d", AppSettings.serviceBaseUrl, "/dating/courses", userId);
        // As in datingTeacherUrl, keyword must be non-null, and a failed encoding keeps the
        // userId-only URL.
        if (!keyword.isEmpty()){
            try {
                url = String.format("%s%s?userId=%d&keywords=%s", AppSettings.serviceBaseUrl, "/dating/courses", userId, URLEncoder.encode(keyword, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
        return url;
    }
    public static String datingSearchRecommendUrl(float currentLon, float currentLat, int visitor){
        // visitor is sent as userId, and the float coordinates are printed by %f.
        return String.format("%s%s?userId=%d&lon=%f&lat=%f", AppSettings.serviceBaseUrl, "/dating/searchrecommend", visitor, currentLon, currentLat);
    }
    public static String datingConcertsListUrl(double currentLon, double currentLat, float range){
        // Takes doubles instead of floats and fixes list=1, giving the same query shape as
        // datingConcertsUrl with isList 1.
        return String.format("%s%s?lon=%f&lat=%f&range=%f&list=1", AppSettings.serviceBaseUrl, "/dating/concerts", currentLon, currentLat, range);
    }
    // 课程预定
    public static String courseTradeOrderUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/course_trade/order");
    }
    public static String courseTradeOrderInfo(int courseTradeId){
        // Course trade details keyed by the numeric trade id in id.
        return String.format("%s%s?id=%d", AppSettings.serviceBaseUrl, "/course_trade", courseTradeId);
    }
    public static String courseTradeRemarkUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/course_trade/remark");
    }
    //老师接受
    public static String courseTradeAcceptUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/course_trade/accept");
    }
    // 学生支付
    public static String courseTradePayUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/course_trade/pay");
    }
    // 课程评价
    public static String courseTradeGradeUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/course_trade/grade");
    }
    // 续订
    public static String courseTradeRenewalUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/course_trade/renewal");
    }
    //取消
    public static String courseTradeCancelUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/course_trade/cancel");
    }
//---------------广告页---------------------
    public static String adsExploreUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/ad/explore");
    }
    /*
    *注册协议
    */
    public static String agreementRegister(){
        return String.format("%s%s", AppSettings.wwwBaseUrl, "/agreement/register");
    }
//---------------充值 ---------------------
    public static String prepayOrder(){return String.format("%s%s", AppSettings.serviceBaseUrl, "/prepay/order");}
    public static String prepayOptions(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/prepay/options");
    }
    public static String prepayWXpay(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/prepay/wxpay");
    }
    public static String prepayALipay(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/prepay/alipay");
    }
    public static String prepayCashpay(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/prepay/cashpay");
    }
    // ------------- 广告    ------------

    public static String adsStoreUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/ad/store");
    }
    public static String adsPostUrl(int address){
        // The address argument is sent as postId.
        return String.format("%s%s?postId=%d", AppSettings.serviceBaseUrl, "/ad/post", address);
    }
    public static String adsPopupUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/ad/popup");
    }

//------------- ticket ---------------
    public static String concertUrl(int ticketId){
        // concertUrl and concertTradeUrl both send the ticket id as id, on different paths.
        return String.format("%s%s?id=%d", AppSettings.serviceBaseUrl, "/concert", ticketId);
    }
    public static String concertTradeUrl(int ticketId){
        return String.format("%s%s?id=%d", AppSettings.serviceBaseUrl, "/concert_trade", ticketId);
    }

    //门票 在售（不含自己购买门票）
    public static String concertTradesUrl(int ticketId, int page, int size, long time){
        // Concert trades list, paged like other lists with ticketId in id; concertTrades2Url uses
        // the same shape on /concert/trades2.
        return String.format("%s%s?id=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/concert/trades", ticketId, page, size, time);
    }
//    新门票列表
    public static String concertTrades2Url(int ticketId, int page, int size, long time){
        return String.format("%s%s?id=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/concert/trades2", ticketId, page, size, time);
    }

    public static String concertTradeCashPayUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/concert_trade/cashpay");
    }
    public static String concertSupportusersUrl(int ticketId, int page, int size, long time){
        return String.format("%s%s?id=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/concert/supportusers", ticketId, page, size, time);
    }
    // -------------  课音坊   ----------------
    public static String classroomCommendUrl(int page, int size, long time, int visitor){
        // Query order is page, size, time, then visitor.
        return String.format("%s%s?page=%d&size=%d&time=%d&visitor=%d", AppSettings.serviceBaseUrl, "/classroom/commend", page, size, time, visitor);
    }
    public static String classroomDetailUrl(String id, int visitor){
        // The String id goes in raw, and the path is /post, not a classroom path.
        return String.format("%s%s?id=%s&visitor=%d", AppSettings.serviceBaseUrl, "/post", id, visitor);
    }
    public static String classroomCommentsUrl(int id, int page, int size, long time){
        return String.format("%s%s?id=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/post/comments", id, page, size, time);
    }
    public static String classroomLikesUrl(int id, int page, int size, long time){
        return String.format("%s%s?id=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/post/likeusers", id, page, size, time);
    }
    public static String classroomCommentUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/post/comment");
    }
    public static String classroomLikeUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/post/like");
    }
    //------------ 商品订单
    public static String itemTradeOrderUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/item_trade/order");
    }
    public static String tradeOrderStatusUrl(String tradeNo){
        // tradeNo fills the id parameter of /item_trade.
        return String.format("%s%s?id=%s", AppSettings.serviceBaseUrl, "/item_trade", tradeNo);
    }
    public static String cancelTradeUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/item_trade/cancel");
    }
    public static String refundTradeUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/item_trade/refund");
    }
    public static String receivedTradeUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/item_trade/received");
    }
    public static String tradePayCashUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/item_trade/cashpay");
    }
   public static String tradePayCoinUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/item_trade/coinpay");
    }
    public static String musicShareUrl(){return String.format("%s%s", AppSettings.serviceBaseUrl, "/music/share");}

    public static String concertCommentsUrl(int id, int page, int size, long time){
        return String.format("%s%s?id=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/concert/comments", id, page, size, time);
    }

    public static String concertCommentUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/concert/comment");
    }
    //大陸城市數據列表
    public static String locationCitiesUrl(String bid, String bvrs, String os){
        // Same bid, bvrs and os query as the short sysConfigUrl overload, sent to
        // /location/cities.
        return String.format("%s%s?bid=%s&bvrs=%s&os=%s", AppSettings.serviceBaseUrl, "/location/cities", bid, bvrs, os);
    }
//--------------------- 铃声相关 --------------------------
    public static String toneAllUrl(){
        // Fixed first page of 50 with time 0; there are no paging arguments.
        return String.format("%s%s?page=0&size=50&time=0", AppSettings.serviceBaseUrl, "/tone/all");
    }
//---------------电音坊----------------------
    public static String groupUrl(int id){
        return String.format("%s%s?id=%d", AppSettings.serviceBaseUrl, "/group", id);

    }
//    电音簿 群组列表
    public static String groupAllUrl(int userId){
        // Lists the groups of one user, keyed by userId, whereas groupMemberUrl keys on the group
        // id.
        return String.format("%s%s?userId=%d", AppSettings.serviceBaseUrl, "/group/all", userId);
    }
//群組內用戶List
    public static String groupMemberUrl(int id){
        return String.format("%s%s?id=%d", AppSettings.serviceBaseUrl, "/group/members", id);
    }
//    修改群名稱、群組頭像
    public static String groupModifyUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/group/modify");
    }
//    公告
    public static String groupNoticeAddUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/group/addnotice");
    }
//加群校验
    public static String groupCheckUrl(String groupId){
        // groupId goes in raw, and userId is read from AccountInfoManager at call time, like
        // topicDetailInfoUrl.
        return String.format("%s%s?id=%s&userId=%d", AppSettings.serviceBaseUrl, "/group/check", groupId, AccountInfoManager.sharedManager().loginUserId());
    }

//-----------------------邀請相關-----------------------
    public static String inviteUrl(int userId){
        // Invite info for one user, keyed by userId.
        return String.format("%s%s?userId=%d", AppSettings.serviceBaseUrl, "/invite", userId);
    }
//兌換邀請碼
    public static String inviteRedeemUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/invite/redeem");
    }

//----------------------演奏课 ----------------
    public static String devicePianoUrl(){
        // Web page on wwwBaseUrl, not an API call.
        return String.format("%s%s", AppSettings.wwwBaseUrl, "/device/piano");
    }
    public static String lxqtUrl(String id){
        // The id argument is written under the parameter name os.
        return String.format("%s%s?os=%s", AppSettings.serviceBaseUrl, "/lxq/apps", id);
    }
//----------------------qq, wx後端登錄 ----------------
    public static String openAuthUrl(String temp){
        // temp is appended verbatim after '?', so it must already be a complete, encoded query
        // such as "a=1&b=2"; the base here is openBaseUrl.
        return String.format("%s%s?%s", AppSettings.openBaseUrl, "/oauth", temp);
    }
//--------------------------------------------------------
    /*
    驗證簽名
     */
    public static String appVerifySignUrl(String bundleId, String sign){
        // bundleId and sign go in raw; if sign holds characters such as '+' or '&', it must be
        // encoded before this call.
        return String.format("%s%s?bid=%s&sign=%s", AppSettings.serviceBaseUrl, "/app/signverify", bundleId, sign);
    }
    public static String appVerifySignUrl(String bundleId){
        // The single-argument overload sends the literal text "sign" as the sign value.
        return String.format("%s%s?bid=%s&sign=sign", AppSettings.serviceBaseUrl, "/app/signverify", bundleId);
    }
 //-----------------忘记密码页面
    public static String accountForgetpwd(){
        // Forgot-password web page on wwwBaseUrl.
        return String.format("%s%s", AppSettings.wwwBaseUrl, "/account/forgetpwd");
    }
//    密碼修改
    public static String userModifyPasswordUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/user/changepwd");
    }
//文字话题
    public static String topicTalksUrl(int recommend, int userId, int page, int size, long time, int visitor){
        // A recommend of 0 delegates to the five-argument overload; any other value is sent as id.
        if (recommend == 0) {
            return topicTalksUrl(userId, page, size, time, visitor);
        }
        // With a non-zero recommend, the query holds recommend as id followed by paging and
        // visitor; recommend 12 gives "?id=12&page=0&size=20&time=0&visitor=3" for those values.
        return String.format("%s%s?id=%d&page=%d&size=%d&time=%d&visitor=%d", AppSettings.serviceBaseUrl, "/topic/talks", recommend, page, size, time, visitor);
    }

    public static String topicTalksUrl(int userId, int page, int size, long time, int visitor){
        // userId fills the hot parameter; the recommend-0 branch above reaches this form.
        return String.format("%s%s?hot=%d&page=%d&size=%d&time=%d&visitor=%d", AppSettings.serviceBaseUrl, "/topic/talks", userId, page, size, time, visitor);
    }

    public static String topicCommendUrl(int page, int size, long time){
        return String.format("%s%s?page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/topic/commend", page, size, time);
    }
    //话题发布
    public static String topicTalkUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/topic/talk");
    }
    //微课
    public static String weikeRecordsUrl(int page, int size, long time, int visitor){
        // Query order is page, size, time, visitor.
        return String.format("%s%s?page=%d&size=%d&time=%d&visitor=%d", AppSettings.serviceBaseUrl, "/weike/records", page, size, time, visitor);
    }
    public static String exploreWeikesUrl(int page, int size, long time){
        return String.format("%s%s?page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/explore/weikes", page, size, time);
    }
    public static String weiketUrl(int id){
        return String.format("%s%s?id=%d", AppSettings.serviceBaseUrl, "/weike", id);
    }
    //微课购买
    public static String weikeTradeOrderUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/weike_trade/order");
    }
    public static String weikeTradeCashPayUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/weike_trade/cashpay");
    }
    public static String weikeTradeCheckGroupPayUrl(String originTradeNo){
        // originTradeNo is inserted raw as id.
        return String.format("%s%s?id=%s", AppSettings.serviceBaseUrl, "/weike_trade/checkgroup", originTradeNo);
    }
    public static String weikeTradeUrl(int id){
        return String.format("%s%s?id=%d", AppSettings.serviceBaseUrl, "/weike_trade", id);
    }
//微课交易列表
    public static String weikeTrades2Url(int id, int page, int size, long time){
        // weikeTrades2Url builds the /weike/trades path with id plus the paging triple.
        return String.format("%s%s?id=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/weike/trades", id, page, size, time);
    }
//社群课评论列表
    public static String weikeCommentsUrl(int id, int page, int size, long time){
        return String.format("%s%s?id=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/weike/comments", id, page, size, time);
    }
//社群课评论
    public static String weikeCommentUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/weike/comment");
    }
    public static String weikeSupportusersUrl(int weikeid, int page, int size, long time){
        // weikeid is sent as id, like the other weike lists.
        return String.format("%s%s?id=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/weike/supportusers", weikeid, page, size, time);
    }
//微课购买（支付宝）
    public static String alipayWeikeTradePayUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/alipay/weiketradepay");
    }
//微课购买（微信）
    public static String weixinPayWeikeTradeUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/wxpay/weiketradepay");
    }
    /*
    金幣提現彙率
     */
    public static String coinRedeerRMBUrl(){
        // Coin-to-RMB redeem rate, with no parameters.
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/coin/redeemrmb");
    }
    /*
    问答发现页
     */

    /*
    *问答热门问题列表
    */
    public static String questionHotUrl(int page, int size, long time){
        // The numbers use %s, and styles is appended last from SectionBean.getSupportedStyle().
        return String.format("%s%s?page=%s&size=%s&time=%s&styles=%s", AppSettings.serviceBaseUrl, "/question/hot", page, size, time, SectionBean.getSupportedStyle());
    }
    /*
    *配置接口
    */
    public static String questionConfUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/question/conf");
    }
/*
* 问答搜索
 */
    public static String questionSearchUrl(int page, String keyword, int size, long time){
        // s is set below on every path except a failed encoding of a non-empty keyword.
        String s = null;
        try {
            // Encoding happens only when keyword is non-empty, so an empty keyword never reaches
            // URLEncoder.
            if (!TextUtils.isEmpty(keyword)) {
                s = String.format("%s%s?keyword=%s&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/question/search", URLEncoder.encode(keyword, "UTF-8"), page, size, time);
            }

        } catch (Exception e){
            // Any Exception is caught here, not only the encoding one; after it, s is still null
            // for a non-empty keyword.
            e.printStackTrace();
        }
        // Empty keyword path: a page, size and time query with no keyword parameter.
        if (TextUtils.isEmpty(keyword)) {
            s = String.format("%s%s?page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/question/search", page, size, time);
        }
        return  s;
    }
    /*
    问题发布
     */
    public static String questionPublishUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/question/publish");
    }
    /*
    订单创建
     */
    public static String questionOrderUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/question_trade/order");
    }
    /*
   支付
    */
    public static String questionPayUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/question_trade/cashpay");
    }
    /*
     微信支付
     */
    public static String questionWXPayUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/wxpay/questiontradepay");
    }
    /*
     支付寶支付
     */
    public static String questionAlipayPayUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/alipay/questiontradepay");
    }
    /*
    *问答问题详情
     */
    public static String questionUrl(int questionId, int visitor){
        // questionId and visitor go in with %s, then styles is appended.
        return String.format("%s%s?id=%s&visitor=%s&styles=%s", AppSettings.serviceBaseUrl, "/question", questionId, visitor, SectionBean.getSupportedStyle());
    }
/*
*回答接口
 */
    public static String questionAnswerUrl(){return String.format("%s%s", AppSettings.serviceBaseUrl, "/question/answer");}
    /*
    拒绝接口
     */
    public static String questionRejectUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/question/reject");
    }
/*
* 问答评论接口
*/
    public static String questionCommentUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/question/comment");
    }
/*
* 问答评论列表
 */
    public static String questionCommentsUrl(int answerId, int page, int size, long time){
        // answerId is sent as id for the comment list.
        return String.format("%s%s?id=%s&page=%s&size=%s&time=%s", AppSettings.serviceBaseUrl, "/question/comments", answerId, page, size, time);
    }
    /*
    *专辑推荐第一页
     */
    public static String albumCommendUrl(int page, int size, long time){
        // group=1 is always appended after styles; the tag overload below adds tagId before
        // styles.
        return String.format("%s%s?page=%s&size=%s&time=%s&styles=%s&group=1", AppSettings.serviceBaseUrl, "/album/commend", page, size, time, SectionBean.getSupportedStyle());
    }
    /*
    *问答问题列表（关联专辑）
     */
    public static String albumQuestionsUrl(long albumId, int page, int size, long time){
        // albumId is a long formatted with %s, followed by paging and styles.
        return String.format("%s%s?id=%s&page=%s&size=%s&time=%s&styles=%s", AppSettings.serviceBaseUrl, "/album/questions", albumId, page, size, time, SectionBean.getSupportedStyle());
    }
    /*
    * 相关课程
    */
    public static String albumActionsUrl(long albumId, int page, int size, long time){
        // Related-actions list for an album, with the same id and paging shape but no styles.
        return String.format("%s%s?id=%s&page=%s&size=%s&time=%s", AppSettings.serviceBaseUrl, "/album/actions", albumId, page, size, time);
    }
/*
专辑推荐（按标签）
 */
    public static String albumCommendUrl(int page, int size, long time, int tagId){
        // Same as the first albumCommendUrl with tagId inserted, so tagId 4 adds "&tagId=4" ahead
        // of styles.
        return String.format("%s%s?page=%s&size=%s&time=%s&tagId=%s&styles=%s&group=1", AppSettings.serviceBaseUrl, "/album/commend", page, size, time, tagId, SectionBean.getSupportedStyle());
    }
    /*
    课程详情
     */
    public static String albumUrl(int albumId){
        // Album detail keyed by id through %s.
        return String.format("%s%s?id=%s", AppSettings.serviceBaseUrl, "/album", albumId);
    }

    public static String albumV2Url(Long albumId){
        // albumId is a boxed Long; %s renders null as "null", so a null id gives "id=null".
        return String.format("%s%s?id=%s&styles=%s", AppSettings.serviceBaseUrl, "/album/v2", albumId, SectionBean.getSupportedStyle());
    }

    public static String albumVX(int albumId, int musicId){
        // v=3 is fixed ahead of id, musicId and styles.
        return String.format("%s%s?v=3&id=%s&musicId=%s&styles=%s", AppSettings.serviceBaseUrl, "/album/vx",albumId,musicId, SectionBean.getSupportedStyle());
    }
    /*
    * 练习总数据
    */
    public static String trainingSummary(int userId){
        // Training summary for one user, keyed by userId.
        return String.format("%s%s?userId=%s", AppSettings.serviceBaseUrl, "/training/summary", userId);
    }
    /*
    *练习列表
    */
    public static String trainingRecords(int userId, int page, int size, long time){
        // Training records list, using the same %s-formatted paging as other lists.
        return String.format("%s%s?userId=%s&page=%s&size=%s&time=%s", AppSettings.serviceBaseUrl, "/training/records", userId, page, size, time);
    }
    /*
        课程购买
     */
    public static String albumOrderUrl(){
        // The album purchase URLs split into order, cash pay, alipay and wxpay, following the same
        // set as the question and weike trades.
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/album_trade/order");
    }
    public static String albumPayUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/album_trade/cashpay");
    }
    public static String albumPayAlipayUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/alipay/albumtradepay");
    }
    public static String albumPayWechatUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/wxpay/albumtradepay");
    }

    /**
     * Album progress endpoint, with no query.
     */
    public static String albumProgressUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/album/progress");
    }


    public static String albumTagsUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/album/tags");
    }
    public static String authLogin2Session(){
        // Session login and logout endpoints take no query.
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/auth/login2session");
    }
    public static String authLogoutSession(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/auth/logoutsession");
    }

    /*
     *活动列表
     */
    public static String exploreActivitiesUrl(int page, int size, long time){
        // Activities list, with numbers formatted by %s.
        return String.format("%s%s?page=%s&size=%s&time=%s", AppSettings.serviceBaseUrl, "/explore/activities", page, size, time);
    }
    /*
    *单首购买
     */
    public static String musicAlipayUrl(){
        // Single-track purchase endpoints: alipay, wxpay, cash pay, then the order creation below.
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/alipay/musictradepay");
    }
    public static String musicWechatUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/wxpay/musictradepay");
    }
    public static String musicCashPayUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/music_trade/cashpay");
    }
    public static String musicTradeUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/music_trade/order");
    }
    /*
    *b端 专辑作品列表
     */
    public static String albumEditMusicsUrl(int page, int size, long time, int albumId){
        // The base form has only paging; albumId is added below only when positive.
        String s = String.format("%s%s?page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/album/editmusics", page, size, time);
        if(albumId >0){
            // Appends to the existing query, so albumId 15 turns "...&time=0" into
            // "...&time=0&albumId=15".
            s = String.format("%s&albumId=%d", s, albumId);
        }
        return s;
    }
    // 发布专辑页面配置接口
       public static String albumConfigUrl(){
            // Configuration for the album publishing page.
            return String.format("%s%s", AppSettings.serviceBaseUrl, "/album/conf");
       }
    // 发布专辑
       public static String albumPublishUrl(){
            return String.format("%s%s", AppSettings.serviceBaseUrl, "/album/publish");
       }
    // 编辑专辑
       public static String albumModifyUrl(){
    return String.format("%s%s", AppSettings.serviceBaseUrl, "/album/modify");
       }
    public static String personalVIPUrl(String id){
        // link=1 is always sent with the id.
        return String.format("%s%s?id=%s&link=1", AppSettings.serviceBaseUrl, "/personal/vip", id);
    }

    public static String topicHotUrl(int page, int size, long time, int categoryId){
        String url = String.format("%s%s?page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/topic/hot", page, size, time);
        // The test is >= 0, so category 0 is sent as topicId=0; a negative categoryId such as -1
        // leaves topicId out.
        if (categoryId >= 0) {
            url = String.format("%s%s?page=%d&size=%d&time=%d&topicId=%d", AppSettings.serviceBaseUrl, "/topic/hot", page, size, time, categoryId);
        }
        return url;
    }
    public static String topicNewestUrl(int page, int size, long time, int categoryId){
        String url = String.format("%s%s?page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/topic/newest", page, size, time);
        // Same rule as topicHotUrl: a negative categoryId omits topicId, and 0 or more adds it.
        if (categoryId >= 0) {
            url = String.format("%s%s?page=%d&size=%d&time=%d&topicId=%d", AppSettings.serviceBaseUrl, "/topic/newest", page, size, time, categoryId);
        }
        return url;
    }
    public static String topicFollowedUrl(int page, int size, long time){
        // Followed topics list, paged by page, size and time.
        return String.format("%s%s?page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, "/topic/followed", page, size, time);
    }

    public static String musicAnalysisUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/analysis/music");
    }
    /*
   *app前台后台切换动作
   */
    public static String traceForegroundUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/trace/foreground");
    }
    /*
     *个人页面动态和问答接口
     */
    public static String personalTopicUrl(int userId,int page,int size, long time){
        // userId fills id, with all numbers formatted by %s.
        return String.format("%s%s?id=%s&page=%s&size=%s&time=%s", AppSettings.serviceBaseUrl, "/personal/topic",userId,page,size,time);
    }
    public static String personalTopicUrl(int userId, int page, int size, long time, String topics){
        // topics passes through UrlUtils.encode with "UTF-8" before it becomes the tag value; the
        // overload above has no tag.
        return String.format("%s%s?id=%s&page=%s&size=%s&time=%s&tag=%s", AppSettings.serviceBaseUrl, "/personal/topic",userId,page,size,time, UrlUtils.encode(topics, "UTF-8"));
    }


//    动态标记已读
    public static String badgeUnreadUrl(){
        // Badge unread and read endpoints take no query.
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/badge/unread");

    }
    public static String badgeReadUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/badge/read");
    }
    public static String topTopicUrl(String id){
        // Top and untop take the topic id raw in id.
        return String.format("%s%s?id=%s", AppSettings.serviceBaseUrl, "/topic/top", id);
    }
    public static String unTopTopicUrl(String id){
        return String.format("%s%s?id=%s", AppSettings.serviceBaseUrl, "/topic/untop", id);
    }
    public static String topicSelectUrl(String keyword, String lon, String lat){
        // keyword, lon and lat are Strings inserted raw, so any encoding has to be done by the
        // caller.
        return String.format("%s%s?kw=%s&lon=%s&lat=%s", AppSettings.serviceBaseUrl, "/topic/select", keyword, lon, lat);
    }
    public static String concertSimpleUrl(int id){
        // Simplified concert details keyed by the int id.
        return String.format("%s%s?id=%d", AppSettings.serviceBaseUrl, "/concert/simple", id);
    }
    //课程列表
    public static String albumGroupUrl(int id){
        // styles comes before id in this query.
        return String.format("%s%s?styles=%s&id=%s", AppSettings.serviceBaseUrl, "/album/group", SectionBean.getSupportedStyle(), id);
    }
    //课节列表
    public static String albumSlices(int albumId, int musicId){
        // musicId is sent as section alongside the album id.
        return String.format("%s%s?id=%s&section=%s", AppSettings.serviceBaseUrl, "/album/slices",albumId,musicId);
    }
    //课程筛选
    public static String courseFilterConf(){
        // Filter configuration, keyed only on the supported styles.
        return String.format("%s%s?styles=%s", AppSettings.serviceBaseUrl, "/course/filterconf",SectionBean.getSupportedStyle());
    }

    public static String courseFilter(int page, int size, long time){
        // styles leads, followed by the paging triple formatted with %s.
        return String.format("%s%s?styles=%s&page=%s&size=%s&time=%s", AppSettings.serviceBaseUrl, "/course/filter",SectionBean.getSupportedStyle(),page,size, time);
    }
    // 曲目提问
    public static String musicQuestionUrl(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/music/question");
    }
    //话题詳情提問
    public static String topicQuestion(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/topic/question");
    }
    public static String mobileSearch(){
        // The only builder on mobileBaseUrl.
        return String.format("%s%s", AppSettings.mobileBaseUrl, "/search");
    }
    //搜索
    public static String apiSearchHot(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/search/hot");
    }

    public static String apiScheduleFilter(long id){
        // The long id goes in as tagId.
        return String.format("%s%s?tagId=%s", AppSettings.serviceBaseUrl, "/schedule/filter", id);
    }
    public static String apiSchedule(long id, long uId){
        // uId is sent as recordId next to id.
        return String.format("%s%s?id=%s&recordId=%s", AppSettings.serviceBaseUrl, "/schedule", id, uId);
    }
    public static String apiScheduleCreate(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/schedule/create");
    }
    public static String apiScheduleDelete(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/schedule/delete");
    }
    public static String apiScheduleShare(long id, int day){
        // The long id is sent as recordId, together with day.
        return String.format("%s%s?recordId=%s&day=%s", AppSettings.serviceBaseUrl, "/schedule/share", id, day);
    }
    public static String apiScheduleShareReward(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/schedule/share_reward");
    }
    public static String apiScheduleMusic(long musicId){
        // The long musicId is formatted with %s.
        return String.format("%s%s?musicId=%s", AppSettings.serviceBaseUrl, "/schedule/music", musicId);
    }
    public static String apiScheduleProgress(){
        return String.format("%s%s", AppSettings.serviceBaseUrl, "/schedule/progress");
    }
}
