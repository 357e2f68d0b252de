/*
 * Callbacks a question list screen implements to receive pages of questions, the end of a
 * load-more or of the whole list, the search hint config and recommended sections.
 */
package com.jalritec.ychmusic.activity3.question;

import com.jalritec.model.SectionBean;
import com.jalritec.model.question.QuestionBean;
import com.jalritec.model.question.QuestionConfBean;
import com.jalritec.ychmusic.FragmentDialogView;

import java.util.ArrayList;

public interface QuestionListView extends FragmentDialogView {

    void showQuestions(ArrayList<QuestionBean> questions);

    void finishLoadMore();

    void showAllLoaded();

    void showSearchHint(QuestionConfBean conf);

    void showSections(ArrayList<SectionBean> sections);


}
