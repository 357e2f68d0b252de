/*
 * Hosts a topic's music list. onCreate reads topicId, type, attach and userId from the launching
 * Intent, then initViews builds a ViewPager whose MusicAdapter creates a MusicHotFragment from
 * those values, and a segment group in the header moves the pager. showDialog assembles DialogPlus
 * popups in one of four header and footer layouts. InstrumentsAdapter renders instrument buttons
 * whose clicks update the shared selectedInstrumentId, broadcast it as ALBUM_SELECTED and close
 * the dialog through dismissDialog, the same path the package's separate listener classes take.
 */
package com.jalritec.ychmusic.activity2.topic;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.RadioGroup;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.common.PFHeader;
import com.jalritec.common.SimpleAdapter;
import com.jalritec.model.MusicBean;
import com.jalritec.model.TagBean;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.creation.detail.CreationRouterActivity;
import com.jalritec.ychmusic.activity3.music.MusicHotFragment;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.GridHolder;
import com.orhanobut.dialogplus.Holder;
import com.orhanobut.dialogplus.ListHolder;
import com.orhanobut.dialogplus.OnCancelListener;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

public class PFNewTalksActivity extends BaseActivity implements PFHeader.PFHeaderListener {
	private MusicAdapter musicAdapter;
	private View topCover;
    private PFHeader header;
    private Dialog dialog;
	private ViewPager pager;
	private ArrayList<Button> instrumentButtons;
    /**
     * Package-private so the listener classes in this package can read and reset it; 0 is both the
     * start value and the value the reset listener restores.
     */
    int selectedInstrumentId = 0;
	/**
	 * These four are filled from Intent extras in onCreate; their defaults match the getIntExtra
	 * fallbacks there, so a missing extra leaves them unchanged.
	 */
	private int topicId = 0;
	private int type = 2;
	private String attach = null;
	private int userId = 0;
	/**
	 * Read by the dialog's detail button and by the published header icon; both steps are skipped
	 * while it is null.
	 */
	private MusicBean musicBean;
	
	/**
	 * No attach or userId extra is set here, so onCreate reads attach as null and userId as 0.
	 */
	public static Intent createIntent(Context context,int tId,int type){
		Intent i = new Intent(context,PFNewTalksActivity.class);
		i.putExtra("topicId", tId);
		i.putExtra("type", type);
		return i;
	}
	
	/**
	 * Same as createIntent plus the attach string, which reaches MusicHotFragment through
	 * MusicAdapter.
	 */
	public static Intent createIntentWithAttach(Context context,int tId,int type,String attach){
		Intent i = new Intent(context,PFNewTalksActivity.class);
		i.putExtra("topicId", tId);
		i.putExtra("type", type);
		i.putExtra("attach",attach);
		return i;
	}
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras must be read before initViews, because MusicAdapter is built there and takes type
        // at construction, while topicId, attach and userId are read each time a page fragment is
        // created.
        Intent it = getIntent();
        topicId = it.getIntExtra("topicId",0);
        type = it.getIntExtra("type",2);
        attach = it.getStringExtra("attach");
		userId = it.getIntExtra("userId",0);
        setContentView(R.layout.activity_new_talks);
        initViews();
		initEvents();
    }

    @Override
    protected void initViews() {
		topCover = findViewById(R.id.top_cover);
		header = (PFHeader)findViewById(R.id.chatlist_header);
		header.getmLeftBtn().setVisibility(View.VISIBLE);
		// The right button is removed, which is why onRightClicked can stay empty.
		header.getmRightBtn().setVisibility(View.GONE);
		header.setVisibility(View.GONE);
		header.setDefaultTitle("","");
		header.setListener(this);
		header.findViewById(R.id.header_stv_title).setVisibility(View.GONE);
		
		
		// type is passed once here, so later changes to the field do not reach the adapter.
		musicAdapter = new MusicAdapter(getSupportFragmentManager(),type);
		pager =(ViewPager) findViewById(R.id.pager_talks);
		pager.setAdapter(musicAdapter);
		TabPageIndicator tabpage = (TabPageIndicator) findViewById(R.id.indicator);
		tabpage.setViewPager(pager);
		tabpage.setVisibility(View.GONE);
		header.segmentGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Maps the checked button to a page: button_one gives 0, button_two gives 1, any
				// other id gives 2; MusicAdapter reports a single page, so only 0 is a real page.
				int indexPage = checkedId == R.id.button_one? 0 :(checkedId == R.id.button_two? 1 : 2);
				pager.setCurrentItem(indexPage);
			}
		});
		new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Collects every button InstrumentsAdapter inflates so that a click can deselect all of
		// them at once.
		instrumentButtons = new ArrayList<Button>();
    }  

    @Override
    protected void initEvents() {
    	
    }
    
    @Override
	public void onPause() {
		super.onPause();
	}
    @Override
	public void onResume() {
		super.onResume();
		
	}
    @Override
	public void onLeftClicked() {
		// The header's left button closes the activity.
		finish();
	}
	@Override
	public void onRightClicked() {
	}

	@Override
	public void showDialog(int[] resIdArray, String[] textArray, int gridSize,int direction,boolean hasHead, boolean hasFooter,OnItemClickListener itemClickListener) {
		// gridSize only decides list versus grid: 0 gives a ListHolder, any other value a
		// GridHolder with one column per icon, e.g. gridSize 2 with 4 icons still yields 4
		// columns; a null resIdArray then throws NullPointerException.
		Holder holder = null; 
		boolean isGrid = false;
		switch (gridSize) {
		case 0:
			holder = new ListHolder();isGrid = false;
			break;
		default:
			holder = new GridHolder(resIdArray.length);isGrid = true;
			break;
		}
		OnDismissListener dismissListener = new OnDismissListener() {
            @Override
            public void onDismiss(DialogPlus dialog) {
            }
        };
        OnCancelListener cancelListener = new OnCancelListener() {
            @Override
            public void onCancel(DialogPlus dialog) {
            }
        };
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(DialogPlus dialog, View view) {
				// Only the show_music_detail view reacts, and only once musicBean is set; its id
				// is forwarded as musicId to CreationRouterActivity.
				if(view.getId() == R.id.show_music_detail){
					if(musicBean != null){
						Intent mIntent = new Intent(context,CreationRouterActivity.class);
						mIntent.putExtra("musicId",  musicBean.id);
						startActivity(mIntent);
					}
				}
            }
        };
		
		// isGrid is passed so the adapter's items match the holder chosen above.
		SimpleAdapter adapter = new SimpleAdapter(this,isGrid, resIdArray, textArray);
		// hasHead and hasFooter pick the layout: both give header plus footer, head only the
		// published-music header, footer only no header, neither just the content; only the last
		// receives no click listener.
		if(hasHead && hasFooter){
			 showCompleteDialog(R.layout.header,R.layout.footer, holder,
					direction,
					adapter,
					clickListener,
					itemClickListener,
					dismissListener,
					cancelListener);
		}
		else if(hasHead && !hasFooter){
			// This path reads musicBean.img when musicBean is set; without it the icon stays empty.
			showPublishedDialog(R.layout.header_music_published, holder,
					direction,
					adapter,
					clickListener,
					itemClickListener,
					dismissListener,
					cancelListener);
		}
		else if(!hasHead && hasFooter){
			 showNoHeaderDialog(R.layout.footer, holder,
					direction,
					adapter,
					clickListener, 
					itemClickListener,
					dismissListener, 
					cancelListener);
		}
		else{
			 showOnlyContentDialog(holder, direction, adapter,
					itemClickListener, dismissListener, cancelListener);
		}
	}

    
	 /**
	  * Lists TagBeans as buttons that share one selection through selectedInstrumentId and
	  * instrumentButtons.
	  */
	 class InstrumentsAdapter extends BaseAdapter{
	    	private ArrayList<TagBean> list;
	        private Context mContext; 
	        /**
	         * When true a click only moves the selection; when false it also broadcasts the choice
	         * and closes the dialog.
	         */
	        private boolean isFirst = false;
	        public InstrumentsAdapter(ArrayList<TagBean> list,Context mContext,boolean isFirst){
	        	this.list = list;
	        	this.isFirst = isFirst;
	        	this.mContext = mContext;
	        }
			@Override
			public int getCount() {
				return list.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				 final BtnHolder holder;
		            // Buttons join instrumentButtons only when a row is first inflated, so
		            // recycled rows are not added twice.
		            if (view == null) {
		                holder = new BtnHolder();
		                view = LayoutInflater.from(mContext).inflate(R.layout.layout_instrument_select_btn, null);
		                holder.button = (Button) view.findViewById(R.id.btn);
		                instrumentButtons.add(holder.button);
		                view.setTag(holder);
		            } else {
		                holder = (BtnHolder) view.getTag();
		            }
		            final TagBean bean = list.get(position);
		            // The tag id becomes the selection key; a rebound row shows as selected when
		            // it equals selectedInstrumentId, e.g. id 5 with selectedInstrumentId 5.
		            final int index = Integer.valueOf(bean.id);
		            holder.button.setText(bean.name);
		            holder.button.setBackgroundResource(R.drawable.selector_instrument_button);
		            holder.button.setPadding(0, (int)getResources().getDimension(R.dimen.dp_4),0,0);
		            holder.button.setGravity(Gravity.CENTER);
		            holder.button.setSelected(selectedInstrumentId == index);
		            
		            // The listener is set on every bind so a recycled button carries the index of
		            // the row it now shows.
		            holder.button.setOnClickListener(new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
		                	selectedInstrumentId = index;
		                	// Clears every tracked button before marking the clicked one, so only
		                	// it stays selected among them.
		                	for (int i = 0; i < instrumentButtons.size(); i++) {
		                		instrumentButtons.get(i).setSelected(false);
							}
		                	((Button)v).setSelected(true);
		                	if (!isFirst) {
		                		// The ALBUM_SELECTED action with extra id carries the choice to
		                		// any registered receiver.
		                		Intent i = new Intent("ALBUM_SELECTED");
		                		i.putExtra("id", selectedInstrumentId);
		                		sendBroadcast(i);
		                		dismissDialog();
							}
		                }
		            });
		            return view;
			}

	    }
	    
	    /**
	     * Cached in the row's tag so recycled rows skip findViewById.
	     */
	    class BtnHolder {
	        Button button;
	    }
	    
	    /**
	     * Closes the dialog field only when it exists and is showing, so calling it with nothing
	     * open does nothing; package-private so the listener classes can call it.
	     */
	    final void dismissDialog(){
	    	if(dialog != null && dialog.isShowing())
	            dialog.dismiss();
	    }
	    
    /**
     * Builds a cancelable DialogPlus with the given header layout, shows it, then fills the
     * header's music icon from musicBean.
     */
    protected void showPublishedDialog(int header,Holder holder,
			final int direction,
			BaseAdapter adapter,
			OnClickListener clickListener,
			OnItemClickListener itemClickListener,
			OnDismissListener dismissListener, OnCancelListener cancelListener) {
		
		DialogPlus p = DialogPlus.newDialog(this)
				.setContentHolder(holder)
				.setHeader(header)
				.setCancelable(true)
				.setGravity(direction)
				.setAdapter(adapter)
				.setOnClickListener(clickListener)
				.setOnItemClickListener(itemClickListener)
				.setOnDismissListener(dismissListener)
				.setOnCancelListener(cancelListener)
				.create();
		p.show();
		// The icon is found in this dialog's header view, so the header layout passed in must hold
		// music_published_icon.
		InstrumentedDraweeView imageView = (InstrumentedDraweeView)p.getHeaderView().findViewById(R.id.music_published_icon);
		// String concatenation turns img into text for the loader.
		if (musicBean != null)
			PFFrescoUtils.loadVectorFromAttachment("" + musicBean.img, imageView,this);
	}
	/**
	 * Supplies the pager's fragments; titles come from R.array.musictitle, indexed by page
	 * position.
	 */
	class MusicAdapter extends FragmentPagerAdapter
	{
		String[] titles = getResources().getStringArray(R.array.musictitle);
		private int mType = 0;
		public MusicAdapter(FragmentManager fm,int type) {
			super(fm);
			mType = type;
		}

		@Override
		public Fragment getItem(int arg0)
		{
			// arg0 is ignored: every page is a MusicHotFragment built from mType and the
			// activity's current topicId, attach and userId.
			return MusicHotFragment.newInstance(mType,topicId,attach,userId);
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public int getCount()
		{
			// A single page, so titles[0] is the only title read.
			return 1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			return super.instantiateItem(container, position);
		}

		// Pages are kept alive; nothing is torn down here.
		@Override
		public void destroyItem(ViewGroup container,int i,Object object)
		{
		}

		@Override
		public void startUpdate(ViewGroup container) {
			super.startUpdate(container);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
		}
		
	}
	
}
