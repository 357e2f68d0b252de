/*
 * Runs a question search whose results mix questions and teachers in one list of
 * QuestionSearchBean rows. search stores the keyword and restarts paging, refresh restarts with
 * the same keyword, and loadMore asks for the next page; each reply is flattened into rows that
 * replace the list on page 0 and are appended later. loadConf reuses the shared QuestionConfBean
 * when one exists and fetches it otherwise. Failures dismiss the loading dialog, show a toast and
 * show the empty result.
 */
package com.jalritec.ychmusic.presenter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PagedList;
import com.jalritec.model.PageBean;
import com.jalritec.model.question.QuestionBean;
import com.jalritec.model.question.QuestionConfBean;
import com.jalritec.model.question.QuestionSearchBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.question.QuestionSearchView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionSearchPresenter extends
		BasePresenter<QuestionSearchView> implements RoboSpiceInterface{
	public QuestionSearchPresenter(QuestionSearchView view){
		setView(view);
	}
	PagedList<QuestionSearchBean> pager = new PagedList<QuestionSearchBean>();
	/**
	 * Sent with every search request; refresh and loadMore reuse whatever was last set, which is
	 * null before the first search.
	 */
	public String keyword;
	public void refresh() {
		pager.reset();
		requestSearch();
	}

	public void search(String newKeyword) {
		keyword = newKeyword;
		pager.reset();
		requestSearch();
	}

	public void loadMore() {
		requestSearch();
	}

	/**
	 * When the configuration is already held, the view gets the same two calls the configuration
	 * reply makes, with no request.
	 */
	public void loadConf() {
		if (null == QuestionConfBean.getInstance()) {
			requestConf();
		} else {
			view.showSearchConfig(QuestionConfBean.getInstance());
			view.showAllLoaded();
		}
	}

	private void requestConf() {
		String url = PFInterface.questionConfUrl();
		addRequest(RoboSpiceManager.getInstance().startGetRequest(null, url,
				74, "loadRequestTag", 0, this));
	}

	private void requestSearch() {
		// With pageIndex 0 this asks for page 1 with the current keyword.
		String url = PFInterface.questionSearchUrl(pager.pageIndex + 1,keyword,
				pager.pageSize, pager.firstLoadTime);
		addRequest(RoboSpiceManager.getInstance().startGetRequest(null, url,
				72, "freshRequestTag", 0,
				this));
	}
	@Override
	public void onRequestSuccess(RoboSpiceInstance instance, String result,
			String urlStr) {
		JSONObject json;
		try {
			json = new JSONObject(result);
			if (json.optInt("errorCode") == 0) {
				if (instance.getTag().equalsIgnoreCase(
						"loadRequestTag")) {
					Gson gson = new Gson();
					QuestionConfBean item = gson.fromJson(json.toString(),
							QuestionConfBean.class);
					QuestionConfBean.setInstance(item);
					view.showSearchConfig(item);
					view.showAllLoaded();
				}  else if (instance.getTag().equalsIgnoreCase(
						"freshRequestTag")) {
					// Rows go in this order: questions, then on page 0 a null tip if there were
					// none, then the teacher tip and the teachers.
					ArrayList<QuestionSearchBean> items = new ArrayList<QuestionSearchBean>();
					Gson gson = new Gson();
					if(!json.isNull("questions")){
						JSONArray array = json.getJSONArray("questions");
						ArrayList<QuestionBean> qlist = gson.fromJson(array.toString(),new TypeToken<ArrayList<QuestionBean>>(){}.getType());
						for(QuestionBean bean :qlist){
							items.add(new QuestionSearchBean(bean));
						}
					}
					
					// On the first page with no questions, a single Type_Null_Tip row is
					// added before any teachers.
					if(pager.pageIndex==0){
						if(items.size() == 0){
							items.add(new QuestionSearchBean(QuestionSearchBean.Type_Null_Tip));
						}
					}
					// Example: on page 0 with no questions and two teachers, the rows are null
					// tip, teacher tip, teacher, teacher.
					if(!json.isNull("teachers")){
						JSONArray array = json.getJSONArray("teachers");
						ArrayList<QuestionBean.TeacherBean> teachers = gson.fromJson(array.toString(),new TypeToken<ArrayList<QuestionBean.TeacherBean>>(){}.getType());
						
						if(teachers!=null&&teachers.size() > 0){
							// The Type_Teacher_Tip row goes ahead of the teachers only on
							// the first page.
							if(pager.pageIndex == 0){
								items.add(new QuestionSearchBean(QuestionSearchBean.Type_Teacher_Tip));
							}
							
						}
						for(QuestionBean.TeacherBean bean :teachers){
							items.add(new QuestionSearchBean(bean));
						}
						
						
					}
					// Because the null-tip row makes items non-empty on page 0, onPageLoaded runs
					// there even when the search found nothing.
					if (pager.pageIndex == 0) {
						pager.items = items;
					} else {
						pager.items.addAll(items);
					}
					if (items.size() > 0) {
						pager.onPageLoaded(json.optLong("time"));
					}
					view.showSearchResults(pager.items);
					
					// All-loaded is shown when "page" is missing or its next flag is false, so a
					// reply without paging info stops further loads.
					PageBean page = null;
					if (!json.isNull("page")) {
						page = gson.fromJson(json.optJSONObject("page")
								.toString(), PageBean.class);
					}
					if(page == null || !page.next){
						
						view.showAllLoaded();
					}
					
				} 
			} else {
				onRequestFailed(instance, urlStr);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			onRequestFailed(instance, urlStr);
		}

	}

	/**
	 * Reached both for a non-zero errorCode and for unparsable JSON.
	 */
	@Override
	public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
		view.dismissLoadingDialog();
		view.showCustomToast(R.string.load_failed);
		view.showEmptyResult();
	}

}
