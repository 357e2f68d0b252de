/*
 * A bottom-anchored reward screen for one music work, offering a grid of gifts, a field for a
 * custom coin amount and the user's remaining coin balance. createIntent packs the coin list and
 * music id, and onCreate reads them back and hands them to a MusicRewardPresenter before calling
 * refresh. The GiftView callbacks fill the gift grid (showGiftList), show a reward toast
 * (hideEmptyView) and redraw the balance (showLoading). A reward is sent either from the button
 * with a typed amount and gift id 0, or from a gift tap with that gift's coin cost and id.
 */
package com.jalritec.ychmusic.activity3.music;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.model.GiftBean;
import com.jalritec.model.RewardCoinBean;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.adapter.GiftAdapter;
import com.jalritec.ychmusic.presenter.MusicRewardPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * 打赏的activity
 */
public class MusicDashangActivity extends BaseActivity<MusicRewardPresenter> implements AdapterView.OnItemClickListener, GiftView {

    private GridView giftGrid;
    private GiftAdapter giftAdapter;
    private InputMethodManager inputMethodManager;

    private Button rewardButton;

    private EditText rewardNumInput;
    /**
     * Stays 0 when the launching intent has no "musicId" extra, because 0 is also the default
     * passed to getIntExtra.
     */
    private int musicId = 0;

    private ArrayList<RewardCoinBean> coins;
    private TextView leftCoinView;


    /**
     * The extra keys "coins" and "musicId" must match the keys onCreate reads, or the presenter
     * receives a null list and music id 0.
     */
    public static Intent createIntent(Context context, ArrayList<RewardCoinBean> coins, int musicId) {
        Intent intent = new Intent();
        intent.setClass(context, MusicDashangActivity.class);
        intent.putParcelableArrayListExtra("coins", coins);
        intent.putExtra("musicId", musicId);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_dashang);

        Intent intent = getIntent();

        musicId = intent.getIntExtra("musicId", 0);

        coins = intent.getParcelableArrayListExtra("coins");

        initViews();
        initEvents();
        // Anchors the window to the bottom of the screen instead of centring it.
        getWindow().setGravity(Gravity.BOTTOM);
        // The presenter is built only after initViews, so giftAdapter already exists when
        // showGiftList hands it data.
        presenter = new MusicRewardPresenter(MusicDashangActivity.this, coins, musicId);
        presenter.refresh();
    }

    @Override
    protected void initViews() {

        giftGrid = (GridView) findViewById(R.id.chatlist_listview);
        // Starts with no data; the grid stays empty until showGiftList supplies the gifts.
        giftAdapter = new GiftAdapter(this, null);
        giftGrid.setAdapter(giftAdapter);
        giftGrid.setOnItemClickListener(this);

        rewardButton = (Button) findViewById(R.id.reward_btn);

        rewardNumInput = (EditText) findViewById(R.id.reward_num);

        rewardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReward();
            }
        });

        leftCoinView = (TextView) findViewById(R.id.left_coin);
        // Shows the balance held by AccountInfoManager at creation time; onResume and showLoading
        // redraw it later.
        leftCoinView.setText(String.valueOf(AccountInfoManager.sharedManager().userPropertyCoin()));
    }

    /**
     * Does nothing while the field is empty. Text such as "abc", or a number beyond int range,
     * fails to parse and becomes 0. So "abc" and "-5" both get the alert, while "20" calls
     * reward(20, 0). Unlike a gift tap, this path checks neither login nor balance here.
     */
    private void submitReward() {

        if (!TextUtils.isEmpty(rewardNumInput.getText().toString())) {

            int reward;
            try {
                reward = Integer.valueOf(rewardNumInput.getText().toString());
            } catch (NumberFormatException e) {
                reward = 0;
            }

            if (reward > 0) {
                presenter.reward(reward, 0);
                // The loading dialog appears after the request has been handed to the presenter.
                showLoadingDialog(getResources().getString(R.string.loading_wait));
            } else {
                showAlertDialog("提示", "请输入正确的金额");

            }

            // Runs after both valid and invalid amounts, but not for an empty field, which returns
            // before reaching here.
            hideKeyboard();
        }
    }


    @Override
    protected void initEvents() {
        // hideKeyboard depends on this field; it is set in onCreate before any button click can
        // reach submitReward.
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void showGiftList(List<GiftBean> data) {
        giftAdapter.setData(data);
    }


    /**
     * Returns false without acting when the window's soft-input mode is SOFT_INPUT_STATE_HIDDEN or
     * no view has focus. Otherwise it returns whether the input method manager accepted the hide
     * request for the focused view's window.
     */
    private boolean hideKeyboard() {
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                && getCurrentFocus() != null) {

            return inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            return false;
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Despite its name, this callback hides nothing; it shows a centred toast built from the
     * layout_toast_shang layout.
     */
    @Override
    public void hideEmptyView() {
        Toast toast = new Toast(this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.layout_toast_shang, null);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(view);
        toast.show();
    }


    /**
     * A logged-out user is sent to the login screen and nothing is rewarded. Otherwise the balance
     * is checked against the gift's price: with 50 coins and a 100-coin gift, the user gets a
     * toast and the recharge screen; with exactly 100 coins, the reward goes out.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            startActivity(new Intent(this, PFPhoneLoginActivity.class));
            return;
        }

        int userCoin = AccountInfoManager.sharedManager().userPropertyCoin();
        int costCoin = ((GiftBean) parent.getItemAtPosition(position)).coin;
        int curGiftId = ((GiftBean) parent.getItemAtPosition(position)).id;
        if (userCoin < costCoin) {
            Toast.makeText(this, "约豆余额不足", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, PFInsertCoinActivity.class));
            return;
        }


        presenter.reward(costCoin, curGiftId);
    }


    /**
     * The signature (View) suits an android:onClick attribute in the layout; it opens the recharge
     * screen through the BaseActivity helper.
     */
    public void insertCoin(View view) {
        startActivity(PFInsertCoinActivity.class);
    }

    /**
     * Redraws the balance when the screen returns to the front, for example after recharging in
     * PFInsertCoinActivity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (leftCoinView != null) {
            leftCoinView.setText(String.valueOf(AccountInfoManager.sharedManager().userPropertyCoin()));
        }
    }

    /**
     * Used here to redraw the coin balance from AccountInfoManager, not to show a spinner.
     */
    @Override
    public void showLoading() {
        if (leftCoinView != null) {
            leftCoinView.setText(String.valueOf(AccountInfoManager.sharedManager().userPropertyCoin()));
        }
    }
}
