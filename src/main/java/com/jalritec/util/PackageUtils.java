/*
 * Helpers around the package manager and activity manager. They check whether a package is
 * installed or an activity sits in a running task, open a URI in an app, find and start a
 * package's launcher activity, get another package's context and hash a package's signing
 * certificate. launchApp() builds on getLaunchIntent(); the other methods stand alone.
 */
package com.jalritec.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.text.TextUtils;

import com.sina.weibo.sdk.utils.MD5;

import java.util.List;

public class PackageUtils {
	public static Intent pendingIntent = null;
	
	public static boolean isPackageInstalled(Context context, String packageName)
	{
		PackageInfo packageInfo = null;
		// An empty name skips the query and a missing package is caught; both cases return false.
		if(!TextUtils.isEmpty(packageName))
		{
			try {
				packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return packageInfo != null;
	}
	
	public static boolean isActivityRunning(Context context, Class c)
	{
		Intent intent = new Intent(context, c);
		// If the class resolves to no activity, the task scan is skipped and false is returned.
		ComponentName comp = intent.resolveActivity(context.getPackageManager());
		
		if (comp != null) {
		    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		    // Only the first 10 running tasks are checked; a match on either the base or the top
		    // activity counts.
		    List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(10);

		    for (ActivityManager.RunningTaskInfo task : tasks) {
		        if (task.baseActivity.equals(comp) || task.topActivity.equals(comp)) {
		        	return true;
		        }
		    }
		}
		
		return false;
	}
	
	public static void openUri(Context context, Uri uri)
	{
		Intent mIntent = new Intent();     
		String protocol = uri.getScheme();
		String packageName = protocol + "." + uri.getHost();
		mIntent.setClassName(protocol, packageName);     
		mIntent.setData(uri);     
		mIntent.setAction("android.intent.action.VIEW");         
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
		if (mIntent.resolveActivity(context.getPackageManager()) != null)
		{
			context.startActivity(mIntent);         
		}
	}
	
	public static Intent getLaunchIntent(Context context, String packageName)
	{
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// Scans all launcher activities and keeps the first whose package matches; NEW_TASK is
		// needed because the context may not be an activity.
		List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
		String launchActivityName = null;
		for (int i = 0; i < list.size(); i++) {
			ResolveInfo resolveInfo = list.get(i);
			if (resolveInfo.activityInfo.packageName.equals(packageName))
			{
				launchActivityName = resolveInfo.activityInfo.name;
				break;
			}
		}
		// Returns null when the package has no launcher activity.
		if (TextUtils.isEmpty(launchActivityName))
		{
			intent = null;
		} else
		{
			intent.setComponent(new ComponentName(packageName,
					launchActivityName));
		}
		return intent;
	}
	
	public static Context getPackageContext(Context context, String packageName){
		// For the caller's own package the given context is returned unchanged; for another
		// package a context with its code loaded is created, or null is returned if the package is
		// not found.
		if(!context.getPackageName().equals(packageName)){
			try {
				context = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				context = null;
			}
		}
		return context;
	}
	
	public static boolean launchApp(Context context, String packageName)
	{
		boolean result = false;
		Intent intent = getLaunchIntent(context, packageName);
		if (null != intent) {
			context.startActivity(intent);
			result = true;
		}
		
		return result;
	}
	

    public static String getSignatureMd5(Context context, String packageName) {
        PackageInfo packageInfo = null;
        Signature[] signatures = new Signature[0];
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            signatures = packageInfo.signatures;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        // Only the first signature is hashed and returned as an MD5 hex string; null means the
        // package was not found.
        return MD5.hexdigest(signatures[0].toByteArray());
    }

}
