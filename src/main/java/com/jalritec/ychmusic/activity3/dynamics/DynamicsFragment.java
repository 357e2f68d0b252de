/*
 * Hosts a two-page pager of MusicHotFragment lists, labelled "推荐" and "关注", under a PFHeader whose
 * segmented radio group is kept in step with the pager. Selecting a page checks the matching radio
 * button, and checking a button moves the pager. The inner adapter caches both child fragments, so
 * scrollToTop can reach whichever page is current. The header's right button either toggles
 * MainActivity's options or opens the creation screen, depending on an account flag. A full-screen
 * dialog shows instrument tags as a grid of buttons; the buttons list and selectedId are shared
 * between the fragment and that grid's adapter, and a chosen id is sent out as an "ALBUM_SELECTED"
 * broadcast.
 */
package com.jalritec.ychmusic.activity3.dynamics;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.PFHeader;
import com.jalritec.model.TagBean;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.creation.generate.CreationGenerateActivity;
import com.jalritec.ychmusic.activity3.music.MusicHotFragment;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

/**
 * Implements PFHeaderListener so that header button taps arrive in onLeftClicked and
 * onRightClicked once initViews registers this fragment as the listener.
 */
public class DynamicsFragment extends BaseFragment implements PFHeader.PFHeaderListener {
  private View topCover;
  private PFHeader header;
  private ViewPager pager;
  private MusicAdapter adapter;
  /**
   * Holds the most recently built instrument dialog, so dismissDialog can close it from any of the
   * dialog's listeners.
   */
  private Dialog dialog;

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.activity_dynamics_fg, container, false);
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override protected void initViews() {
    topCover = findViewById(R.id.top_cover);
    header = (PFHeader) getView().findViewById(R.id.chatlist_header2);
    header.getmLeftBtn().setVisibility(View.GONE);

    // setCompoundDrawables draws nothing unless the drawable has bounds, so they are set here from
    // its minimum size before it is attached on the right.
    Drawable selectButton = getResources().getDrawable(R.drawable.selector_tools_button);
    selectButton.setBounds(0, 0, selectButton.getMinimumWidth(), selectButton.getMinimumHeight());
    header.getmRightBtn().setCompoundDrawables(null, null, selectButton, null);
    header.getmRightBtn().setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
    header.getmRightBtn()
        .setPadding((int) getResources().getDimension(R.dimen.dp_2), 0, 0, 0);

    header.setDefaultTitle("", "");
    header.setListener(this);
    header.findViewById(R.id.segment_text).setVisibility(View.VISIBLE);
    ((TextView) header.findViewById(R.id.button_one)).setText("推荐");
    ((TextView) header.findViewById(R.id.button_two)).setText("关注");
    header.findViewById(R.id.header_stv_title).setVisibility(View.GONE);

    adapter = new MusicAdapter(getChildFragmentManager());
    pager = (ViewPager) findViewById(R.id.pager_dynamics);
    pager.setAdapter(adapter);

    pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override public void onPageScrolled(int i, float v, int i2) {

      }

      // Page 1 checks button_two and any other page checks button_one. That check fires the group
      // listener, which asks the pager for the page it is already on.
      @Override public void onPageSelected(int position) {
        switch (position) {
          case 1:
            header.segmentGroup.check(R.id.button_two);
            break;
          default:
            header.segmentGroup.check(R.id.button_one);
        }
      }

      @Override public void onPageScrollStateChanged(int i) {

      }
    });

    // The indicator is bound to the pager but hidden; the header's segment group serves as the
    // visible tab control.
    TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
    indicator.setViewPager(pager);
    indicator.setVisibility(View.GONE);

    header.segmentGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any id other than the two segment buttons falls back to page 0.
        int index = 0;
        if (checkedId == R.id.button_one) {
          index = 0;
        } else if (checkedId == R.id.button_two) {
          index = 1;
        }
        pager.setCurrentItem(index);
      }
    });
    header.findViewById(R.id.button_one).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        header.segmentGroup.check(R.id.button_one);
      }
    });
    header.findViewById(R.id.button_two).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        header.segmentGroup.check(R.id.button_two);
      }
    });

    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);

    // InstrumentsAdapter.getView appends to this list, so it must exist before any grid row is
    // built.
    buttons = new ArrayList<>();
  }

  @Override protected void initEvents() {

  }

  @Override protected void init() {

  }

  @Override public void onLeftClicked() {
    showInstrumentDialog(false);
  }

  @Override public void onRightClicked() {
    // Does nothing unless the host activity is a MainActivity.
    if (mActivity instanceof MainActivity) {
      if (AccountInfoManager.sharedManager().albumEnable()) {
        ((MainActivity) mActivity).toggleOptions();
      } else {
        // Opens the creation screen with zeros, empty strings and an empty list as its arguments.
        Intent intent = CreationGenerateActivity.createIntent(mActivity, 0, "", 0, "", 0, new ArrayList<String>());
        startActivity(intent);
      }
    }
  }

  /**
   * Pager adapter with a fixed count of two. Page 1 is the followed list and every other index is
   * the hot list; the adapter keeps references to both so returnTop can scroll the visible one.
   */
  private class MusicAdapter extends FragmentPagerAdapter {

    /**
     * Kept so getItem can look up fragments already registered under the tag constants.
     */
    private FragmentManager fragmentManager;

    private MusicAdapter(FragmentManager fm) {
      super(fm);
      fragmentManager = fm;
    }

    private static final String FRAGMENT_HOT = "FRAGMENT_HOT";
    private static final String FRAGMENT_FOLLOWED = "FRAGMENT_FOLLOWED";

    /**
     * Scrolls whichever page is current to the top. The null checks cover a page whose fragment
     * has not been created or instantiated yet.
     */
    private void returnTop() {
      switch (pager.getCurrentItem()) {
        case 1:
          if (followedFragment != null) {
            followedFragment.smoothScrollToTop();
          }
          break;
        default:
          if (hotFragment != null) {
            hotFragment.smoothScrollToTop();
          }
      }
    }

    private MusicHotFragment hotFragment;
    private MusicHotFragment followedFragment;

    private String[] titles = { "推荐", "关注" };

    /**
     * Reuses a cached fragment first, then one found by tag, and only then creates a new instance:
     * argument 3 for page 1 and 1 for every other index.
     */
    @Override public Fragment getItem(int index) {
      switch (index) {
        case 1:
          if (followedFragment == null) {
            if (fragmentManager.findFragmentByTag(FRAGMENT_FOLLOWED) == null) {
              followedFragment = MusicHotFragment.newInstance(3);
            } else {
              followedFragment = (MusicHotFragment) fragmentManager.findFragmentByTag(FRAGMENT_FOLLOWED);
            }
          }
          return followedFragment;
        default:
          if (hotFragment == null) {
            if (fragmentManager.findFragmentByTag(FRAGMENT_HOT) == null) {
              hotFragment = MusicHotFragment.newInstance(1);
            } else {
              hotFragment = (MusicHotFragment) fragmentManager.findFragmentByTag(FRAGMENT_HOT);
            }
          }
          return hotFragment;
      }
    }

    /**
     * super.instantiateItem can return a fragment the manager already holds without calling
     * getItem, so the cached fields are refreshed here to point at the fragment actually attached.
     */
    @Override public Object instantiateItem(ViewGroup container, int position) {
      Fragment fragment = (Fragment) super.instantiateItem(container, position);
      if (position == 1) {
        followedFragment = (MusicHotFragment) fragment;
      } else {
        hotFragment = (MusicHotFragment) fragment;
      }
      return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      // Positions outside 0..1 throw ArrayIndexOutOfBoundsException.
      return titles[position];
    }

    @Override public int getCount() {
      return titles.length;
    }
  }

  /**
   * Does nothing before initViews has created the adapter.
   */
  public void scrollToTop() {
    if(adapter != null) adapter.returnTop();
  }

  private void showInstrumentDialog(boolean first) {
    // Returns without showing anything when there are no tags or MainActivity's active instance is
    // not at index 0.
    if (instrumentTags.size() <= 0 ||
        MainActivity.activeInstance.currentIndex != 0) {
      return;
    }
    // Builds a new dialog on every call and replaces the field, so dismissDialog acts on the
    // latest one.
    dialog = new Dialog(getActivity(), R.style.self_fullscreen_dialog);
    dialog.setContentView(R.layout.layout_instrument_select);
    PFHeader header = (PFHeader) dialog.getWindow().findViewById(R.id.dialog_header);
    header.setDefaultTitle("选择课程分类","");
    header.getmLeftBtn().setVisibility(View.GONE);
    GridView labels = (GridView) dialog.getWindow().findViewById(R.id.list_instruments);
    InstrumentsAdapter adapter = new InstrumentsAdapter(instrumentTags, getActivity(), first);
    labels.setAdapter(adapter);
    Button btnCancel = (Button) dialog.getWindow().findViewById(R.id.btn_cancel);
    Button btnConfirm = (Button) dialog.getWindow().findViewById(R.id.btn_confirm);
    ImageButton btnClose = (ImageButton) dialog.getWindow().findViewById(R.id.btn_close);

    // When first is true, cancel and confirm are shown and close is hidden, and tapping a tag only
    // marks it. Otherwise only close is shown, and tapping a tag broadcasts at once.
    if (first) {
      btnCancel.setVisibility(View.VISIBLE);
      btnConfirm.setVisibility(View.VISIBLE);
      btnClose.setVisibility(View.GONE);
    }
    else {
      btnCancel.setVisibility(View.GONE);
      btnConfirm.setVisibility(View.GONE);
      btnClose.setVisibility(View.VISIBLE);
    }

    btnClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissDialog();
      }
    });

    btnCancel.setEnabled(true);
    btnCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissDialog();
      }
    });
    btnConfirm.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Broadcasts whatever selectedId currently holds, which stays 0 if no tag was tapped.
        Intent intent = new Intent("ALBUM_SELECTED");
        intent.putExtra("id", selectedId);
        getActivity().sendBroadcast(intent);
        dismissDialog();
      }
    });
    Button selectAll = (Button) dialog.getWindow().findViewById(R.id.btn_select_all);
    selectAll.setPadding(0, (int)getResources().getDimension(R.dimen.dp_4), 0, 0);
    selectAll.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Resets the selection to 0 before broadcasting, so the receiver gets the same id as when
        // nothing is chosen.
        selectedId = 0;
        Intent intent = new Intent("ALBUM_SELECTED");
        intent.putExtra("id", selectedId);
        getActivity().sendBroadcast(intent);
        dismissDialog();
      }
    });
    dialog.show();
  }

  /**
   * Does nothing when no dialog has been built or it is already hidden.
   */
  private void dismissDialog() {
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }
  }

  /**
   * View holder cached in each grid row's tag, so recycled rows skip findViewById.
   */
  class BtnHolder {
    Button button;
  }

  /**
   * Every button inflated by InstrumentsAdapter, used to clear the highlight on all of them when
   * one is tapped.
   */
  private ArrayList<Button> buttons;
  private ArrayList<TagBean> instrumentTags;
  /**
   * Id of the chosen tag, shared by the grid buttons and the dialog's confirm and select-all
   * handlers.
   */
  private int selectedId = 0;

  class InstrumentsAdapter extends BaseAdapter {
    private ArrayList<TagBean> list;
    private boolean isFirst;
    private Context mContext;

    public InstrumentsAdapter(ArrayList<TagBean> list, Context context, boolean first) {
      this.list = list;
      isFirst = first;
      mContext = context;
    }

    @Override public int getCount() {
      return list.size();
    }

    @Override public Object getItem(int position) {
      return null;
    }

    @Override public long getItemId(int position) {
      return 0;
    }

    /**
     * A button is added to the buttons list only when a new row is inflated, so each inflated
     * button appears there once; recycled rows reuse their holder.
     */
    @Override public View getView(int i, View convertView, ViewGroup parent) {
      BtnHolder holder;
      if (convertView == null) {
        holder = new BtnHolder();
        convertView =
            LayoutInflater.from(mContext).inflate(R.layout.layout_instrument_select_btn, null);
        holder.button = (Button) convertView.findViewById(R.id.btn);
        buttons.add(holder.button);
        convertView.setTag(holder);
      } else {
        holder = (BtnHolder) convertView.getTag();
      }
      final TagBean tag = list.get(i);
      final int index = Integer.valueOf(tag.id);
      holder.button.setText(tag.name);
      holder.button.setBackgroundResource(R.drawable.selector_instrument_button);
      holder.button.setPadding(0, (int)getResources().getDimension(R.dimen.dp_4), 0, 0);
      holder.button.setGravity(Gravity.CENTER);
      // The selection is recomputed on every bind, so a recycled button does not keep another
      // row's highlight. For example, with selectedId 5, only the row whose tag id parses to 5 is
      // shown as selected.
      holder.button.setSelected(selectedId == index);
      holder.button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Records the tapped id, clears every known button, then highlights only the tapped one.
          selectedId = index;
          for (int i = 0; i < buttons.size(); ++i) {
            buttons.get(i).setSelected(false);
          }
          ((Button)v).setSelected(true);
          // When first is false, a tap is final: it broadcasts the id and closes the dialog.
          if (!isFirst) {
            Intent intent = new Intent("ALBUM_SELECTED");
            intent.putExtra("id", selectedId);
            getActivity().sendBroadcast(intent);
            dismissDialog();
          }
        }
      });
      return convertView;
    }
  }
}
