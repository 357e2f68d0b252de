/*
 * Drives a hot-question list: refresh resets paging and fetches the first page, loadMore fetches
 * the next page, and loadConfig fetches the question configuration. Both replies reach
 * onRequestSuccess, which tells them apart by tag, shows the recommended sections and the merged
 * question pages, and stores the configuration as QuestionConfBean's shared instance. A non-zero
 * errorCode or bad JSON shows a failure toast and ends the load-more state.
 */
package com.jalritec.ychmusic.presenter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PagedList;
import com.jalritec.model.SectionBean;
import com.jalritec.model.question.QuestionBean;
import com.jalritec.model.question.QuestionConfBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.question.QuestionListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionHotPresenter extends BasePresenter<QuestionListView>
		implements RoboSpiceInterface {
	public QuestionHotPresenter(QuestionListView activity) {
		setView(activity);
	}

	/**
	 * Accumulates question pages; requestHot always asks for page pageIndex + 1.
	 */
	PagedList<QuestionBean> pager = new PagedList<QuestionBean>();

	public void refresh() {

		pager.reset();
		requestHot();
	}


	public void loadMore() {
		requestHot();
	}

	public void loadConfig() {
		requestConf();
	}

	private void requestConf() {
		String url = PFInterface.questionConfUrl();
		// A null context is passed; "loadRequestTag" marks the configuration reply.
		addRequest(RoboSpiceManager.getInstance().startGetRequest(null, url,
				74, "loadRequestTag", 0, this));
	}

	private void requestHot() {
		String url = PFInterface.questionHotUrl(pager.pageIndex + 1,
				pager.pageSize, pager.firstLoadTime);
		addRequest(RoboSpiceManager.getInstance().startGetRequest(null, url,
				74, "freshRequestTag", 0, this));
	}

	
	@Override
	public void onRequestSuccess(RoboSpiceInstance instance, String result,
			String urlStr) {
		JSONObject json;
		try {
			json = new JSONObject(result);
			if (json.optInt("errorCode") == 0) {
				if (instance.getTag().equalsIgnoreCase(
						"freshRequestTag")) {
					Gson gson = new Gson();
					JSONObject commend = null;
					// Starts as an empty list, so showSections gets an empty list rather than null
					// when "commend" or its "datas" is absent.
					ArrayList<SectionBean> sections = new ArrayList<SectionBean>();
					if(!json.isNull("commend")){
						commend = json.optJSONObject("commend");
						if(commend != null && !commend.isNull("datas")){
							sections = gson.fromJson(commend.optString("datas"), new TypeToken<List<SectionBean>>(){}.getType());
						}
					}
					
					((QuestionListView) view).showSections(sections);
					if (!json.isNull("questions")) {
						ArrayList<QuestionBean> items = gson.fromJson(json
								.optJSONArray("questions").toString(),
								new TypeToken<List<QuestionBean>>() {
								}.getType());
						// A cached reply only fills an empty pager and, unlike the network path,
						// never reports all-loaded.
						if (instance.isPreCache()) {
							if (pager.isEmpty()) {
								pager.items = items;
								if (items.size() > 0) {
									pager.onPageLoaded(json.optLong("time"));
								}
								((QuestionListView) view)
										.showQuestions(pager.items);
							}
						} else {
							if (pager.pageIndex == 0) {
								pager.items = items;
							} else {
								pager.items.addAll(items);
							}
							((QuestionListView) view)
									.showQuestions(pager.items);
							if (items.size() > 0) {
								pager.onPageLoaded(json.optLong("time"));
							}
							// A short page means the end: with a pageSize of 20, 13 items gives 13
							// % 20 = 13, so all-loaded is shown; exactly 20 keeps loading, and 0
							// also ends.
							if ((items.size() % pager.pageSize != 0)
									|| items.size() == 0) {
								view.showAllLoaded();
							}
						}
					} else {
						// A reply without "questions" only stops the load-more indicator and keeps
						// the current items.
						view.finishLoadMore();
					}

				} else if (instance.getTag().equalsIgnoreCase(
						"loadRequestTag")) {
					Gson gson = new Gson();

					QuestionConfBean qc = gson.fromJson(json.toString(),
							QuestionConfBean.class);
					// The parsed configuration becomes the shared instance that
					// QuestionSearchPresenter.loadConf reuses without a request.
					QuestionConfBean.setInstance(qc);
					view.showSearchHint(qc);
				}
			} else {
				onRequestFailed(instance, urlStr);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			onRequestFailed(instance, urlStr);
		}

	}

	@Override
	public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
		view.showCustomToast(R.string.load_failed);
		view.finishLoadMore();

	}

}
