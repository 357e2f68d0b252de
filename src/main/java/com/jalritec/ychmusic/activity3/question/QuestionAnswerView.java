/*
 * Callbacks a question-and-answer screen implements so results can be pushed back to it: a page of
 * comments, a single new comment, a recommendation, the price, purchase options for a question,
 * loading and end-of-list states, plain messages, and the host Activity.
 */
package com.jalritec.ychmusic.activity3.question;

import android.app.Activity;

import com.jalritec.model.CommendBean;
import com.jalritec.model.question.CommentBean;
import com.jalritec.model.question.QuestionBean;
import com.jalritec.ychmusic.FragmentDialogView;
import com.jalritec.ychmusic.activity2.PFGoodsBuyActivity;

import java.util.ArrayList;

public interface QuestionAnswerView extends FragmentDialogView {

    public Activity getActivity();

    void showComments(ArrayList<CommentBean> results);

    void finishLoadMore();

    void showCommend(CommendBean model);

    void showComment(CommentBean comment);

    void showLoading();

    void hideLoading();

    void showAllLoaded();

    void showPurchaseOptions(QuestionBean question, PFGoodsBuyActivity.Options options);

    void showMessage(String message);

    void onAnswerComment(CommentBean comment);

    void onUserComment(CommentBean comment);

    void showPrice(double price);

}
