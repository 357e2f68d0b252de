/*
 * Shows a rotating banner of ads whose height is derived from the view's width and a
 * width-to-height ratio. loadAds marks a refresh as pending, calls adCache.onTypedResult with the
 * list type and the "PFAdvertiseView" key, and shows adCache.items right away. onRequestSuccess
 * later parses a server response on the UI thread. It may replace the ratio with the server's
 * width and height, then passes the parsed ads to showAds. showAds filters out ads whose link
 * fails HtmlViewHelper.checkLink, stores the rest in adCache, rebuilds a ConvenientBanner and
 * reports the ratio to the AdvertiseLoadListener. onMeasure and onLayout both size the view from
 * the width and that ratio.
 */
package com.jalritec.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.model.AdvertiseEntity;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.util.CommonUtils;
import com.jalritec.util.banner.AdvertiseBannerHolder;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlViewHelper;

public class PFAdvertiseView extends RelativeLayout implements RoboSpiceInterface{
    private ListCache<AdvertiseEntity> adCache;
    /**
     * Width divided by height; the default 16/9 is about 1.78, so a 1080-pixel-wide view gets
     * int(1080 / 1.78) = 607 pixels of height. setW_h or a fresh server response carrying width
     * and height changes it.
     */
    private double aspectRatio = 16.0f / 9.0f;
    private Context context;
    private AdvertiseLoadListener listener;
    /**
     * Set by loadAds; while true, each fresh response with ads also calls adCache.onResult.
     * Nothing in this class sets it back to false.
     */
    private boolean refreshPending;

    public PFAdvertiseView(Context context) {
        this(context, null);
    }

    public PFAdvertiseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PFAdvertiseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        adCache=new ListCache<>();
    }

    /**
     * Takes width divided by height, e.g. 2.0 for a banner half as tall as it is wide; the new
     * value is used on the next measure and layout pass, as this setter does not request one.
     */
    public void setW_h(double width_height) {
        this.aspectRatio = width_height;
    }

    public double getW_h(){return this.aspectRatio;}

    public void setListener(AdvertiseLoadListener listener) {
        this.listener =listener;
    }

    /**
     * Filters the given list in place, dropping entries whose link fails HtmlViewHelper.checkLink.
     * Matches are collected first and removed afterwards, so the loop never walks a list that is
     * shrinking.
     */
    private void removeInvalidAds(ArrayList<AdvertiseEntity> items) {
        List<AdvertiseEntity> toRemove = new ArrayList<>();
        for (int index = items.size() - 1; index >= 0; index--) {
            AdvertiseEntity entity = items.get(index);
            if (!HtmlViewHelper.checkLink(entity.getLink(), context, false)) {
                toRemove.add(entity);
            }
        }
        // removeAll drops every element equal to a collected one, so a repeated failing ad is
        // removed in all its places.
        items.removeAll(toRemove);
    }

    @Override
    public void onRequestSuccess(final RoboSpiceInstance request, final String data, final String urlStr) {
        // Parsing and all view changes run on the UI thread of MainActivity.activeInstance. With no
        // instance the response is dropped and the listener hears nothing.
        if (MainActivity.activeInstance != null) {
            MainActivity.activeInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject result = new JSONObject(data);
                        // optInt yields 0 when errorCode is missing, so a response without that
                        // key is handled as a success.
                        if (result.optInt("errorCode") == 0) {
                            // Only responses tagged freshRequestTag are handled; any other tag
                            // with errorCode 0 is dropped without a listener call.
                            if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                                Log.i("PFAdvertiseView", "size = " + data);
                                if (result.has("width") && result.has("height")) {
                                    int deviceWidth = Integer.valueOf(result.optString("width"));
                                    int deviceHeight = Integer.valueOf(result.optString("height"));

                                    // A zero or negative size keeps the current ratio; e.g. width
                                    // 750 and height 300 give 750 / 300.0 = 2.5.
                                    if (deviceWidth > 0 && deviceHeight > 0) {
                                        aspectRatio = deviceWidth / (deviceHeight*1.0f);
                                    }
                                }

                                // isNull is true both when ads is absent and when it holds JSON
                                // null.
                                if (!result.isNull("ads")) {
                                    Gson gson=new Gson();
                                    // The parsed list replaces the current banner; an empty array
                                    // makes showAds hide the view.
                                    ArrayList<AdvertiseEntity> lists = (ArrayList<AdvertiseEntity>) gson.fromJson(result.optJSONArray("ads").toString(), new TypeToken<List<AdvertiseEntity>>() {}.getType());
                                    showAds(lists);
                                    // The cache is told of the fresh result only once loadAds has
                                    // run.
                                    if (refreshPending) {
                                        adCache.onResult("PFAdvertiseView");
                                    }
                                } else {
                                    // A response without ads counts as a failure unless the
                                    // request was a pre-cache request.
                                    if (!request.isPreCache()){
                                        onRequestFailed(request, urlStr);
                                    }
                                }
                            }
                        } else {
                            onRequestFailed(request, urlStr);
                        }
                    } catch (JSONException e) {
                        // A parse error counts as a failure.
                        e.printStackTrace();
                        onRequestFailed(request, urlStr);
                    }
                }
            });
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String urlStr) {
        if (null != listener) {
            this.listener.onAdvertiseLoadFailed();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Height is width divided by the ratio, e.g. 720 pixels wide at 16/9 gives 405.
        int currentHeight = (int)((right-left) / aspectRatio);
        if (changed) {
            // Only when size or position changed does the derived height go into the layout
            // params, so later passes from the parent use it; this view's own bottom edge is moved
            // to match.
            getLayoutParams().height = currentHeight;
            layout(left, top, right, top + currentHeight);
        }
        // Children are laid out within the derived height rather than within the bounds the parent
        // passed.
        super.onLayout(changed, left, top, right, top + currentHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super runs first so children are measured; the width is then taken from the spec size
        // whatever its mode, and the measured height is replaced.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (width / aspectRatio);

        // Only a ratio equal to Double.MAX_VALUE keeps the height that super measured.
        if (aspectRatio != Double.MAX_VALUE) {
            setMeasuredDimension(width, height);
        }
    }

    public void loadAds() {
        refreshPending = true;
        Type type = new TypeToken<ArrayList<AdvertiseEntity>>() {}.getType();
        adCache.onTypedResult(type, "PFAdvertiseView");
        showAds(adCache.items);
    }

    /**
     * The given list itself becomes adCache.items and is filtered in place, so the caller's list
     * loses invalid ads too. Each call builds a new banner and replaces any earlier child view.
     */
    public void showAds(ArrayList<AdvertiseEntity> advs) {
        adCache.items = advs;
        removeInvalidAds(adCache.items);
        adCache.onPageLoaded(0L);

        final List<AdvertiseEntity> bannerData = adCache.items;
        if (bannerData != null && bannerData.size() > 0) {
            setVisibility(View.VISIBLE);
            ConvenientBanner convenientBanner = new ConvenientBanner<AdvertiseEntity>(context);
            convenientBanner.setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL);
            // Looping and the two indicator drawables apply only for more than one ad; a single ad
            // does not loop and uses the transparent drawable for both indicator states.
            if (bannerData.size() > 1) {
                convenientBanner.setCanLoop(true);
                convenientBanner.setPageIndicator(new int[]{R.drawable.ic_page_indicator, R.drawable.ic_page_indicator_focused});
            } else {
                convenientBanner.setCanLoop(false);
                convenientBanner.setPageIndicator(new int[]{R.drawable.shape_indicator_transparent, R.drawable.shape_indicator_transparent});
            }

            convenientBanner.setcurrentitem(0);
            // Pages advance every 3000 ms.
            convenientBanner.startTurning(3000);
            convenientBanner.setPages(new CBViewHolderCreator<AdvertiseBannerHolder>() {
                @Override
                public AdvertiseBannerHolder createHolder() {
                    return new AdvertiseBannerHolder();
                }
            }, bannerData);
            convenientBanner.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // When isFastClick returns true, the click is dropped.
                    if (CommonUtils.isFastClick()) return;

                    // Guards against a position outside the list the banner was built from.
                    if (position < 0 || bannerData.size() <= position) {
                        return;
                    }
                    AdvertiseEntity entity = bannerData.get(position);
                    // The link is opened only when it is non-empty and checkLink accepts it at
                    // click time.
                    if (!TextUtils.isEmpty(entity.getLink()) && HtmlViewHelper.checkLink(entity.getLink(), context, false)){
                        HtmlViewHelper.openLink(entity.getLink(), context, false);
                    }
                }
            });
            removeAllViews();
            addView(convenientBanner);
        } else {
            // An empty or null list hides the view, and the listener below still hears success.
            setVisibility(View.GONE);
        }

        // Success carries the ratio narrowed to float.
        if (listener != null) {
            listener.onAdvertiseLoadSuccess((float)aspectRatio);
        }
    }

    /**
     * Success passes the width-to-height ratio. Failure comes from a non-zero errorCode, a JSON
     * parse error, a fresh non-pre-cache response without ads, or a failed request.
     */
    public interface AdvertiseLoadListener {
        void onAdvertiseLoadSuccess(float width_height);

        void onAdvertiseLoadFailed();
    }
}
