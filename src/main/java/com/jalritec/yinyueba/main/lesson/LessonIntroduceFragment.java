/*
 * Shows an album's introduction inside its parent LessonCreationV2Fragment and holds none of the
 * album's data itself. init looks up the views, then wires pull-to-refresh and the subscribe, buy,
 * avatar, follow and tip clicks to calls on the parent. The parent reads and fills these views
 * through the getters. refreshViews is called only after every view field is assigned, so the
 * getters return views from that point on.
 */
package com.jalritec.yinyueba.main.lesson;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.ui.customview.TextViewBorder;
import com.jalritec.view.TimeTextView;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.music.MusicDashangActivity;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;

import org.kobjects.htmlview.HtmlView;

/**
 * 课程介绍 Fragment
 */
public class LessonIntroduceFragment extends BaseFragment {
    
    /**
     * Pulling to refresh only asks the parent to reload the album; the spinner is exposed through
     * getRefreshLayout and is not stopped anywhere in this class.
     */
    private AutoSwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout middleTipsLayout;
    private TextView middleTipsText;
    private HtmlView middleTipsHtml;
    private ImageView subscribeButton;
    private TextView titleView;
    private TextView currentPriceView;
    private TextView originalPriceView;
    private TextViewBorder tagView;
    private TimeTextView countDownView;
    private TextView studyCountView;
    private TextView buyButton;
    private RelativeLayout userInfoLayout;
    private SimpleDraweeView avatarView;
    private SimpleDraweeView verifiedView;
    private TextView nameView;
    private ImageView followButton;
    private ImageView giveButton;
    private TextView difficultyView;
    private RelativeLayout progressLayout;
    private ProgressBar progressBar;
    private TextView introduceView;
    
    /**
     * Set in onCreateView and used without null checks by every click handler and by init.
     */
    private LessonCreationV2Fragment creationFragment;
    
    public static LessonIntroduceFragment newInstance() {
        Bundle args = new Bundle();
        LessonIntroduceFragment fragment = new LessonIntroduceFragment();
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A parent of another type makes this cast throw; with no parent the cast yields null and
        // no view is built.
        creationFragment = (LessonCreationV2Fragment) getParentFragment();
        View rootView = null;
        if (inflater != null && container != null && creationFragment != null) {
            rootView = inflater.inflate(R.layout.fragment_lesson_introduce, container, false);
            // Returning true consumes every touch that reaches the root, so touches on empty areas
            // do not pass up to the views behind.
            rootView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
        return rootView;
    }
    
    @Override
    protected void initViews() {

    }
    
    @Override
    protected void initEvents() {

    }
    
    @Override
    protected void init() {
        // Every find step runs before refreshViews, because the parent may reach these views
        // through the getters, which return null until they are assigned.
        initRefreshViews();
        initMiddleTipsViews();
        initSubscribeViews();
        initUserViews();
        initDifficultyViews();
        creationFragment.refreshViews();
    }
    
    private void initDifficultyViews() {
        difficultyView = (TextView) findViewById(R.id.tv_difficulty);
        progressLayout = (RelativeLayout) findViewById(R.id.rl_progress);
        progressBar = (ProgressBar) findViewById(R.id.pb_progress);
        introduceView = (TextView) findViewById(R.id.tv_introduce);
    }
    
    private void initUserViews() {
        userInfoLayout = (RelativeLayout) findViewById(R.id.rl_user_info);
        avatarView = (SimpleDraweeView) findViewById(R.id.dv_avatar);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile opens only for an album whose user id is non-blank and parses to a
                // number above zero; a non-numeric id makes parseInt throw here.
                if (creationFragment.getAlbum() != null 
                        && creationFragment.getAlbum().user != null
                        && !TextUtils.isEmpty(creationFragment.getAlbum().user.id)
                        && Integer.parseInt(creationFragment.getAlbum().user.id) > 0) {
                    // The id is parsed again with valueOf and sent along with the user's nickname.
                    startActivity(PersonalInfoActivity.buildIntent(mContext, Integer.valueOf(creationFragment.getAlbum().user.id), creationFragment.getAlbum().user.nickname));
                }
            }
        });
        verifiedView = (SimpleDraweeView) findViewById(R.id.dv_verified);
        nameView = (TextView) findViewById(R.id.tv_name);
        followButton = (ImageView) findViewById(R.id.iv_follow);
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                creationFragment.followUser();
            }
        });
        giveButton = (ImageView) findViewById(R.id.iv_give);
        giveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tip screen is opened with null as its second argument and the parent's
                // current music id.
                startActivity(MusicDashangActivity.createIntent(mContext, null, creationFragment.getCurrentMusicId()));
            }
        });
    }
    
    private void initSubscribeViews() {
        subscribeButton = (ImageView) findViewById(R.id.iv_subscribe);
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's selected state decides the action: selected sends unsubscribe, and
                // unselected sends subscribe.
                if (subscribeButton.isSelected()) {
                    creationFragment.unsubscribe();
                } else {
                    creationFragment.subscribe();
                }
            }
        });
        titleView = (TextView) findViewById(R.id.tv_title);
        currentPriceView = (TextView) findViewById(R.id.tv_current_price);
        originalPriceView = (TextView) findViewById(R.id.tv_original_price);
        // The strike-through flag is ORed into the existing paint flags so that the other flags
        // stay set and the original price is drawn crossed out.
        originalPriceView.setPaintFlags(originalPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        tagView = (TextViewBorder) findViewById(R.id.tv_tag);
        countDownView = (TimeTextView) findViewById(R.id.tv_count_down);
        studyCountView = (TextView) findViewById(R.id.tv_study_count);
        buyButton = (TextView) findViewById(R.id.tv_buy);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ordering is left entirely to the parent's requestAlbumOrder.
                creationFragment.requestAlbumOrder();
            }
        });
    }
    
    private void initMiddleTipsViews() {
        middleTipsLayout = (LinearLayout) findViewById(R.id.ll_middle_tips);
        middleTipsText = (TextView) findViewById(R.id.tv_middle_tips);
        middleTipsHtml = (HtmlView) findViewById(R.id.hv_middle_tips);
    }
    
    private void initRefreshViews() {
        swipeRefreshLayout = (AutoSwipeRefreshLayout) findViewById(R.id.srl_content);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                creationFragment.reloadAlbum();
            }
        });
    }
    
    /**
     * Each getter returns a view found in init, and each returns null before init has run.
     */
    public AutoSwipeRefreshLayout getRefreshLayout() {
        return swipeRefreshLayout;
    }
    
    public ImageView getSubscribeButton() {
        return subscribeButton;
    }
    
    public TextView getDifficultyView() {
        return difficultyView;
    }
    
    public ProgressBar getProgressView() {
        return progressBar;
    }
    
    public TextView getDescriptionView() {
        return introduceView;
    }
    
    public TextView getTitleView() {
        return titleView;
    }
    
    public TimeTextView getCountdownView() {
        return countDownView;
    }
    
    public TextView getPriceView() {
        return currentPriceView;
    }
    
    public TextView getOriginalPriceView() {
        return originalPriceView;
    }
    
    public TextViewBorder getVipTagView() {
        return tagView;
    }
    
    public TextView getJoinCountView() {
        return studyCountView;
    }
    
    public LinearLayout getBottomLayout() {
        return middleTipsLayout;
    }
    
    public TextView getBottomButton() {
        return middleTipsText;
    }
    
    public HtmlView getPackageDescriptionView() {
        return middleTipsHtml;
    }
    
    public RelativeLayout getAuthorLayout() {
        return userInfoLayout;
    }
    
    public SimpleDraweeView getAvatarView() {
        return avatarView;
    }
    
    /**
     * Returns the dv_verified view.
     */
    public SimpleDraweeView getMedalView() {
        return verifiedView;
    }
    
    public TextView getNicknameView() {
        return nameView;
    }
    
    public ImageView getFollowButton() {
        return followButton;
    }

    /**
     * Returns the tv_buy text view that starts an album order when tapped.
     */
    public TextView getPurchaseLayout() {
        return buyButton;
    }
}
