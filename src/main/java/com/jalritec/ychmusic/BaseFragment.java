/*
 * Base for fragments that hold a presenter of type T. Once the host activity exists, it caches the
 * application, the activity, the application context, a loading dialog and the screen metrics,
 * then calls the subclass hooks initViews, initEvents and init in that order. AsyncTasks and
 * network requests registered through the put methods are kept in two lists and cancelled together
 * in onDestroy, along with the presenter's pending work. The rest implements the
 * FragmentDialogView dialogs and toasts, adds a phone-binding check, and builds DialogPlus menus
 * from an icon array and a label array, shown as a list or grid with optional header and footer
 * layouts.
 */
package com.jalritec.ychmusic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.SimpleAdapter;
import com.jalritec.menu.DialogCreator;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.ychmusic.activity.PFBindPhoneActivity;
import com.jalritec.ychmusic.dialog.ConfirmDialog;
import com.jalritec.ychmusic.dialog.CustomDialogInterface;
import com.jalritec.ychmusic.presenter.BasePresenter;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.DialogPlusBuilder;
import com.orhanobut.dialogplus.GridHolder;
import com.orhanobut.dialogplus.Holder;
import com.orhanobut.dialogplus.ListHolder;
import com.orhanobut.dialogplus.OnBackPressListener;
import com.orhanobut.dialogplus.OnCancelListener;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.kobjects.htmlview.HtmlView;

/**
 * The base never creates presenter, so each subclass must assign it; onDestroy skips it when it is
 * still null.
 */
public abstract class BaseFragment<T extends BasePresenter> extends Fragment implements FragmentDialogView {
	private static final String TAG = "PFDiscoveryFragment";

	/**
	 * Set in onActivityCreated to the application context, and used for both toast overloads and
	 * for resolving activity classes in startActivity(Class).
	 */
	protected Context mContext;
	protected MusicApplication mApplication;
	protected Activity mActivity;
	/**
	 * Created in onActivityCreated with the activity as owner and null before then, so the loading
	 * methods must not be called any earlier.
	 */
	protected ProgressDialog mLoadingDialog;
	/**
	 * Holds tasks that putAsyncTask has already started; clearAsyncTask cancels them and empties
	 * the list.
	 */
	protected List<AsyncTask> mAsyncTasks = new ArrayList<AsyncTask>();
	
	/**
	 * Pixel size of the default display, read once in onActivityCreated; nothing in this class
	 * refreshes it later.
	 */
	protected int mScreenHeight, mScreenWidth; 
	protected float mDensity;
	
    /**
     * Requests registered through putNetworkTask; each one's listener is detached before cancel so
     * no result is delivered after destroy.
     */
    private List<RoboSpiceInstance> mNetworkRequests = new ArrayList<RoboSpiceInstance>();
    
    protected T presenter;
    
   
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mApplication = MusicApplication.getInstance();
		mActivity = getActivity();
		mContext = getActivity().getApplicationContext();
		mLoadingDialog = new ProgressDialog(mActivity);
		// Not final: showLoadingDialog switches this to true before each show.
		mLoadingDialog.setCancelable(false);
		
		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
		mDensity = dm.density;
		
		 
		initViews();
		initEvents();
		init();
	}
	
    @Override
    public void onDestroy() {
    	// Background tasks go first, then network requests, then the presenter's work, all before
    	// the fragment itself is torn down by super.
    	clearAsyncTask();
        clearNetworkTask();
        if (presenter != null) {
			presenter.cancelAll();
		}
        super.onDestroy();
    }

	/**
	 * 初始化视图
	 */
	protected abstract void initViews();

	/**
	 * 初始化事件
	 */
	protected abstract void initEvents();
	/**
	 * 初始化数据
	 */
	protected abstract void init();
	/**
	 * Looks up ids inside the fragment's root view; getView is null before onCreateView and after
	 * onDestroyView, so calling at those times throws NullPointerException.
	 */
	public View findViewById(int id) {
		return getView().findViewById(id);
	}
	
	/**
	 * Starts the task with no parameters and stores the instance that execute returns, which is
	 * the same task; an AsyncTask runs only once, so the caller must pass one that has not been
	 * executed.
	 */
	public void putAsyncTask(AsyncTask task){
		mAsyncTasks.add(task.execute());
	}
	
	protected void clearAsyncTask(){
		// Null and already-cancelled entries are skipped; cancel(true) may interrupt a running
		// worker thread. The list is then emptied, so a second call does nothing.
		for (AsyncTask task : mAsyncTasks) {
			if(task != null && !task.isCancelled())
				task.cancel(true);
		}
		mAsyncTasks.clear();
	}
	
    /**
     * Only records the request; starting it is the caller's job, and cancelling happens in
     * clearNetworkTask.
     */
    protected void putNetworkTask(final RoboSpiceInstance request) {
        mNetworkRequests.add(request);
    }

    protected void clearNetworkTask() {
        for (final RoboSpiceInstance request : mNetworkRequests) {
            if (request != null) {
                request.setNullListener();
                request.cancel();
            }
        }
        mNetworkRequests.clear();
    }
	
	@Override
	public void showAlertDialog(String title, String message, OnEnsureListener onEnsureListener){
		DialogCreator helper = new DialogCreator(getActivity(),title, message);
		helper.setOnEnsureListener(onEnsureListener);
		helper.showDialog();
	}
	/**
	 * Static, so it needs only a context. The ok button receives the callback, while the cancel
	 * button gets only its label.
	 */
	public static void showDoubleButtonDialog(Context context,
			String titleString, String contentString,
			String okTextString, String cancelTextString,
			CustomDialogInterface customeDialogInterface) {
		ConfirmDialog.Builder builder = new ConfirmDialog.Builder(context);
		builder.setTitle(titleString);
		builder.setContent(contentString);
		builder.setSingleButton(okTextString, customeDialogInterface);
		builder.setCancelButton(cancelTextString);
		builder.create().show();
	}
	

	@Override
	public void showLoadingDialog(String content) {
		// Both branches set the message to content, so passing null clears any text left by an
		// earlier call.
		if (content != null) {
			mLoadingDialog.setMessage(content);
		}else {
			mLoadingDialog.setMessage(null);
		}
		// Replaces the non-cancelable setting from onActivityCreated: after this the back key can
		// dismiss the dialog, but a touch outside it cannot.
		mLoadingDialog.setCancelable(true);
		mLoadingDialog.setCanceledOnTouchOutside(false);
		mLoadingDialog.show();
	}

	@Override
	public void dismissLoadingDialog() {
		// The isShowing check makes extra calls do nothing when no dialog is up.
		if (mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
	}
	
	@Override
	public void showCustomToast(int stringid){
		Toast.makeText(mContext, stringid,Toast.LENGTH_SHORT).show();
	}
	@Override
	public void showCustomToast(String text) {
		Toast.makeText(mContext, text,Toast.LENGTH_SHORT).show();
	}

	@Override
	public void showAlertDialog(String title, String content) {
		showAlertDialog(title, content,null);
	}
	
	/**
	 * The class is resolved against the application context, but the launch goes through the
	 * fragment's own startActivity(Intent).
	 */
	protected void startActivity(Class<?> extraclass){
		Intent intent = new Intent();
		intent.setClass(mContext, extraclass);
		startActivity(intent);
	}
	
	protected boolean checkPhone(){
		return checkPhone("还没有绑定手机哦");
	}
	/**
	 * Returns true when the logged-in account has a non-empty phone number. Otherwise it shows a
	 * prompt whose bind button opens PFBindPhoneActivity, and returns false at once without
	 * waiting for the user, so callers should stop their action on false.
	 */
	protected boolean checkPhone(String msg){
		if(TextUtils.isEmpty(AccountInfoManager.sharedManager().loginUserPhoneNum())){
			DialogCreator helper = new DialogCreator(getActivity(),"提示", msg);
			helper.setOnEnsureListener(new OnEnsureListener() {
				@Override
				public void ensure(boolean isConfirm) {
					if (isConfirm) {
						startActivity(PFBindPhoneActivity.class);
					}
				}
			});
			helper.setEnsureButtonText("绑定");
			helper.showDialog();
			return false;
		}
		return true;
	}

	/**
	 * A type of 0 gives a vertical list; any other value gives a grid with data.length columns, so
	 * data must be non-null. For example, type 1 with four icons gives one row of four. The two
	 * flags pick one of four builders, always using the fixed R.layout.header and R.layout.footer
	 * layouts.
	 */
	public void showDialog(int[] data, String[] text, int type,
			int gravity, boolean isShowHeader,boolean isShowFooter,OnItemClickListener clickListener) {
		Holder holder;
		boolean isGrid = true;
		switch (type) {
		case 0:
			holder = new ListHolder();
			isGrid = false;
			break;
		default:
			holder = new GridHolder(data.length);
			break;
		}

		// Both listeners do nothing; they exist only to give the builders non-null callbacks.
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

		SimpleAdapter adapter = new SimpleAdapter(getActivity(), isGrid, data,
				text);
		if(isShowHeader && isShowFooter){
			showCompleteDialog(R.layout.header, R.layout.footer, holder, gravity,
					adapter, null, clickListener, dismissListener, cancelListener);
		}else if(isShowHeader && !isShowFooter){
			showNoFooterDialog(R.layout.header, holder, gravity,
					adapter, null, clickListener, dismissListener, cancelListener);
		}else if(!isShowHeader && isShowFooter){
			showNoHeaderDialog(R.layout.footer, holder, gravity,
					adapter, null, clickListener, dismissListener, cancelListener);
		}else{
			showOnlyContentDialog(holder, gravity,
					adapter, clickListener, dismissListener, cancelListener);			
		}
	}
	
	/**
	 * Uses the same holder choice as the overload above, but the caller supplies the layout ids.
	 * showCompleteDialog skips any id that is 0 or less, so passing 0 leaves that part out.
	 */
	public void showDialog(int[] data, String[] text, int type,
			int gravity, int headerId,int footerId,OnItemClickListener onItemClickListener) {
		Holder holder;
		boolean isGrid = true;
		switch (type) {
		case 0:
			holder = new ListHolder();
			isGrid = false;
			break;
		default:
			holder = new GridHolder(data.length);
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

		SimpleAdapter adapter = new SimpleAdapter(getActivity(), isGrid, data,
				text);
		showCompleteDialog(headerId, footerId, holder, gravity,
				adapter, null, onItemClickListener, dismissListener, cancelListener);
	}


	protected void showNoFooterDialog(int headerId,Holder holder,
			int gravity, BaseAdapter adapter,
			OnClickListener clickListener, OnItemClickListener onItemClickListener,
			OnDismissListener dismissListener, OnCancelListener cancelListener) {
		// The back-press listener dismisses the dialog explicitly; setCancelable(true) lets a tap
		// outside cancel it, which fires the cancel listener.
		DialogPlus dialog = DialogPlus.newDialog(getActivity())
				.setContentHolder(holder)
				.setHeader(headerId)
				.setCancelable(true)
				.setGravity(gravity)
				.setAdapter(adapter)
				.setOnClickListener(clickListener)
				.setOnItemClickListener(onItemClickListener)
				.setOnDismissListener(dismissListener)
				.setOnCancelListener(cancelListener)
				.setOnBackPressListener(new OnBackPressListener() {
					@Override
					public void onBackPressed(DialogPlus dialogPlus) {

						dialogPlus.dismiss();
					}
				})
				.create();
		dialog.show();
	}
	
	protected void showNoHeaderDialog(int footerId,Holder holder,
			int gravity, BaseAdapter adapter,
			OnClickListener clickListener, OnItemClickListener onItemClickListener,
			OnDismissListener dismissListener, OnCancelListener cancelListener) {
		DialogPlus dialog = DialogPlus.newDialog(getActivity())
				.setContentHolder(holder)
				.setFooter(footerId)
				.setCancelable(true)
				.setGravity(gravity)
				.setAdapter(adapter)
				.setOnClickListener(clickListener)
				.setOnItemClickListener(onItemClickListener)
				.setOnDismissListener(dismissListener)
				.setOnCancelListener(cancelListener)
				.setOnBackPressListener(new OnBackPressListener() {
					@Override
					public void onBackPressed(DialogPlus dialogPlus) {

						dialogPlus.dismiss();
					}
				})
				.create();
		dialog.show();
	}
	
	protected void showOnlyContentDialog(Holder holder,
			int gravity, BaseAdapter adapter
			, OnItemClickListener onItemClickListener,
			OnDismissListener dismissListener, OnCancelListener cancelListener) {
		// No OnClickListener is set here, so only item clicks in the adapter are reported.
		DialogPlus dialog = DialogPlus.newDialog(getActivity())
				.setContentHolder(holder)
				.setCancelable(true)
				.setGravity(gravity)
				.setAdapter(adapter)
				.setOnItemClickListener(onItemClickListener)
				.setOnDismissListener(dismissListener)
				.setOnCancelListener(cancelListener)
				.setOnBackPressListener(new OnBackPressListener() {
					@Override
					public void onBackPressed(DialogPlus dialogPlus) {

						dialogPlus.dismiss();
					}
				})
				.create();
		dialog.show();
	}
	
	protected void showCompleteDialog(int headerId, int footerId,Holder holder,
			int gravity, BaseAdapter adapter,
			OnClickListener clickListener, OnItemClickListener onItemClickListener,
			OnDismissListener dismissListener, OnCancelListener cancelListener) {
		// All common options are set first. A header or footer is attached only when its id is
		// positive, and real resource ids are positive, so 0 means absent: headerId =
		// R.layout.header with footerId = 0 gives a header only.
		DialogPlusBuilder builder = DialogPlus.newDialog(getActivity())
				.setContentHolder(holder)
				.setCancelable(true)
				.setGravity(gravity)
				.setAdapter(adapter)
				.setOnClickListener(clickListener)
				.setOnItemClickListener(onItemClickListener)
				.setOnDismissListener(dismissListener)
				.setOnCancelListener(cancelListener)
				.setOnBackPressListener(new OnBackPressListener() {
					@Override
					public void onBackPressed(DialogPlus dialogPlus) {

						dialogPlus.dismiss();
					}
				});
		if(headerId > 0)
			builder.setHeader(headerId);
		if(footerId >0)
			builder.setFooter(footerId);
		DialogPlus dialog = builder.create();
		dialog.show();
	}
	
	
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs, then defers to Fragment's own handling.
        Log.i(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void showDialogWithTitle(int[] data, String[] text, int type,
			int gravity, boolean isShowHeader, boolean isShowFooter,
			OnItemClickListener clickListener, String title) {
		Holder holder;
		boolean isGrid = true;
		switch (type) {
		case 0:
			holder = new ListHolder();
			isGrid = false;
			break;
		default:
			holder = new GridHolder(data.length);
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

		SimpleAdapter adapter = new SimpleAdapter(getActivity(), isGrid, data,
				text);
		if(isShowHeader && isShowFooter){
			showCompleteDialog(R.layout.header, R.layout.footer, holder, gravity,
					adapter, null, clickListener, dismissListener, cancelListener);
		}else if(isShowHeader && !isShowFooter){
			showNoFooterDialogWithTitle(R.layout.header, holder, gravity,
					adapter, null, clickListener, dismissListener, cancelListener, title);
		}else if(!isShowHeader && isShowFooter){
			showNoHeaderDialog(R.layout.footer, holder, gravity,
					adapter, null, clickListener, dismissListener, cancelListener);
		}else{
			showOnlyContentDialog(holder, gravity,
					adapter, clickListener, dismissListener, cancelListener);			
		}
		
	}
	
	/**
	 * Unlike the other builders, no back-press listener is set. The header layout must contain a
	 * TextView plus_dialog_title and an HtmlView tip_title, which are cast without a check. The
	 * title is applied after create, once the header view exists, and before show. A null or empty
	 * title keeps the layout's own header.
	 */
	private void showNoFooterDialogWithTitle(int headerId, Holder holder,
			int gravity, BaseAdapter adapter, OnClickListener clickListener,
			OnItemClickListener itemClickListener,
			OnDismissListener dismissListener, OnCancelListener cancelListener,
			String title) {

		DialogPlus dialog = DialogPlus.newDialog(getActivity())
				.setContentHolder(holder)
				.setHeader(headerId)
				.setCancelable(true)
				.setGravity(gravity)
				.setAdapter(adapter)
				.setOnClickListener(clickListener)
				.setOnItemClickListener(itemClickListener)
				.setOnDismissListener(dismissListener)
				.setOnCancelListener(cancelListener)
				.create();
		if (!TextUtils.isEmpty(title)) {
			// the plain header title is replaced by an HTML rendering of the given title
			TextView titleView = (TextView) dialog.getHeaderView().findViewById(R.id.plus_dialog_title);
			titleView.setVisibility(View.GONE);
			HtmlView htmlView = (HtmlView) dialog.getHeaderView().findViewById(R.id.tip_title);
			// Entities are unescaped first, so "&lt;b&gt;" arrives as "<b>" and renders as markup.
			String content = "<div>" + StringEscapeUtils.unescapeHtml4(title) + "</div>";
			htmlView.loadHtml(content);
			htmlView.setVisibility(View.VISIBLE);
			
		}
		dialog.show();
		
	}
}
