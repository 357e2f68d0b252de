/*
 * Callbacks the question search screen implements: search results, recommended content and hint
 * from the search config, an empty-result state, and the end of the list.
 */
package com.jalritec.ychmusic.activity3.question;

import com.jalritec.model.question.QuestionConfBean;
import com.jalritec.model.question.QuestionSearchBean;
import com.jalritec.ychmusic.FragmentDialogView;

import java.util.ArrayList;

public interface QuestionSearchView extends FragmentDialogView {


    void showAllLoaded();

    void showEmptyResult();

    void showSearchConfig(QuestionConfBean conf);

    void showSearchResults(ArrayList<QuestionSearchBean> results);


}
