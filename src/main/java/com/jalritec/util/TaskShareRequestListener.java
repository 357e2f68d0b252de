/*
 * Handles the RoboSpice result for a task share. Both outcomes dismiss the owner's loading dialog
 * and notify its listener, and success first reloads the user's properties.
 */
package com.jalritec.util;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;

class TaskShareRequestListener implements RoboSpiceInterface {

	final PFTaskShare owner;

	TaskShareRequestListener(PFTaskShare owner) {
		this.owner = owner;
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance instance, String requestTag,
			String result) {
		// 重新加载用户属性
		AccountInfoManager.sharedManager().reloadUserProperty();
		owner.dialogHost.dismissLoadingDialog();
		// The listener is optional, and a null listener is skipped.
		if (owner.listener != null) {
			owner.listener.OnSeccess();
		}
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance instance, String requestTag) {
		owner.dialogHost.dismissLoadingDialog();
		if (owner.listener != null) {
			owner.listener.Onfailed();
		}
	}

}
