package com.jalritec.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.model.AdvertiseEntity;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.banner.ScreenBannerHolder;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.dialog.ScreenAdsDialog;

import org.json.JSONObject;
import org.kobjects.htmlview.HtmlViewHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The pop-up ads shown over the main screen: loads them from the server and shows those not seen
 * yet (see AccountInfoManager.isAdsRead) in a dialog that pages through them.
 */
public class ScreenAdsManager {

    private static ScreenAdsDialog dialog;

    /** True while the ads dialog is on screen (so other prompts wait). */
    public static boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public static void showAds(final Activity activity) {
        RoboSpiceManager.getInstance().startGetRequest(activity, PFInterface.adsPopupUrl(), false, "", 0,
                new RoboSpiceInterface() {
                    @Override
                    public void onRequestSuccess(RoboSpiceInstance instance, String responseStr, String urlStr) {
                        if (activity.isFinishing()) {
                            return;
                        }
                        try {
                            JSONObject result = new JSONObject(responseStr);
                            if (result.optInt("errorCode") != 0 || result.isNull("ads")) {
                                return;
                            }
                            List<AdvertiseEntity> ads = new Gson().fromJson(result.optJSONArray("ads").toString(),
                                    new TypeToken<List<AdvertiseEntity>>() {
                                    }.getType());
                            float aspectRatio = 0;
                            int width = result.optInt("width");
                            int height = result.optInt("height");
                            if (width > 0 && height > 0) {
                                aspectRatio = width / (float) height;
                            }
                            show(activity, unread(activity, ads), aspectRatio);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
                    }
                });
    }

    /** The ads not seen yet whose link the app can open (or that have none). */
    private static List<AdvertiseEntity> unread(Activity activity, List<AdvertiseEntity> ads) {
        List<AdvertiseEntity> result = new ArrayList<>();
        if (ads == null) {
            return result;
        }
        AccountInfoManager account = AccountInfoManager.sharedManager();
        for (AdvertiseEntity ad : ads) {
            if (ad == null || account.isAdsRead(ad.getAd_id())) {
                continue;
            }
            if (!TextUtils.isEmpty(ad.getLink()) && !HtmlViewHelper.checkLink(ad.getLink(), activity, false)) {
                continue;
            }
            result.add(ad);
        }
        return result;
    }

    private static void show(Activity activity, List<AdvertiseEntity> ads, final float aspectRatio) {
        if (ads.isEmpty() || isShowing()) {
            return;
        }
        ConvenientBanner<AdvertiseEntity> banner = new ConvenientBanner<AdvertiseEntity>(activity);
        banner.setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL);
        if (ads.size() > 1) {
            banner.setCanLoop(true);
            banner.setPageIndicator(new int[]{R.drawable.ic_page_indicator, R.drawable.ic_page_indicator_focused});
        } else {
            banner.setCanLoop(false);
            banner.setPageIndicator(new int[]{R.drawable.shape_indicator_transparent, R.drawable.shape_indicator_transparent});
        }
        banner.setPages(new CBViewHolderCreator<ScreenBannerHolder>() {
            @Override
            public ScreenBannerHolder createHolder() {
                return new ScreenBannerHolder(aspectRatio);
            }
        }, ads);
        dialog = new ScreenAdsDialog.Builder<AdvertiseEntity>(activity)
                .setBanner(banner)
                .setSingleButton("关闭", null)
                .setCancelAble(true)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                dialog = null;
            }
        });
        dialog.show();
    }
}
