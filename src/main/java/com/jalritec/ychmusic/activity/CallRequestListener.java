/*
 * Handles the reply to a call request made from a PFChatActivity; the activity's loading dialog
 * closes whether the request succeeds or fails.
 */
package com.jalritec.ychmusic.activity;

import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;

class CallRequestListener implements RoboSpiceInterface {

    final PFChatActivity chatActivity;

    CallRequestListener(PFChatActivity activity) {
        chatActivity = activity;
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, String responseStr,
                                 String urlStr) {
        chatActivity.dismissLoadingDialog();
        // On success the request is first marked handled, then a fixed call-request text goes out
        // as an ordinary chat message; a failure does neither.
        chatActivity.onCallRequestHandled();
        chatActivity.sendTextMessage("通话申请", 0);
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
        chatActivity.dismissLoadingDialog();
    }

}
