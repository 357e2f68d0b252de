/*
 * Keeps the signed-in user's account data, device location, price lists, app flags and upload
 * settings in key-value preferences through PreferenceHelper, with a getter and a setter for each
 * key. Server responses arrive as JSONObject and are unpacked by saveAccountInfoWithLogin or
 * saveAccountInfoWithLoadedUserInfo. Those fan out to the saveDicy* helpers and then to the
 * single-key setters, many of which skip empty or negative values so that a partial response keeps
 * earlier data. The reload* methods start GET requests whose callbacks write the results back and
 * broadcast an Intent. Listeners registered on the PropertyChangeSupport hear about user id
 * changes and logout, and logout wipes the per-user keys.
 */
package com.jalritec.api;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.jalritec.common.PagedList;
import com.jalritec.common.ServerTimeSync;
import com.jalritec.model.QiniuConf;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.activity2.PFCityActivity;
import com.zennerel.appconfig.AppSettings;

import data.access.prefs.PreferenceHelper;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RoboSpiceInterface so the instance itself receives the responses to the GET requests
 * started by reloadUserProperty, reloadUserProfile and reloadTeacherSummary, and onRequestSuccess
 * routes them by request tag.
 */
public class AccountInfoManager implements RoboSpiceInterface {
    public static final String TAG = "AccountInfoManager";
    static final String infoRequestTag = "infoRequestTag";
    /**
     * Keys for app-wide flags and settings that survive logout, because clearAccountInfoWithLogout
     * removes none of them.
     */
    private static final String STANDARD_APP_IS_REVIEW_KEY = "STANDARD_APP_IS_REVIEW_KEY";
    private static final String STANDARD_IS_PHONE_REGIST_KEY = "STANDARD_IS_PHONE_REGIST_KEY";
    private static final String STANDARD_IAP_PAY_MODE_KEY = "STANDARD_IAP_PAY_MODE_KEY";
    private static final String STANDARD_IAP_UPDATE_BVRS_KEY = "STANDARD_IAP_UPDATE_BVRS_KEY";
    private static final String STANDARD_IAP_ADS_POP_BVRS_KEY = "STANDARD_IAP_ADS_POP_BVRS_KEY";
    private static final String STANDARD_IS_FORCE_TIPS_KEY = "STANDARD_IS_FORCE_TIPS_KEY";
    private static final String STANDARD_IS_ADS_READ_KEY = "STANDARD_IS_ADS_READ_KEY";
    /**
     * Holds the listeners notified by saveLoginUserId with property "userId" and by
     * clearAccountInfoWithLogout with "NOTIFICATION_USER_LOG_OUT".
     */
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    /**
     * Comma-joined lists of open provinces and open cities, plus the device's own province and
     * city with the trailing suffix removed; userLocationIsOpen compares the two sides.
     */
    static String standardLocationOpenProvinceKey                   = "locationOpenProvinceKey";
    static String standardLocationOpenCityKey                   = "locationOpenCityKey";
    static String standardLocationDeviceProvinceKey                   = "locationDeviceProvinceKey";
    static String standardLocationDeviceCityKey                   = "locationDeviceCityKey";

    /**
     * Location chosen by hand; isInOpenCity prefers the city name stored under this key over the
     * in-memory location city.
     */
    static String userSelectedCityKey                   = "userSelectedCityKey";
    static String userSelectedCityLatitudeKey                   = "userSelectedCityLatitudeKey";
    static String userSelectedCityLongitudeKey                   = "userSelectedCityLongitudeKey";
    static String userSelectedCityCodeKey                   = "userSelectedCityCodeKey";
    static String userSelectedCityVarCodeKey                   = "userSelectedCityVarCodeKey";

    /**
     * Comma-joined price lists written by saveMusicPublishPrices and saveQuestionPrices.
     */
    static String userPublishMusicPricesKey                   = "userPublishMusicPricesKey";
    static String userQuestionPricesKey                   = "userQuestionPricesKey";

    /**
     * Per-user profile keys; clearAccountInfoWithLogout removes all of them and then writes 0 back
     * under the id key.
     */
    static String standardUserIdKey                     = "userIdKey";
    static String standardUserPhoneNumKey                     = "userPhoneKey";
    static String standardUserNicknameKey               = "userNickKey";
    static String standardUserGenderKey                 = "userGenderKey";
    static String standardUserPortraitKey               = "userPortraitKey";
    static String standardUserDescAudioKey              = "userDescAudioKey";
    static String standardUserBirthKey                  = "userBirthKey";
    static String standardUserAlbumKey                  = "userAlbumKey";
    static String standardUserCityKey                   = "userCityKey";
    static String standardUserCallPriceKey              = "userCallPriceKey";
    static String standardUserTeachTagsKey              = "userTeachTagsKey";
    static String standardUserDescriptionKey            = "userDescriptionKey";
    static String standardUserTagKey                    = "userTagKey";
    static String standardUserWxId                    = "userWxId";

    /**
     * Teacher flags, stored as booleans and written back as false on logout.
     */
    static String standardTeacherKey                    = "standardTeacherKey";
    static String standardTeacherAlbumEnable            = "standardTeacherAlbumEnable";

    /**
     * Sub-account credential keys filled from the "userRonglian" response object and removed on
     * logout.
     */
    static String standardRonglianSidKey                = "ronglianSidKey";
    static String standardRonglianPwdKey                = "ronglianPwdKey";
    static String standardRonglianTokenKey              = "ronglianTokenKey";
    static String standardRonglianVoipKey               = "ronglianVoipKey";

    /**
     * Asset and membership keys; logout clears the others in this group but leaves the
     * coin-to-money rate and the login status in place.
     */
    static String standardPropertyPointKey              = "propertyPointKey";
    static String standardPropertyCoinKey               = "propertyCoinKey";
    static String standardPropertyCoin2RMBKey           = "propertyCoin2RMBKey";
    static String standardPropertySuperVipKey           = "propertySuperVipKey";
    static String standardPropertyVipExpireKey          = "propertyVipExpireKey";
    static String standardPropertyCallPriceKey          = "propertyCallPriceKey";
    static String standardPropertyLoginStatusKey        = "propertyLoginStatusKey";
    static String standardPropertyRMBKey        = "standardPropertyRMBKey";

    /**
     * Device location keys; latitude and longitude are stored as strings, not numbers.
     */
    static String standardLocationDidUpdateKey          = "locationDidUpdateKey";
    static String standardLocationLongitudeKey         = "locationLongitudeKey";
    static String standardLocationLatitudeKey         = "locationLatitudeKey";
    static String standardLocationCityKey               = "locationCityKey";
    /**
     * An in-memory value, not a preference key: saveLocationCity overwrites it, and when the
     * process ends it returns to this initial value.
     */
    static String standardLocationCity              = "成都";


    /**
     * Preference keys for the upload settings written by saveQiniuConf; each key name equals its
     * field name.
     */
    static String Bucket                            = "Bucket";
    static String CallbackUrl                       = "CallbackUrl";
    static String CallbackBodyType                  = "CallbackBodyType";
    static String CallbackBody                      = "CallbackBody";
    static String CallbackBody_Img                  = "CallbackBody_Img";
    static String CallbackBody_Audio                = "CallbackBody_Audio";
    static String CallbackBody_Video                = "CallbackBody_Video";
    static String PersistentNotifyUrl               = "PersistentNotifyUrl";
    static String PersistentOps_Audio              = "PersistentOps_Audio";
    static String PersistentOps_Video               = "PersistentOps_Video";
    static String PersistentPipeline                = "PersistentPipeline";

    static String VIP_STORE_URL = "VIP_STORE_URL";

    static String identifierUserProperty = "loadUserProperty";

    /**
     * Lazily created shared instance returned by sharedManager; the reload methods and the request
     * callbacks go through it.
     */
    static AccountInfoManager _sharedManager = null;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static AccountInfoManager sharedManager()
    {
        if(_sharedManager == null) {
            _sharedManager = new AccountInfoManager();
        }

        return _sharedManager;
    }

    private Context mContext;
    public AccountInfoManager() {
        // Captures the application-wide context once; every preference read and write and every
        // broadcast in this class uses it.
        mContext = MusicApplication.getAppContext();
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // PropertyChangeSupport would register the same listener twice and then call it twice per
        // event, so the current listener array is checked first, using the listener's equals
        // method.
        if(!Arrays.asList(changeSupport.getPropertyChangeListeners()).contains(listener))
            changeSupport.addPropertyChangeListener(listener);

        Log.i(AccountInfoManager.TAG, String.format("addPropertyChangeListener(%s); number of listeners is  %d",  listener, changeSupport.getPropertyChangeListeners().length));
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        // Removing a listener that was never added changes nothing; the log line reports how many
        // listeners remain.
        changeSupport.removePropertyChangeListener(listener);
        Log.i(AccountInfoManager.TAG, String.format("removePropertyChangeListener(%s); number of listeners is %d", listener, changeSupport.getPropertyChangeListeners().length));

    }

    /**
     * Handles a login response: the token under "X-MEET-USER-TOKEN" is stored first, then the
     * "user" and "userRonglian" objects. Either object may be missing, because both saveDicy*
     * helpers return at once on null. Unlike saveAccountInfoWithLoadedUserInfo, this method reads
     * neither "userProperty" nor coin2RMB.
     */
    public void saveAccountInfoWithLogin(JSONObject response)
    {
        String loginUserToken = response.optString("X-MEET-USER-TOKEN");
        if (loginUserToken != null) {
            PreferenceHelper.put(mContext, "X-MEET-USER-TOKEN", loginUserToken);
        }

        JSONObject userInfo = response.optJSONObject("user");
        saveDicyWithUserInfo(userInfo);

        JSONObject userRonglian = response.optJSONObject("userRonglian");
        saveDicyWithUserRonglian(userRonglian);
    }

    /**
     * Handles a full profile or property response: "user", "userRonglian" and "userProperty" are
     * each written only when present, so a response that carries just one of them leaves the keys
     * of the others untouched.
     */
    public void saveAccountInfoWithLoadedUserInfo(JSONObject response) {

        JSONObject userInfo = response.optJSONObject("user");
        if(userInfo != null) {
            saveDicyWithUserInfo(userInfo);
        }

        JSONObject userRonglian = response.optJSONObject("userRonglian");
        if(userRonglian != null) {
            saveDicyWithUserRonglian(userRonglian);
        }

        JSONObject userProperty = response.optJSONObject("userProperty");
        if(userProperty != null) {
            saveDicyWithUserProperty(userProperty);
        }

        // optInt gives 0 for a missing or non-numeric value, and only positive rates are saved, so
        // a response without "coin2RMB" keeps the earlier rate; for example 0 is skipped while 100
        // is stored.
        int coin2RMB = response.optInt("coin2RMB");
        if (coin2RMB > 0){
            saveUserPropertyCoin2RMB(coin2RMB);
        }


    }

    /**
     * Wipes the per-user keys so that isUserLogined turns false, then notifies listeners and
     * clears PagedList's cache. Device location, the selected city, the price lists, the app flags
     * and the upload settings are left in place.
     */
    public void clearAccountInfoWithLogout() {
        //登录信息移除
        PreferenceHelper.remove(mContext, "X-MEET-USER-TOKEN");
        PreferenceHelper.remove(mContext, standardUserIdKey);

        //用户信息移除
        PreferenceHelper.remove(mContext, standardUserIdKey);
        PreferenceHelper.remove(mContext, standardUserPhoneNumKey);
        PreferenceHelper.remove(mContext, standardUserCityKey);
        PreferenceHelper.remove(mContext, standardUserCallPriceKey);
        PreferenceHelper.remove(mContext, standardUserTeachTagsKey);
        PreferenceHelper.remove(mContext, standardUserNicknameKey);
        PreferenceHelper.remove(mContext, standardUserGenderKey);
        PreferenceHelper.remove(mContext, standardUserPortraitKey);
        PreferenceHelper.remove(mContext, standardUserDescAudioKey);
        PreferenceHelper.remove(mContext, standardUserBirthKey);
        PreferenceHelper.remove(mContext, standardUserAlbumKey);
        PreferenceHelper.remove(mContext, standardUserDescriptionKey);
        PreferenceHelper.remove(mContext, standardUserTagKey);
        PreferenceHelper.remove(mContext, standardUserWxId);

        //融联通信息移除
        PreferenceHelper.remove(mContext, standardRonglianSidKey);
        PreferenceHelper.remove(mContext, standardRonglianPwdKey);
        PreferenceHelper.remove(mContext, standardRonglianTokenKey);
        PreferenceHelper.remove(mContext, standardRonglianVoipKey);

        //资产信息移除
        PreferenceHelper.remove(mContext, standardPropertyPointKey);
        PreferenceHelper.remove(mContext, standardPropertyCoinKey);
        PreferenceHelper.remove(mContext, standardPropertySuperVipKey);
        PreferenceHelper.remove(mContext, standardPropertyVipExpireKey);
        PreferenceHelper.remove(mContext, standardPropertyCallPriceKey);
        PreferenceHelper.remove(mContext, standardPropertyRMBKey);

        //id初始化
        PreferenceHelper.put(mContext, standardUserIdKey, 0);

        //老师信息移除
        PreferenceHelper.remove(mContext, standardTeacherKey);
        // The teacher flags are written back as false, so later reads see an explicit value rather
        // than an absent key.
        PreferenceHelper.put(mContext, standardTeacherKey, false);

        //老师信息移除
        PreferenceHelper.remove(mContext, standardTeacherAlbumEnable);
        PreferenceHelper.put(mContext, standardTeacherAlbumEnable, false);

        // The old value false and the new value true differ, so PropertyChangeSupport delivers
        // this event. It fires after the keys are gone, so a listener that reads values back sees
        // the logged-out state.
        changeSupport.firePropertyChange("NOTIFICATION_USER_LOG_OUT", false, true);

        PagedList.clearCache();

    }

    /**
     * Unpacks the "user" object. The order matters: isTeacher reads back the flag that saveTeacher
     * has just written. Integer fields missing from the JSON arrive as 0 and string fields as "",
     * so each setter's own guard decides whether the stored value is overwritten.
     */
    public void saveDicyWithUserInfo(JSONObject info) {
        if(info != null) {

            // A missing "coin" or "super_vip" becomes 0, passes the >= 0 guard and overwrites the
            // stored value. A missing "vip_expire" becomes NaN from optDouble, fails vipExpire >=
            // 0, and leaves the old expiry in place.
            saveUserPropertyCoin(info.optInt("coin"));
            saveUserPropertySuperVip(info.optInt("super_vip"));
            saveUserPropertyVipExpire((float)info.optDouble("vip_expire"));

            //基础信息
            saveLoginUserId(info.optInt("id"));
            saveLoginUserNickname(info.optString("nickname"));
            saveLoginUserPortrait(info.optInt("portrait"));
            saveLoginUserBirth(info.optString("birthday"));
            saveLoginUserCity(info.optString("city"));
            saveLoginUserCallPrice(info.optString("call_price"));

            //老师标签信息
            JSONObject teacherInfo = info.optJSONObject("teacher");

            // The flag is true only when "is_teacher" reads "1"; any other value, including a
            // missing key that optString turns into "", stores false.
            saveTeacher("1".equalsIgnoreCase(info.optString("is_teacher")));

            if (isTeacher() && teacherInfo != null) {
                saveLoginUserTeachTags(teacherInfo.optString("teach_tags"));

                // The album is enabled only when "album_enable" is present, is not JSON null and
                // reads "1"; for example "0", "" or a JSON null all give false.
                boolean album = (teacherInfo.isNull("album_enable") || !teacherInfo.optString("album_enable").equalsIgnoreCase("1")) ? false :true ;
                saveAlbumEnable(album);
            } else {
                // Written directly because saveLoginUserTeachTags ignores empty strings and could
                // not clear tags left behind by an earlier teacher account.
                PreferenceHelper.put(mContext, standardUserTeachTagsKey, "");

                saveAlbumEnable(false);
            }

            //其他信息
            saveLoginUserGender(info.optInt("gender"));
            saveLoginUserDescAudio(info.optInt("description_audio"));
            saveLoginUserAlbum(info.optString("album"));
            saveLoginUserDescription(info.optString("description"));
            saveLoginUserTag(info.optString("tags"));
            saveUserWxId(info.optString("wx_unionid"));

        }
    }

    /**
     * Stores the four sub-account credentials from "userRonglian". Each setter skips empty
     * strings, so a missing field, which optString returns as "", keeps the earlier value.
     */
    public void saveDicyWithUserRonglian(JSONObject info) {
        if(info != null) {
            saveUserRonglianSid(info.optString("sub_account_sid"));
            saveUserRonglianVoipToken(info.optString("sub_token"));
            saveUserRonglianVoipAccount(info.optString("voip_account"));
            saveUserRonglianPwd(info.optString("voip_pwd"));
        }
    }

    /**
     * Unpacks the "userProperty" object. A missing "point" or "coin" becomes 0 and is stored,
     * while missing float fields become NaN and are skipped by the >= 0 guards. The phone setter
     * may send a broadcast the first time a number is bound.
     */
    public void saveDicyWithUserProperty(JSONObject info) {
        if(info != null) {
            saveLoginUserPhoneNum(info.optString("phone"));
            saveUserPropertyPoint(info.optInt("point"));
            saveUserPropertyCoin(info.optInt("coin"));
            saveUserPropertySuperVip(info.optInt("super_vip"));
            saveUserPropertyVipExpire((float)info.optDouble("vip_expire"));
            saveUserPropertyCallPrice((float)info.optDouble("call_price"));
            saveUserPropertyRMB((float)info.optDouble("rmb"));
        }
    }

    /**
     * Returns an empty string when no token has been stored.
     */
    public String loginUserToken() {
        String token = PreferenceHelper.getString(mContext, "X-MEET-USER-TOKEN", "");
        return token;
    }

    /**
     * An empty token is ignored, so this method cannot clear the token; clearAccountInfoWithLogout
     * removes it instead. A null token throws at length().
     */
    public void saveLoginUserToken(String token) {
        if(token.length() > 0)
            PreferenceHelper.put(mContext, "X-MEET-USER-TOKEN", token);
    }

    /**
     * Defaults to false when the key has never been written.
     */
    public boolean isTeacher() {
        return PreferenceHelper.getBoolean(mContext, standardTeacherKey, false);
    }


    public void saveTeacher(boolean isTeacher) {
        PreferenceHelper.put(mContext, standardTeacherKey, isTeacher);
    }

    public boolean albumEnable() {
        return PreferenceHelper.getBoolean(mContext, standardTeacherAlbumEnable, false);
    }

    public void saveAlbumEnable(boolean albumEnable) {
        PreferenceHelper.put(mContext, standardTeacherAlbumEnable, albumEnable);
    }

    /**
     * True only when the stored id is positive; both the logout reset to 0 and an absent key give
     * false.
     */
    public boolean isUserLogined() {
        return (this.loginUserId() > 0);
    }

    public int loginUserId() {
        int userId = PreferenceHelper.getInt(mContext, standardUserIdKey, 0);
        return userId;
    }

    /**
     * Reads the old id before writing so the change event carries both values. A non-positive id
     * is not stored, yet the event still fires with it as the new value. PropertyChangeSupport
     * drops an event whose old and new values are equal, so saving the same id again notifies
     * nobody.
     */
    public void saveLoginUserId(int userId) {
        int oldId = this.loginUserId();
        if(userId > 0)
            PreferenceHelper.put(mContext, standardUserIdKey, userId);

        changeSupport.firePropertyChange("userId", oldId, userId);
    }

    public String loginUserNickname() {
        String nickname = PreferenceHelper.getString(mContext, standardUserNicknameKey, "");
        return nickname;
    }

    /**
     * Empty nicknames are skipped, so the earlier nickname remains; a null nickname throws at
     * length().
     */
    public void saveLoginUserNickname(String nickname) {
        if(nickname.length() > 0)
            PreferenceHelper.put(mContext, standardUserNicknameKey, nickname);
    }

    public int loginUserGender() {
        int gender = PreferenceHelper.getInt(mContext, standardUserGenderKey, 0);
        return gender;
    }

    /**
     * Zero is accepted, so a gender of 0 overwrites the stored value; only negative values are
     * dropped.
     */
    public void saveLoginUserGender(int gender) {
        if(gender >= 0)
            PreferenceHelper.put(mContext, standardUserGenderKey, gender);
    }

    public int loginUserPortrait() {
        int portrait = PreferenceHelper.getInt(mContext, standardUserPortraitKey, 0);
        return portrait;
    }

    /**
     * Only positive portrait values are stored; 0, which optInt gives for a missing field, keeps
     * the earlier value.
     */
    public void saveLoginUserPortrait(int portrait) {
        if(portrait > 0)
            PreferenceHelper.put(mContext, standardUserPortraitKey, portrait);
    }

    public int loginUserDescAudio() {
        // The value is kept as text and parsed back here, with "0" when it is absent; for example
        // a stored "15" returns 15.
        int descAudio = Integer.parseInt(PreferenceHelper.getString(mContext, standardUserDescAudioKey, "0"));
        return descAudio;
    }

    public void saveLoginUserDescAudio(int descAudio) {
        // Converted to text before storing, to match the string that loginUserDescAudio reads;
        // zero and negative values are skipped.
        if(descAudio > 0)
            PreferenceHelper.put(mContext, standardUserDescAudioKey, descAudio+"");
    }

    public String loginUserBirth() {
        String birth = PreferenceHelper.getString(mContext, standardUserBirthKey, "");
        return birth;
    }

    public void saveLoginUserBirth(String birth) {
        if (birth.length() > 0) {
            PreferenceHelper.put(mContext, standardUserBirthKey, birth);
        }
    }

    public String loginUserAlbum() {
        String album = PreferenceHelper.getString(mContext, standardUserAlbumKey, "");
        return album;
    }

    public void saveLoginUserAlbum(String album) {
        if (album.length() > 0)
            PreferenceHelper.put(mContext, standardUserAlbumKey, album);
    }

    public String loginUserCity() {
        String city = PreferenceHelper.getString(mContext, standardUserCityKey, "");
        return city;
    }

    public void saveLoginUserCity(String city) {
        if (city.length() > 0)
            PreferenceHelper.put(mContext, standardUserCityKey, city);
    }

    public String loginUserCallPrice() {
        String callPrice = PreferenceHelper.getString(mContext, standardUserCallPriceKey, "");
        return callPrice;
    }

    public void saveLoginUserCallPrice(String callPrice) {
        if (callPrice.length() > 0)
            PreferenceHelper.put(mContext, standardUserCallPriceKey, callPrice);
    }

    public String loginUserTeachTags() {
        return PreferenceHelper.getString(mContext, standardUserTeachTagsKey, "");
    }

    public void saveLoginUserTeachTags(String teachTags) {
        if (teachTags.length() > 0)
            PreferenceHelper.put(mContext, standardUserTeachTagsKey, teachTags);
    }

    public String loginUserDescription() {
        return PreferenceHelper.getString(mContext, standardUserDescriptionKey, "");
    }

    /**
     * Stored without any guard, including an empty string, so a response can blank the
     * description; saveLoginUserTag below behaves the same way.
     */
    public void saveLoginUserDescription(String description) {
        PreferenceHelper.put(mContext, standardUserDescriptionKey, description);
    }

    public String loginUserTag() {
        return PreferenceHelper.getString(mContext, standardUserTagKey, "");
    }

    public void saveLoginUserTag(String tag) {
        PreferenceHelper.put(mContext, standardUserTagKey, tag);
    }

    /**
     * Unlike saveLoginUserNickname and the other length-checked setters above, this one checks for
     * null first, so both null and "" leave the stored id unchanged.
     */
    public void saveUserWxId (String wxId) {
        if (wxId != null && wxId.length() > 0) {
            PreferenceHelper.put(mContext, standardUserWxId, wxId);
        }
    }

    public String getUserWxId () {
        return PreferenceHelper.getString(mContext, standardUserWxId, "");
    }

    /**
     * True when the device province appears within the open-province list or the device city
     * appears within the open-city list. Each side needs at least one non-empty value, or the
     * result is false. Matching is a plain substring search on the comma-joined text: with a
     * stored list "A,B", device city "B" matches, and so does any device name that is a piece of a
     * listed name.
     */
    public boolean userLocationIsOpen() {
        boolean success = false;

        String openProvince    = this.getOpenLocationWithProvinces();
        String openCities      = this.getOpenLocationWithCities();
        String deviceProvince  = this.getDeviceProvince();
        String deviceCity      = this.getDeviceCity();

        boolean citiesIsNull = false;
        boolean deviceLanIsNull = false;

        if(TextUtils.isEmpty(openProvince) && TextUtils.isEmpty(openCities))
            citiesIsNull = true;

        if(TextUtils.isEmpty(deviceProvince) && TextUtils.isEmpty(deviceCity))
            deviceLanIsNull = true;

        if(!citiesIsNull && !deviceLanIsNull) {
        	// openProvince can be null, because getOpenLocationWithProvinces turns empty text or
        	// "null" into null, while the device getters return "" when unset. Each pair is
        	// therefore checked on its own before contains is called.
        	boolean openByProvince =	(openProvince != null && !TextUtils.isEmpty(deviceProvince)) ? openProvince.contains(deviceProvince) : false;
        	boolean openByCity = (openCities  != null && !TextUtils.isEmpty(deviceCity)) ? openCities.contains(deviceCity) : false;

        	success  = openByProvince || openByCity;


        }
	    return success;
    }

	public boolean isAppInReviewStatus()
	{
	    // Defaults to true, so until a value is saved the app is treated as being in review.
	    return PreferenceHelper.getBoolean(mContext, STANDARD_APP_IS_REVIEW_KEY, true);
	}

	public void saveAppInReviewStatus(boolean review)
	{
	    PreferenceHelper.put(mContext, STANDARD_APP_IS_REVIEW_KEY, review);
	}

	public boolean isPhoneRegister()
	{
	    // Defaults to true before any value has been saved.
	    return PreferenceHelper.getBoolean(mContext, STANDARD_IS_PHONE_REGIST_KEY, true);
	}

	public void savePhoneRegister(boolean phoneRegister)
	{
	    PreferenceHelper.put(mContext, STANDARD_IS_PHONE_REGIST_KEY, phoneRegister);
	}

	public int getPayMode()
	{
	    // Returns 10 until savePayMode has stored a value.
	    return PreferenceHelper.getInt(mContext, STANDARD_IAP_PAY_MODE_KEY, 10);
	}

	public void savePayMode(int payMode)
	{
	    PreferenceHelper.put(mContext, STANDARD_IAP_PAY_MODE_KEY, payMode);
	}

	/**
	 * Returns an empty string when nothing has been saved; the matching setter stores whatever it
	 * is given, without a check.
	 */
	public String getUpdateBvrs()
	{
	    return PreferenceHelper.getString(mContext, STANDARD_IAP_UPDATE_BVRS_KEY, "");
	}

    public void saveUpdateBrs(String bvrs)
	{
	    PreferenceHelper.put(mContext, STANDARD_IAP_UPDATE_BVRS_KEY, bvrs);
	}

	public String getAdsPopBvrs()
	{
	    return PreferenceHelper.getString(mContext, STANDARD_IAP_ADS_POP_BVRS_KEY, "");
	}

    public void saveAdsPopBrs(String bvrs)
	{
	    PreferenceHelper.put(mContext, STANDARD_IAP_ADS_POP_BVRS_KEY, bvrs);
	}

    /**
     * Joins the array with commas and no trailing comma, so {"A","B","C"} becomes "A,B,C". An
     * empty array stores "", which getOpenLocationWithCities reports as null. A null element is
     * appended as the text "null".
     */
    public void saveOpenLocationWithCities(String[] cities) {
        StringBuilder citiesStr = new StringBuilder("");
        for (int i = 0; i < cities.length; i++) {
            citiesStr.append(cities[i]);
            if (i != cities.length -1) {
                citiesStr.append(",");
            }
        }

        PreferenceHelper.put(mContext, standardLocationOpenCityKey, citiesStr.toString());
    }

    /**
     * Uses the same comma joining as saveOpenLocationWithCities, for example {"5","10"} becomes
     * "5,10", and stores the result under the music price key.
     */
    public void saveMusicPublishPrices(String[] cities) {
        StringBuilder citiesStr = new StringBuilder("");
        for (int i = 0; i < cities.length; i++) {
            citiesStr.append(cities[i]);
            if (i != cities.length -1) {
                citiesStr.append(",");
            }
        }

        PreferenceHelper.put(mContext, userPublishMusicPricesKey, citiesStr.toString());
    }

    /**
     * Returns null rather than "" when nothing usable is stored, and treats the literal text
     * "null" the same as an empty value; callers must check for null.
     */
    public String getMusicPublishPrices(){
        final String prices = PreferenceHelper.getString(mContext, userPublishMusicPricesKey, "");

        if (TextUtils.isEmpty(prices) || "null".equalsIgnoreCase(prices)) {
            return null;
        }
        return prices;
    }

    /**
     * Uses the same comma joining as saveOpenLocationWithCities and stores the result under the
     * question price key.
     */
    public void saveQuestionPrices(String[] cities) {
        StringBuilder citiesStr = new StringBuilder("");
        for (int i = 0; i < cities.length; i++) {
            citiesStr.append(cities[i]);
            if (i != cities.length -1) {
                citiesStr.append(",");
            }
        }

        PreferenceHelper.put(mContext, userQuestionPricesKey, citiesStr.toString());
    }

    public String getQuestionPrices(){
        final String prices = PreferenceHelper.getString(mContext, userQuestionPricesKey, "");

        if (TextUtils.isEmpty(prices) || "null".equalsIgnoreCase(prices)) {
            return null;
        }
        return prices;
    }

    public boolean isActivityTips(String actId) {
        // Each activity gets its own key, made by appending actId to the constant; for example
        // actId "7" gives STANDARD_IS_FORCE_TIPS_KEY7. The default is true, so tips show until
        // saveActivityTips stores false for that id.
        return PreferenceHelper.getBoolean(mContext, STANDARD_IS_FORCE_TIPS_KEY+actId, true);
    }

    public void saveActivityTips(boolean prompt, String actId) {
        PreferenceHelper.put(mContext, STANDARD_IS_FORCE_TIPS_KEY+actId, prompt);
    }

    public boolean isAdsRead(String url) {
        // Each ad gets its own key, made by appending the url to the constant. The default is
        // false, so an ad counts as unread until saveAdsRead marks it.
        return PreferenceHelper.getBoolean(mContext, STANDARD_IS_ADS_READ_KEY+url, false);
    }

    public void saveAdsRead(boolean showed, String url) {
        PreferenceHelper.put(mContext, STANDARD_IS_ADS_READ_KEY+url, showed);
    }

    public String getOpenLocationWithCities() {
    	// Uses the same null mapping as getMusicPublishPrices: empty text or the text "null"
    	// returns null.
    	String s = PreferenceHelper.getString(mContext, standardLocationOpenCityKey, "");
        if (TextUtils.isEmpty(s) || "null".equalsIgnoreCase(s)) {
            return null;
        }

        return s;
    }

    /**
     * Uses the same comma joining as saveOpenLocationWithCities and stores the result under the
     * open-province key.
     */
    public void saveOpenLocationWithProvinces(String[] cities) {
        StringBuilder pronvincesStr = new StringBuilder("");
        for (int i = 0; i < cities.length; i++) {
            pronvincesStr.append(cities[i]);
            if (i != cities.length -1) {
                pronvincesStr.append(",");
            }
        }

        PreferenceHelper.put(mContext, standardLocationOpenProvinceKey, pronvincesStr.toString());
    }

    public String getOpenLocationWithProvinces() {
    	String s = PreferenceHelper.getString(mContext, standardLocationOpenProvinceKey, "");
        if (TextUtils.isEmpty(s) || "null".equalsIgnoreCase(s)) {
            return null;
        }

        return s;
    }

    public void saveDeviceProvince(String province) {
        if (province != null ) {
	        // Strips the suffix character only when it is the last character and not at index 0. A
	        // value that is just the suffix character is kept as it is, while a three-character
	        // name ending in it is stored as two characters. A null province is ignored and leaves
	        // the earlier one.
	        if (province.lastIndexOf("省") == province.length()-1 && province.lastIndexOf("省") > 0) {
	          province =  province.substring(0,province.length()-1);
	        }
            PreferenceHelper.put(mContext, standardLocationDeviceProvinceKey, province);
        }
    }

    public String getDeviceProvince() {
        return PreferenceHelper.getString(mContext, standardLocationDeviceProvinceKey, "");
    }

    public void saveDeviceCity(String city) {
        if (city != null ) {
            // The city suffix follows a similar rule: it is removed when the name is longer than
            // one character and ends with it. These trimmed forms are what userLocationIsOpen
            // searches for in the open lists.
            if (city.length() > 1 && city.endsWith("市")) {
                city = city.substring(0, city.length() - 1);
            }
            PreferenceHelper.put(mContext, standardLocationDeviceCityKey, city);
        }
    }

    public String getDeviceCity() {
    	return PreferenceHelper.getString(mContext, standardLocationDeviceCityKey, "");
    }

    /**
     * Latitude is kept as text under the latitude key; null keeps the earlier value, but an empty
     * string is stored.
     */
    public void saveDeviceLan(String lan) {
        if(lan != null) {
            PreferenceHelper.put(mContext, standardLocationLatitudeKey, lan);
        }
    }

    public String getDeviceLan() {
    	return PreferenceHelper.getString(mContext, standardLocationLatitudeKey, "");
    }

    public void saveDeviceLon(String lon) {
        if(lon != null) {
            PreferenceHelper.put(mContext, standardLocationLongitudeKey, lon);
        }
    }

    public String getDeviceLon() {
    	return PreferenceHelper.getString(mContext, standardLocationLongitudeKey, "");
    }

    public String userRonglianSid() {
        String sid = PreferenceHelper.getString(mContext, standardRonglianSidKey, "");
        return sid;
    }

    public void saveUserRonglianSid(String sid) {
        if(sid.length() > 0)
            PreferenceHelper.put(mContext, standardRonglianSidKey, sid);
    }

    public String userRonglianPwd() {
        String pwd = PreferenceHelper.getString(mContext, standardRonglianPwdKey, "");
        return pwd;
    }

    public void saveUserRonglianPwd(String pwd) {
        if(pwd.length() > 0)
            PreferenceHelper.put(mContext, standardRonglianPwdKey, pwd);
    }

    public String userRonglianSubToken() {
        String token = PreferenceHelper.getString(mContext, standardRonglianTokenKey, "");
        return token;
    }

    public void saveUserRonglianVoipToken(String token) {
        if(token.length() > 0)
            PreferenceHelper.put(mContext, standardRonglianTokenKey, token);
    }

    public String userRonglianVoipAccount() {
        String voipAccount = PreferenceHelper.getString(mContext, standardRonglianVoipKey, "");
        return voipAccount;
    }

    public void saveUserRonglianVoipAccount(String voipAccount) {
        if(voipAccount.length() > 0)
            PreferenceHelper.put(mContext, standardRonglianVoipKey, voipAccount);
    }

    /**
     * Returns "" when nothing has been stored and null when the stored text is "null", so callers
     * should test the result with TextUtils.isEmpty.
     */
    public String loginUserPhoneNum() {
        String phoneNum = PreferenceHelper.getString(mContext, standardUserPhoneNumKey, "");
        if (phoneNum.equals("null")) {
            return null;
        }
        return phoneNum;
    }

    /**
     * Empty or null numbers are skipped. The old number is read before the write, and when it was
     * empty or null the save counts as the first binding and a NOTIFICATION_BIND_PHONE_SUC
     * broadcast goes out. For example, changing "" to "123" broadcasts, while changing "123" to
     * "456" does not.
     */
    public void saveLoginUserPhoneNum(String phoneNum) {
        if(!TextUtils.isEmpty(phoneNum)) {
            String oldNum = loginUserPhoneNum();
            PreferenceHelper.put(mContext, standardUserPhoneNumKey, phoneNum);
            //第一次绑定手机号
            if (TextUtils.isEmpty(oldNum)) {
                Intent intent = new Intent("NOTIFICATION_BIND_PHONE_SUC");
                mContext.sendBroadcast(intent);
            }
        }
    }

    public int userPropertyPoint() {
        int point = PreferenceHelper.getInt(mContext, standardPropertyPointKey, 0);
        return point;
    }

    public void saveUserPropertyPoint(int point) {
        // Zero is stored, so a missing "point" (0 from optInt) overwrites the balance; negative
        // values are dropped.
        if(point >= 0)
            PreferenceHelper.put(mContext, standardPropertyPointKey, point);
    }

    public int userPropertyCoin() {
        int coin = PreferenceHelper.getInt(mContext, standardPropertyCoinKey, 0);
        return coin;
    }

    public void saveUserPropertyCoin(int coin) {
        if(coin >= 0)
            PreferenceHelper.put(mContext, standardPropertyCoinKey, coin);
    }

    public int userPropertyCoin2RMB() {
        int coin = PreferenceHelper.getInt(mContext, standardPropertyCoin2RMBKey, 0);
        return coin;
    }

    /**
     * Zero passes this guard, although saveAccountInfoWithLoadedUserInfo only ever passes positive
     * rates.
     */
    public void saveUserPropertyCoin2RMB(int coin) {
        if(coin >= 0)
            PreferenceHelper.put(mContext, standardPropertyCoin2RMBKey, coin);
    }

    public int userPropertySuperVip() {
        int superVip = PreferenceHelper.getInt(mContext, standardPropertySuperVipKey, 0);
        return superVip;
    }

    public void saveUserPropertySuperVip(int superVip) {
        if(superVip >= 0)
            PreferenceHelper.put(mContext, standardPropertySuperVipKey, superVip);
    }

    public int userPropertyLoginStatus() {
        int loginStatus = PreferenceHelper.getInt(mContext, standardPropertyLoginStatusKey, 0);
        return loginStatus;
    }

    public void saveUserPropertyLoginStatus(int loginStatus) {
        // No guard: any value, negative ones included, is stored.
        PreferenceHelper.put(mContext, standardPropertyLoginStatusKey, loginStatus);
    }

    public float userPropertyVipExpire() {
        float vipExpire = PreferenceHelper.getFloat(mContext, standardPropertyVipExpireKey, 0.0f);
        return vipExpire;
    }

    /**
     * NaN fails this comparison, so a missing "vip_expire" (NaN from optDouble, cast to float)
     * keeps the earlier expiry; zero and positive values are stored.
     */
    public void saveUserPropertyVipExpire(float vipExpire) {
        if(vipExpire >= 0)
            PreferenceHelper.put(mContext, standardPropertyVipExpireKey, vipExpire);
    }

    public float userPropertyCallPrice() {
        float callPrice = PreferenceHelper.getFloat(mContext, standardPropertyCallPriceKey, 0.0f);
        return callPrice;
    }

    public void saveUserPropertyCallPrice(float callPrice) {
        if(callPrice >= 0)
            PreferenceHelper.put(mContext, standardPropertyCallPriceKey, callPrice);
    }

    public float userPropertyRMB() {
        float callPrice = PreferenceHelper.getFloat(mContext, standardPropertyRMBKey, 0.0f);
        return callPrice;
    }

    public void saveUserPropertyRMB(float rmb) {
        if(rmb >= 0)
            PreferenceHelper.put(mContext, standardPropertyRMBKey, rmb);
    }

    /**
     * Starts the property request tagged infoRequestTag, then, outside the try, the teacher
     * summary request. Both responses arrive in onRequestSuccess or onRequestFailed. The id comes
     * from the shared instance, so it is 0 when nobody is signed in.
     */
    public void reloadUserProperty() {

        try {
            String requestUrl = PFInterface.userPropertyUrl(AccountInfoManager.sharedManager().loginUserId());
            RoboSpiceManager.getInstance().startGetRequest(null, requestUrl, false, infoRequestTag, 0, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.reloadTeacherSummary();
    }

    /**
     * Works like reloadUserProperty but requests the profile URL under "loadRequestTag";
     * onRequestSuccess handles both tags with saveAccountInfoWithLoadedUserInfo.
     */
    public void reloadUserProfile() {

        try {
            String requestUrl = PFInterface.userProfileUrl(AccountInfoManager.sharedManager().loginUserId());
            RoboSpiceManager.getInstance().startGetRequest(null, requestUrl, false, "loadRequestTag", 0, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.reloadTeacherSummary();
    }

    /**
     * Tagged "fourthRequestTag"; its reply sets the teacher flag in onRequestSuccess. It is not
     * wrapped in a try, so an exception from building the URL or starting the request reaches the
     * caller.
     */
    public void reloadTeacherSummary() {
        String requestUrl = PFInterface.teacherSummary(AccountInfoManager.sharedManager().loginUserId());
        RoboSpiceManager.getInstance().startGetRequest(null, requestUrl, false, "fourthRequestTag", 0, this);
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance result, String response, String status) {
        try {
            JSONObject json = new JSONObject(response);
            int errorCode = json.optInt("errorCode");
            if(errorCode == 0) {

                if(result.getTag().equalsIgnoreCase(infoRequestTag)) {
                    AccountInfoManager.sharedManager().saveAccountInfoWithLoadedUserInfo(json);
                } else if(result.getTag().equalsIgnoreCase("loadRequestTag")) {
                    AccountInfoManager.sharedManager().saveAccountInfoWithLoadedUserInfo(json);
                }  else if(result.getTag().equalsIgnoreCase("fourthRequestTag")) {
                    // isNull is true both for a missing key and for JSON null, so either case
                    // stores false; any other value, even an empty object, stores true.
                    if(!json.isNull("teacher")) {
                        AccountInfoManager.sharedManager().saveTeacher(true);
                    } else {
                        AccountInfoManager.sharedManager().saveTeacher(false);
                    }
                }

            } else {
                Log.i(TAG, "errorDetail");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        Intent intent = new Intent("NOTIFICATION_PROPERTY_SUC");
        mContext.sendBroadcast(intent);

    }

    @Override
    public void onRequestFailed(RoboSpiceInstance result, String error) {

        Intent intent = new Intent("NOTIFICATION_PROPERTY_SUC");
        mContext.sendBroadcast(intent);

    }

    /**
     * A user counts as VIP when super_vip is exactly 1 or when the stored expiry is later than the
     * current server time, with both compared as float. With no expiry stored the value is 0.0,
     * which is below any positive server time, so only the super flag can make the result true.
     */
    public boolean isVip() {
        float time = ServerTimeSync.currentServerTime()+0.0f;
        float endTime = this.userPropertyVipExpire();
        Log.i("timestarp", "time:"+time);
        return this.userPropertySuperVip()==1|| (endTime > time);
    }

    public void saveLocationCity(String city) {
        // Only the static field changes; nothing is written to preferences, and every instance
        // sees the new value.
        standardLocationCity = city;
    }

    public String getLocationCity() {return standardLocationCity;}

    // 存储通过手动选择城市选择的位置信息
    public void saveUserSelectedCity(String city) {
        PreferenceHelper.put(mContext, userSelectedCityKey, city);
    }

    public String getUserSelectedCity() {
        return PreferenceHelper.getString(mContext, userSelectedCityKey, "");
    }

    /**
     * Negative values are dropped and leave the earlier value in place; getUserSelectedLatitude
     * returns 0.0 when nothing is set.
     */
    public void saveUserSelectedLatitude(float selectedLan) {
        if(selectedLan >= 0)
            PreferenceHelper.put(mContext, userSelectedCityLatitudeKey, selectedLan);
    }

    public float getUserSelectedLatitude() {
        return PreferenceHelper.getFloat(mContext, userSelectedCityLatitudeKey, 0.0f);
    }
    public void saveUserSelectedLongitude(float selectedLon) {
        if(selectedLon >= 0)
            PreferenceHelper.put(mContext, userSelectedCityLongitudeKey, selectedLon);
    }

    public float getUserSelectedLongitude() {
        float selectedLon = PreferenceHelper.getFloat(mContext, userSelectedCityLongitudeKey, 0.0f);
        return selectedLon;
    }

    /**
     * Accepts -1, so the value that getUserSelectedCityCode returns by default can also be stored
     * explicitly; anything below -1 is dropped.
     */
    public void saveUserSelectedCityCode(int cityCode) {
        if(cityCode >= -1)
            PreferenceHelper.put(mContext, userSelectedCityCodeKey, cityCode);
    }

    public int getUserSelectedCityCode() {
        int cityCode = PreferenceHelper.getInt(mContext, userSelectedCityCodeKey, -1);
        return cityCode;
    }

    /**
     * Uses the hand-picked city if one is stored, otherwise the in-memory location city. It then
     * looks for an exact, case-insensitive name match across every group in
     * MusicApplication.openCityGroups and returns at the first hit. When no groups are loaded, the
     * answer is false.
     */
    public boolean isInOpenCity() {
        boolean success = false;
        String userSelectedCity = getUserSelectedCity();
        String openCity = userSelectedCity;
        if(userSelectedCity.isEmpty() || userSelectedCity.length() == 0) {
            openCity = getLocationCity();
        }

        if (MusicApplication.openCityGroups.size()>0) {
            for (int i = 0; i < MusicApplication.openCityGroups.size(); i++) {
                PFCityActivity.Cities cities = MusicApplication.openCityGroups.get(i);
                //判断当前定位城市是否在开放城市里
                for (int j = 0; j < cities.cities.size(); j++) {
                    if (openCity.equalsIgnoreCase(cities.cities.get(j).name)) {
                        success = true;
                        return success;
                    }
                }
            }
        }
        return success;
    }

    /**
     * Runs the same search as the no-argument isInOpenCity for a given name. An empty name falls
     * back to the location city, and a null name throws at isEmpty.
     */
    public boolean isInOpenCity(String city) {
        boolean success = false;
        if(city.isEmpty() || city.length() == 0) {
            city = getLocationCity();
        }

        if (MusicApplication.openCityGroups.size()>0) {
            for (int i = 0; i < MusicApplication.openCityGroups.size(); i++) {
                PFCityActivity.Cities cities = MusicApplication.openCityGroups.get(i);
                //判断当前定位城市是否在开放城市里
                for (int j = 0; j < cities.cities.size(); j++) {
                    if (city.equalsIgnoreCase(cities.cities.get(j).name)) {
                        success = true;
                        return success;
                    }
                }
            }
        }
        return success;
    }

    /**
     * Stored as given, without a guard; getCityVarCode returns "" when nothing is set.
     */
    public void saveCityVarCode(String var_code) {
        PreferenceHelper.put(mContext, userSelectedCityVarCodeKey, var_code);
    }

    public String getCityVarCode() {
        return PreferenceHelper.getString(mContext, userSelectedCityVarCodeKey, "");
    }

    /**
     * These upload setters store values as given, with no empty or null check; the getters further
     * down decide how a blank value is read back.
     */
    public void saveQiniuBucket(String bucket) {
        PreferenceHelper.put(mContext, Bucket, bucket);
    }

    public void saveQiniuCallbackUrl(String callbackUrl) {
        PreferenceHelper.put(mContext, CallbackUrl, callbackUrl);
    }

    public void saveQiniuCallbackBodyType(String callbackBodyType) {
        PreferenceHelper.put(mContext, CallbackBodyType, callbackBodyType);
    }

    public void saveQiniuCallbackBody(String callbackBody) {
        PreferenceHelper.put(mContext, CallbackBody, callbackBody);
    }

    public void saveQiniuCallbackBody_Img(String callbackBody_Img) {
        PreferenceHelper.put(mContext, CallbackBody_Img, callbackBody_Img);
    }

    public void saveQiniuCallbackBody_Audio(String callbackBody_Audio) {
        PreferenceHelper.put(mContext, CallbackBody_Audio, callbackBody_Audio);
    }

    public void saveQiniuCallbackBody_Video(String callbackBody_Video) {
        PreferenceHelper.put(mContext, CallbackBody_Video, callbackBody_Video);
    }

    public void saveQiniuPersistentNotifyUrl(String persistentNotifyUrl) {
        PreferenceHelper.put(mContext, PersistentNotifyUrl, persistentNotifyUrl);
    }

    public void saveQiniuPersistentOps_Audio(String persistentOps_) {
        PreferenceHelper.put(mContext, PersistentOps_Audio, persistentOps_);
    }

    public void saveQiniuPersistentOps_Video(String persistentOps_Video) {
        PreferenceHelper.put(mContext, PersistentOps_Video, persistentOps_Video);
    }

    public void saveQiniuPersistentPipeline(String persistentPipeline) {
        PreferenceHelper.put(mContext, PersistentPipeline, persistentPipeline);
    }

    public String getQiniuBucket() {
        // Falls back to the app setting both when the key is absent and when an empty string was
        // saved, for example by saveQiniuConf with a blank bucket.
        String bucket = PreferenceHelper.getString(mContext, Bucket, AppSettings.QINIU_BUCKET);
        if (TextUtils.isEmpty(bucket)) {
            bucket = AppSettings.QINIU_BUCKET;
        }
        return bucket;

    }

    public String getQiniuCallbackUrl() {
        String callbackUrl = PreferenceHelper.getString(mContext, CallbackUrl, AppSettings.QINIU_CALLBACK_URL);
        if (TextUtils.isEmpty(callbackUrl)) {
            callbackUrl = AppSettings.QINIU_CALLBACK_URL;
        }
        return callbackUrl;
    }

    public String getQiniuCallbackBodyType(){
        // No fallback here: the result is "" when the key is unset or was saved blank.
        String callbackBodyType = PreferenceHelper.getString(mContext, CallbackBodyType, "");
        return callbackBodyType;
    }

    public String getQiniuCallbackBody(){
        // The default template is used both when the key is missing and when it holds an empty
        // string; the _Img, _Audio and _Video variants build on the same base fields.
        String callbackBody = PreferenceHelper.getString(mContext, CallbackBody, "key=$(etag)&mimeType=$(mimeType)&fsize=$(fsize)&endUser=$(endUser)&bucket=$(bucket)");
        if (TextUtils.isEmpty(callbackBody)) {
            callbackBody = "key=$(etag)&mimeType=$(mimeType)&fsize=$(fsize)&endUser=$(endUser)&bucket=$(bucket)";
        }
        return callbackBody;
    }

    public String getQiniuCallbackBody_Img(){
        // The default adds the imageInfo field to the base template.
        String callbackBody_Img = PreferenceHelper.getString(mContext, CallbackBody_Img, "key=$(etag)&mimeType=$(mimeType)&fsize=$(fsize)&endUser=$(endUser)&bucket=$(bucket)&imageInfo=$(imageInfo)");
        if (TextUtils.isEmpty(callbackBody_Img)) {
            callbackBody_Img = "key=$(etag)&mimeType=$(mimeType)&fsize=$(fsize)&endUser=$(endUser)&bucket=$(bucket)&imageInfo=$(imageInfo)";
        }
        return callbackBody_Img;
    }

    public String getQiniuCallbackBody_Audio(){
        // The audio and video defaults are identical; both add avinfo and persistentId to the base
        // template.
        String callbackBody_Audio = PreferenceHelper.getString(mContext, CallbackBody_Audio, "key=$(etag)&mimeType=$(mimeType)&fsize=$(fsize)&endUser=$(endUser)&bucket=$(bucket)&avinfo=$(avinfo)&persistentId=$(persistentId)");
        if (TextUtils.isEmpty(callbackBody_Audio)) {
            callbackBody_Audio = "key=$(etag)&mimeType=$(mimeType)&fsize=$(fsize)&endUser=$(endUser)&bucket=$(bucket)&avinfo=$(avinfo)&persistentId=$(persistentId)";
        }
        return callbackBody_Audio;
    }

    public String getQiniuCallbackBody_Video(){
        String callbackBody_Video = PreferenceHelper.getString(mContext, CallbackBody_Video, "key=$(etag)&mimeType=$(mimeType)&fsize=$(fsize)&endUser=$(endUser)&bucket=$(bucket)&avinfo=$(avinfo)&persistentId=$(persistentId)");
        if (TextUtils.isEmpty(callbackBody_Video)) {
            callbackBody_Video = "key=$(etag)&mimeType=$(mimeType)&fsize=$(fsize)&endUser=$(endUser)&bucket=$(bucket)&avinfo=$(avinfo)&persistentId=$(persistentId)";
        }
        return callbackBody_Video;
    }

    public String getQiniuPersistentNotifyUrl(){
        String persistentNotifyUrl = PreferenceHelper.getString(mContext, PersistentNotifyUrl, AppSettings.QINIU_PERSISTENT_NOTIFY_URL);
        if (TextUtils.isEmpty(persistentNotifyUrl)) {
            persistentNotifyUrl = AppSettings.QINIU_PERSISTENT_NOTIFY_URL;
        }
        return persistentNotifyUrl;
    }

    public String getQiniuPersistentOps_Audio(){
        // No fallback here, unlike the video operations: the result is "" when nothing is set.
        return PreferenceHelper.getString(mContext, PersistentOps_Audio, "");
    }

    public String getQiniuPersistentOps_Video(){
        // The default operation string, with entries separated by semicolons, is used when the key
        // is unset or saved blank.
        String persistentOps_Video = PreferenceHelper.getString(mContext, PersistentOps_Video, "avthumb/m3u8/vb/440k/rotate/auto;vframe/jpg/offset/1/rotate/auto;tupu-video/nrop;");
        if (TextUtils.isEmpty(persistentOps_Video)) {
            persistentOps_Video = "avthumb/m3u8/vb/440k/rotate/auto;vframe/jpg/offset/1/rotate/auto;tupu-video/nrop;";
        }
        return persistentOps_Video;
    }

    public String getQiniuPersistentPipeline(){
        String persistentPipeline = PreferenceHelper.getString(mContext, PersistentPipeline, "");
        return persistentPipeline;
    }

    /**
     * Copies every field of conf to its key, so a blank field overwrites the stored value. On
     * read, the bucket, callback URL, body templates, notify URL and video operations then fall
     * back to defaults, while body type, pipeline and audio operations read back as "". conf must
     * not be null.
     */
    public void saveQiniuConf(QiniuConf conf) {
        this.saveQiniuBucket(conf.Bucket);
        this.saveQiniuCallbackUrl(conf.CallbackUrl);
        this.saveQiniuCallbackBodyType(conf.CallbackBodyType);
        this.saveQiniuCallbackBody(conf.CallbackBody);
        this.saveQiniuCallbackBody_Audio(conf.CallbackBody_Audio);
        this.saveQiniuCallbackBody_Img(conf.CallbackBody_Img);
        this.saveQiniuCallbackBody_Video(conf.CallbackBody_Video);
        this.saveQiniuPersistentNotifyUrl(conf.PersistentNotifyUrl);
        this.saveQiniuPersistentOps_Video(conf.PersistentOps_Video);
        this.saveQiniuPersistentPipeline(conf.PersistentPipeline);
        this.saveQiniuPersistentOps_Audio(conf.PersistentOps_Audio);
    }

    public void saveVipStore(String vipStoreUrl) {
        PreferenceHelper.put(mContext, VIP_STORE_URL, vipStoreUrl);
    }

    /**
     * Returns "" when no URL has been saved.
     */
    public String getVipStore(){
        return PreferenceHelper.getString(mContext, VIP_STORE_URL, "");
    }
}
