/*
 * Callbacks a presenter uses to push dynamics-screen data into its view: a commend entity, topic
 * lists with a clear flag, page info, adverts with a ratio, two titles and a scroll-to-top
 * request.
 */
package com.jalritec.ychmusic.activity3.dynamics;

import com.jalritec.model.AdvertiseEntity;
import com.jalritec.model.CommendBean;
import com.jalritec.model.DynamicTopicBean;
import com.jalritec.model.PageBean;
import com.jalritec.ychmusic.FragmentDialogView;

import java.util.ArrayList;
import java.util.List;

public interface DynamicsView extends FragmentDialogView {
  void showCommend(CommendBean entity);
  void showTopics(List<DynamicTopicBean> beans, boolean clear);
  void showPage(PageBean pageBean);
  /**
   *  显示广告
   */
  void showAdvertises(ArrayList<AdvertiseEntity> entities, float ration);
  void showTitles(String primaryTitle, String secondTitle);
  void scrollToTop();
}
