/*
 * Gives each screen shared plumbing. onCreate builds the loading dialog and reads the screen
 * width. onDestroy tears down, in order: the receivers from registerReceiver(String[]), the tasks
 * from putAsyncTask, the requests from putNetworkTask, and then the presenter's pending work. The
 * dialog helpers come in three kinds: DialogCreator alerts, ConfirmDialog one- or two-button
 * dialogs, and DialogPlus sheets. The sheet entry points pick a ListHolder or GridHolder from type
 * and build a SimpleAdapter over data and text. They then route by the header and footer choice to
 * one of four builders, which differ only in the header, footer and listeners they set.
 */
package com.jalritec.ychmusic;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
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
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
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
import com.yuntongxun.ecsdk.ECDevice;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.kobjects.htmlview.HtmlView;

/**
 * Base for the app's screens driven by a presenter of type T. It owns the loading dialog, tracked
 * async and network work, and the confirm dialogs, and cancels that work in onDestroy. Subclasses
 * set their content view and call initViews and initEvents themselves.
 */
public abstract class BaseActivity<T extends BasePresenter> extends AppCompatActivity implements FragmentDialogView {

	/**
	 * Set to this activity in onCreate, so it is null before that.
	 */
	protected Context context;
	/**
	 * Built in onCreate as not cancelable. Each showLoadingDialog call makes it cancelable, and
	 * that setting then stays for later shows.
	 */
	protected ProgressDialog mLoadingDialog;
	/**
	 * Holds only tasks passed to putAsyncTask; clearAsyncTask cancels and empties it.
	 */
	protected List<AsyncTask> mAsyncTasks = new ArrayList<AsyncTask>();

	/** Screen width in pixels. */
	protected int mScreenWidth;

	/**
	 * Filled by putNetworkTask; clearNetworkTask detaches the listener from each request, cancels
	 * it and empties the list.
	 */
	private List<RoboSpiceInstance> mNetworkRequests = new ArrayList<RoboSpiceInstance>();
	/**
	 * Holds only receivers made by registerReceiver(String[]). Receivers passed to
	 * registerAppReceiver are not tracked here, so onDestroy does not unregister them.
	 */
	private List<BroadcastReceiver> mActionReceivers = new ArrayList<BroadcastReceiver>();

	/**
	 * Assigned by subclasses; onDestroy calls cancelAll on it only when it is non-null.
	 */
	protected T presenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		mLoadingDialog = new ProgressDialog(this);
		mLoadingDialog.setCancelable(false);

		// Read once at creation, so mScreenWidth keeps the width of the orientation the screen was
		// created in.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenWidth = dm.widthPixels;
	}

	@Override
	protected void onDestroy() {
		// Each tracked receiver was registered exactly once, by registerReceiver(String[]). The
		// list is then cleared so a later pass finds nothing to unregister.
		for (BroadcastReceiver receiver : mActionReceivers) {
			unregisterReceiver(receiver);
		}
		mActionReceivers.clear();
		// All cleanup runs before super.onDestroy, while this activity is still the context the
		// receivers were registered with.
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
	 * Keeps a task that was already started, so onDestroy can cancel it.
	 */
	protected void putAsyncTask(AsyncTask task) {
		// Duplicates and nulls are accepted; clearAsyncTask skips nulls and tasks that are already
		// cancelled.
		mAsyncTasks.add(task);
	}

	protected void clearAsyncTask() {
		for (AsyncTask task : mAsyncTasks) {
			// cancel(true) also interrupts a running background thread. Calling it on a finished
			// task returns false and has no effect.
			if (task != null && !task.isCancelled())
				task.cancel(true);
		}
		mAsyncTasks.clear();
	}

	public void putNetworkTask(final RoboSpiceInstance request) {
		// No duplicate check is made. A null request is stored and later skipped by
		// clearNetworkTask.
		mNetworkRequests.add(request);
	}

	protected void clearNetworkTask() {
		for (final RoboSpiceInstance request : mNetworkRequests) {
			if (request != null) {
				// The listener is detached before cancel is called on each request.
				request.setNullListener();
				request.cancel();
			}
		}
		mNetworkRequests.clear();
	}

	@Override
	public void showAlertDialog(String title, String message, OnEnsureListener onEnsureListener) {
		DialogCreator helper = new DialogCreator(this, title, message);
		helper.setOnEnsureListener(onEnsureListener);
		helper.showDialog();
	}

	@Override
	public void showAlertDialog(String title, String content) {
		// Passes no ensure listener.
		showAlertDialog(title, content, null);
	}

	/**
	 * A dialog with a confirm button (calling customeDialogInterface) and a cancel button.
	 */
	public static void showDoubleButtonDialog(Context context,
			String titleString, String contentString,
			String okTextString, String cancelTextString,
			CustomDialogInterface customeDialogInterface) {
		ConfirmDialog.Builder builder = new ConfirmDialog.Builder(context);
		builder.setTitle(titleString);
		builder.setContent(contentString);
		// The confirm button is set through setSingleButton, and setCancelButton adds the second
		// button.
		builder.setSingleButton(okTextString, customeDialogInterface);
		builder.setCancelButton(cancelTextString);
		builder.create().show();
	}

	/**
	 * A dialog with one button; an empty button text gives "确定".
	 */
	public static void showSingleButtonDialog(Context context,
			String titleString, String contentString, String okTextString,
			CustomDialogInterface customeDialogInterface) {
		ConfirmDialog.Builder builder = new ConfirmDialog.Builder(context);
		builder.setTitle(titleString);
		builder.setContent(contentString);
		// TextUtils.isEmpty is true for null as well as "", so both fall back to the default text.
		builder.setSingleButton(TextUtils.isEmpty(okTextString) ? "确定" : okTextString, customeDialogInterface);
		builder.create().show();
	}

	public static void showSingleButtonDialog(Context context,
			String titleString, String contentString,
			CustomDialogInterface customeDialogInterface) {
		// A null button text takes the "确定" default in the overload above.
		showSingleButtonDialog(context, titleString, contentString, null, customeDialogInterface);
	}

	public void showSingleButtonDialog(String titleString, String contentString,
			CustomDialogInterface customeDialogInterface) {
		// Uses this activity as the dialog context.
		showSingleButtonDialog(this, titleString, contentString, null, customeDialogInterface);
	}

	@Override
	public void showLoadingDialog(String content) {
		// The message and the cancel flags are set on each call, so the last call decides what the
		// shared dialog shows.
		mLoadingDialog.setMessage(content);
		mLoadingDialog.setCancelable(true);
		mLoadingDialog.setCanceledOnTouchOutside(false);
		// Showing a dialog on an activity that is finishing fails, so the message is updated but
		// nothing is shown.
		if (!isFinishing()) {
			mLoadingDialog.show();
		}
	}

	/**
	 * True while the loading dialog is shown.
	 */
	public boolean isDialogShowing() {
		// The null check covers calls made before onCreate has built the dialog.
		return mLoadingDialog != null && mLoadingDialog.isShowing();
	}

	@Override
	public void dismissLoadingDialog() {
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
	}

	@Override
	public void showCustomToast(int stringid) {
		// The application context keeps the toast from holding a reference to this activity.
		Toast.makeText(getApplicationContext(), stringid, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void showCustomToast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
	}

	protected void startActivity(Class<?> extraclass) {
		Intent intent = new Intent();
		intent.setClass(this, extraclass);
		startActivity(intent);
	}

	/**
	 * Returns true when a user is logged in. Otherwise shows msg and opens the phone login screen
	 * on confirm, and returns false.
	 */
	protected boolean checkLogin(String msg, final Context context) {
		if (AccountInfoManager.sharedManager().isUserLogined()) {
			return true;
		}
		// Builds the dialog on the context parameter, which shadows the field of the same name.
		DialogCreator helper = new DialogCreator(context, "提示", msg);
		helper.setOnEnsureListener(new OnEnsureListener() {
			@Override
			public void ensure(boolean isConfirm) {
				if (isConfirm) {
					context.startActivity(new Intent(context, PFPhoneLoginActivity.class));
				}
			}
		});
		helper.setEnsureButtonText("登录");
		helper.showDialog();
		// The dialog works asynchronously, so this returns false at once and the caller must stop
		// its action; the login screen opens later, on confirm.
		return false;
	}

	protected boolean checkPhone() {
		return checkPhone("还没有绑定手机哦");
	}

	/**
	 * Returns true when the logged-in user has a phone number; otherwise asks to bind one.
	 */
	protected boolean checkPhone(String msg) {
		// isEmpty treats a null phone number as missing too.
		if (TextUtils.isEmpty(AccountInfoManager.sharedManager().loginUserPhoneNum())) {
			DialogCreator helper = new DialogCreator(this, "提示", msg);
			helper.setOnEnsureListener(new OnEnsureListener() {
				@Override
				public void ensure(boolean isConfirm) {
					if (isConfirm) {
						// Opens the bind screen through the startActivity(Class) helper above.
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
	 * A dialog with the given ensure button text; see showAlertDialog(String, String,
	 * OnEnsureListener).
	 */
	public void showAlertDialog(String title, String message, String ensureText, OnEnsureListener onEnsureListener) {
		DialogCreator helper = new DialogCreator(this, title, message);
		helper.setOnEnsureListener(onEnsureListener);
		helper.setEnsureButtonText(ensureText);
		helper.showDialog();
	}

	/**
	 * Registers this screen for broadcasts of the given actions until it is destroyed; each one
	 * arrives at onReceiveBroadcast.
	 */
	protected void registerReceiver(String[] actions) {
		// Null or empty input registers and tracks nothing.
		if (actions == null || actions.length == 0) {
			return;
		}
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// Each call makes a new receiver. If two calls share an action, one broadcast of it
		// reaches onReceiveBroadcast twice.
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onReceiveBroadcast(intent);
			}
		};
		// Tracked so onDestroy unregisters it.
		mActionReceivers.add(receiver);
		registerReceiver(receiver, filter);
	}

	/**
	 * A broadcast of an action registered with registerReceiver(String[]).
	 */
	protected void onReceiveBroadcast(Intent intent) {
	}

	/**
	 * Registers a receiver of this app's own broadcasts: not exported on API 33 and later, so no
	 * other app can send to it.
	 */
	protected void registerAppReceiver(BroadcastReceiver receiver, String action) {
		// Wraps the single action in its own filter.
		registerAppReceiver(receiver, new IntentFilter(action));
	}

	protected void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// The RECEIVER_NOT_EXPORTED flag exists only from API 33; older versions use the plain
		// registration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * True when the IM and call SDK is initialised, so chat and calls can be used.
	 */
	protected boolean checkeDeviceHelper() {
		return ECDevice.isInitialized();
	}

	/**
	 * type 0 gives a list. Any other value gives a grid with data.length columns, e.g. 4 icons in
	 * 4 columns on one row. data must then be non-null.
	 */
	public void showDialog(int[] data, String[] text, int type,
			int gravity, boolean isShowHeader,boolean isShowFooter,OnItemClickListener clickListener) {
		// Type 0 picks a list. Any other type picks a grid whose column count is data.length, e.g.
		// 4 icons give 4 columns on one row.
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

		// No-op listeners, passed so the builder receives non-null callbacks.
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

		// isGrid tells the adapter which holder it fills, so it matches the holder chosen above.
		SimpleAdapter adapter = new SimpleAdapter(this, isGrid, data,
				text);
		// Both flags use the complete builder with the fixed header and footer layouts. One flag
		// uses the builder that omits the other part, and neither flag gives the bare content
		// sheet. The click listener is passed as the item-click listener, and view clicks get
		// null.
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
	 * headerId or footerId of 0 or less leaves that part out; see showCompleteDialog.
	 */
	public void showDialog(int[] data, String[] text, int type,
			int gravity, int headerId,int footerId,OnItemClickListener onItemClickListener) {
		// Holder choice is the same as in the boolean overload: 0 gives a list, any other value
		// gives data.length columns.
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

		SimpleAdapter adapter = new SimpleAdapter(this, isGrid, data,
				text);
		// Every combination goes through showCompleteDialog, which drops a header or footer id
		// that is not positive.
		showCompleteDialog(headerId, footerId, holder, gravity,
				adapter, null, onItemClickListener, dismissListener, cancelListener);
	}


	protected void showNoFooterDialog(int headerId,Holder holder,
			int gravity, BaseAdapter adapter,
			OnClickListener clickListener, OnItemClickListener onItemClickListener,
			OnDismissListener dismissListener, OnCancelListener cancelListener) {
		// Back press dismisses the sheet through the listener at the end of the chain.
		DialogPlus dialog = DialogPlus.newDialog(this)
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
		// Mirror of showNoFooterDialog, with a footer in place of the header.
		DialogPlus dialog = DialogPlus.newDialog(this)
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
		// No view-click listener is set here, so only item clicks are reported.
		DialogPlus dialog = DialogPlus.newDialog(this)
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
		// The builder is kept in a variable so the header and footer can be added only when their
		// ids are given.
		DialogPlusBuilder builder = DialogPlus.newDialog(this)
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
		// Only positive resource ids are set, so callers pass 0 to drop the header or footer.
		if(headerId > 0)
			builder.setHeader(headerId);
		if(footerId >0)
			builder.setFooter(footerId);
		DialogPlus dialog = builder.create();
		dialog.show();
	}

	/**
	 * The title is used only when a header is shown without a footer; the other three cases ignore
	 * it.
	 */
	@Override
	public void showDialogWithTitle(int[] data, String[] text, int type,
			int gravity, boolean isShowHeader, boolean isShowFooter,
			OnItemClickListener clickListener, String title) {
		// Holder choice follows the same rule as showDialog: 0 gives a list, any other value gives
		// data.length columns.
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

		SimpleAdapter adapter = new SimpleAdapter(this, isGrid, data,
				text);
		// Routing matches the boolean showDialog, except the header-only case, which goes to the
		// titled builder.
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
	 * The header layout must contain a TextView plus_dialog_title and an HtmlView tip_title, or
	 * the casts fail. A null or empty title keeps the plain header.
	 */
	private void showNoFooterDialogWithTitle(int headerId, Holder holder,
			int gravity, BaseAdapter adapter, OnClickListener clickListener,
			OnItemClickListener itemClickListener,
			OnDismissListener dismissListener, OnCancelListener cancelListener,
			String title) {

		// The dialog is created before it is shown, so the header view already exists for the
		// lookups below.
		DialogPlus dialog = DialogPlus.newDialog(this)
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
			// The plain title view is hidden so only the HTML title shows.
			titleView.setVisibility(View.GONE);
			HtmlView htmlView = (HtmlView) dialog.getHeaderView().findViewById(R.id.tip_title);
			// Entities are unescaped first, so "&lt;b&gt;" arrives as "<b>" and renders as markup.
			String content = "<div>" + StringEscapeUtils.unescapeHtml4(title) + "</div>";
			// The title is wrapped in a div and shown in place of the plain title.
			htmlView.loadHtml(content);
			htmlView.setVisibility(View.VISIBLE);
			
		}
		// Shown after the header changes, so the dialog first appears with the final title.
		dialog.show();
		
	}
}
