/*
 * Loads the gift list and posts rewards (coins plus a gift) for one music item, showing the
 * results on a GiftView. loadGifts and reward register their requests through addRequest.
 * onRequestSuccess first dismisses the loading dialog and then branches on the tag: reward updates
 * the stored coin balance and broadcasts the rewardCoin value, while fourthRequestTag shows the
 * gifts.
 */
package com.jalritec.ychmusic.presenter;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.model.GiftBean;
import com.jalritec.model.RewardCoinBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.music.GiftView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 歌曲打赏
 *
 */
public class MusicRewardPresenter extends BasePresenter implements RoboSpiceInterface {

	private GiftView giftView;
	private int musicId;
	private final ArrayList<RewardCoinBean> rewardCoins;
	
	public MusicRewardPresenter(GiftView view, ArrayList<RewardCoinBean> rewardCoinList, int musicId) {
		assert(view!=null);
		this.giftView = view;
		this.musicId = musicId;
		rewardCoins = rewardCoinList;
	}

	public void refresh() {
		loadGifts();
	}
	
	public void loadGifts() {
		String url = PFInterface.rewardGiftsUrl();
		
		// Tagged fourthRequestTag; the reply is handled only when it contains gifts.
		addRequest(RoboSpiceManager.getInstance().startGetRequest(null, url, true,
				"fourthRequestTag", 3600, this));
	}
	
	public void reward(int coinCount, int giftId) {
		String url = PFInterface.musicRewardUrl();
		JSONObject data = new JSONObject();
		try {
			data.put("userId", AccountInfoManager.sharedManager().loginUserId());
			data.put("musicId", musicId);
			data.put("coin", coinCount);
			data.put("giftId", giftId);
		} catch (JSONException e) {
			// A JSON error is only logged, and the reward is still posted.
			e.printStackTrace();
		}

		String body = data.toString();
		addRequest(RoboSpiceManager.getInstance().startPostRequest(giftView.getActivity(), url, body,
				"reward", this));
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String response,String requestUrl) {
		// This runs for every reply, success or error, before anything is parsed.
		giftView.dismissLoadingDialog();
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(response);
			int errorCode = jsonObj.optInt("errorCode");
			if (errorCode == 0) {
				if (request.getTag().equalsIgnoreCase("reward")) {
					// The stored coin balance is updated only when _property carries a non-null
					// coin and its userId matches the logged-in user, so a reply about another
					// account leaves it alone.
					if (jsonObj.has("_property")  && !jsonObj.isNull("_property") && jsonObj.optJSONObject("_property").has("coin") && !jsonObj.optJSONObject("_property").isNull("coin")) {
						int userId = jsonObj.optJSONObject("_property").optInt("userId");
						if(userId == AccountInfoManager.sharedManager().loginUserId() ) {
							int coin = jsonObj.optJSONObject("_property").optInt("coin");
							AccountInfoManager.sharedManager().saveUserPropertyCoin(coin);
							giftView.showLoading();
						}
					}
					if(jsonObj.has("rewardCoin") && !jsonObj.isNull("rewardCoin")) {
						String rewardCoinStr = jsonObj.optString("rewardCoin");
						Intent rewardCoinIntent = new Intent("MUSIC_FRESH_REWARD_COIN");
						// rewardCoin arrives as a string and is converted to an int for the
						// MUSIC_FRESH_REWARD_COIN broadcast extra.
						rewardCoinIntent.putExtra("rewardCoin", Integer.valueOf(rewardCoinStr).intValue());
						giftView.getActivity().sendBroadcast(rewardCoinIntent);
					}
					giftView.hideEmptyView();
				}
				
				// A separate if rather than an else, but the tags differ, so at most one branch
				// runs per reply.
				if(request.getTag().equalsIgnoreCase("fourthRequestTag")
						&& jsonObj.has("gifts"))
				{
					Gson gson = new Gson();
					List<GiftBean> giftList = (List<GiftBean>) gson
							.fromJson(jsonObj.optJSONArray("gifts")
									.toString(), new TypeToken<List<GiftBean>>(){}.getType());
					giftView.showGiftList(giftList);
				}
			} else {
				onRequestFailed(request,requestUrl);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			onRequestFailed(request,requestUrl);
		}
		
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String requestUrl) {
		// Gift loading and reward posting share this reward_failed toast.
		giftView.showCustomToast(R.string.reward_failed);
	}
}
