package com.jalritec.message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.model.BadgeBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BadgeManager {
	private static BadgeManager instance = null;
	private ArrayList<BadgeBean> badges;
	
	public static BadgeManager getInstance() {
		if (instance == null) {
			instance = new BadgeManager();
			BadgeRelations.init();
		}
		return instance;
	}
	
	public BadgeManager() {
		badges = new ArrayList<BadgeBean>();
	}
	
	public void updateBadges(String jsonstr) {
		parseBadgeJson(jsonstr);
		if (badges.size() > 0) {
			BadgeDatabase.getInstance().ensureOpen();
			for (int i = 0; i < badges.size(); i++) {
				BadgeBean bean = badges.get(i);
				BadgeDatabase.getInstance().saveUnread(bean);
			}
			BadgeDatabase.getInstance().close();
		}
	}
	
	private void parseBadgeJson(String jsonstr) {
		try {
			JSONObject object = new JSONObject(jsonstr);
			int errCode = object.optInt("errorCode");
			
			if (errCode == 0) {
				Gson gson = new Gson();
				if (!object.isNull("_badge")) {
					JSONArray items = object.optJSONArray("_badge");
					String badges_str = items.toString();
					
					badges = gson.fromJson(badges_str, new TypeToken<List<BadgeBean>>() {}.getType());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public int getBadgeCount(String name) {
		BadgeBean unreadBean = BadgeDatabase.getInstance().getUnread(name);
		BadgeBean readBean = BadgeDatabase.getInstance().getRead(name);
		
		int total = 0;
		String totalType = "none";
		if (unreadBean != null) {
			if (readBean != null) {
				if (unreadBean.sum <= readBean.sum) {
					total = 0;
					totalType = "none";
				} else {
					total = 0;
					totalType = unreadBean.type;
					if (unreadBean.type.equalsIgnoreCase("number")) {
						total += unreadBean.count;
					} else if (unreadBean.type.equalsIgnoreCase("point")) {
						total = 0;
					}
				}
			} else {
				total = 0;
				totalType = unreadBean.type;
				if (unreadBean.type.equalsIgnoreCase("number")) {
					total += unreadBean.count;
				} else if (unreadBean.type.equalsIgnoreCase("point")) {
					total = 0;
				}
			}
		}
		
		ArrayList<String> children = BadgeRelations.relations.get(name);
		if (children != null) {
			if (children.size() > 0) {
				String[] summary = computeSummary(children).split(":");
				String childrenTotalType = summary[0];
				String childrenTotal = summary[1];
				if (!childrenTotalType.equalsIgnoreCase("none")) {
					if (childrenTotalType.equalsIgnoreCase("number")) {
						total += Integer.valueOf(childrenTotal);
						totalType = "number";
					} else {
						if (totalType.equalsIgnoreCase("none") || totalType.equalsIgnoreCase("point")) {
							total = 0;
							totalType = "point";
						}
					}
				}
			}
		}
		
		if (totalType.equalsIgnoreCase("none")) {
			total = -1;
		}
		
		return total;
	}
	
	private String computeSummary(ArrayList<String> children) {
		int total = 0;
		String totalType = "none";
		
		for (int i = 0; i < children.size(); i++) {
			String child = children.get(i);
			BadgeBean unreadBean = BadgeDatabase.getInstance().getUnread(child);
			BadgeBean readBean = BadgeDatabase.getInstance().getRead(child);
			
			if (unreadBean != null) {
				if (readBean != null) {
					if (unreadBean.sum > readBean.sum && unreadBean.parent == 1) {
						if (unreadBean.parent_type.equalsIgnoreCase("number")) {
							totalType = unreadBean.parent_type;
						} else if (!totalType.equalsIgnoreCase("number")) {
							totalType = "point";
						}
						
						if (unreadBean.parent_type.equalsIgnoreCase("number")) {
							total += unreadBean.count;
						}
					}
				} else {
					if (unreadBean.parent_type.equalsIgnoreCase("number")) {
						totalType = unreadBean.parent_type;
					} else if (!totalType.equalsIgnoreCase("number")) {
						totalType = "point";
					}
					
					if (unreadBean.parent_type.equalsIgnoreCase("number")) {
						total += unreadBean.count;
					}
				}
			}
			
			ArrayList<String> grandchildren = BadgeRelations.relations.get(child);
			if (grandchildren != null) {
				if (grandchildren.size() > 0) {
					String[] summary = computeSummary(grandchildren).split(":");
					String grandchildType = summary[0];
					String grandchildTotal = summary[1];
					if (!grandchildType.equalsIgnoreCase("none")) {
						if (grandchildType.equalsIgnoreCase("number")) {
							total += Integer.valueOf(grandchildTotal);
							totalType = "number";
						} else if (totalType.equalsIgnoreCase("none")) {
							totalType = "point";
						}
					}
				}
			}
		}
		return String.format("%s:%d", totalType, total);
	}
	
	public void markBadgeRead(String name) {
		BadgeBean bean = BadgeDatabase.getInstance().getUnread(name);
		if (bean != null) {
			BadgeDatabase.getInstance().saveRead(bean);
		} else {
			BadgeDatabase.getInstance().moveUnreadToRead(name);
		}
	}
}
