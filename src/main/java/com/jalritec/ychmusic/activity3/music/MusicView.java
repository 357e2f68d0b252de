/*
 * Declares the callbacks of a music detail screen: rewards, album, recommendation, track data,
 * play and like counts, current and total page, reward coin choices, purchase options, tones,
 * comments and an empty state. It also hands out the player and the hosting Activity, so code that
 * holds only this interface can drive playback and start other screens.
 */
package com.jalritec.ychmusic.activity3.music;

import android.app.Activity;

import com.jalritec.model.AlbumBean;
import com.jalritec.model.CommendBean;
import com.jalritec.model.CommentBean;
import com.jalritec.model.MusicBean;
import com.jalritec.model.RewardCoinBean;
import com.jalritec.model.RewardsBean;
import com.jalritec.util.PFMusicXmlPlayer;
import com.jalritec.ychmusic.FragmentDialogView;
import com.jalritec.ychmusic.activity.PFWorkDetailActivity;
import com.jalritec.ychmusic.activity2.PFGoodsBuyActivity;

import java.util.ArrayList;

public interface MusicView extends FragmentDialogView {
    void showRewards(RewardsBean rewardsBean);

    void showAlbum(AlbumBean albumBean);

    void showCommend(CommendBean commendBean);

    void showMusic(MusicBean bean);

    void showPlayCount(int score);

    void showLikeCount(int score);

    void showCounts(int curPage, int totalPage);

    void showRewardCoins(ArrayList<RewardCoinBean> coinList);

    void showBuyOptions(PFGoodsBuyActivity.Options options, String url);

    void showTones(ArrayList<PFWorkDetailActivity.ToneBean> tonesList);

    void showMusicInfo(MusicBean bean);

    void showComments(ArrayList<CommentBean> commentList);

    void showMusicDetail(MusicBean bean);
    void showBuyDialog(PFGoodsBuyActivity.Options options, String tag);

    void showEmptyView();

    PFMusicXmlPlayer getMusicPlayer();

    Activity getHostActivity();
}
