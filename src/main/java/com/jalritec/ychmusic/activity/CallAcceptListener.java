/*
 * Handles the reply to a call-acceptance request made from a PFChatActivity; the activity's
 * loading dialog closes whether the request succeeds or fails.
 */
package com.jalritec.ychmusic.activity;

import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;

class CallAcceptListener implements RoboSpiceInterface {

    final PFChatActivity chatActivity;

    CallAcceptListener(PFChatActivity activity) {
        chatActivity = activity;
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, String responseStr,
                                 String urlStr) {
        chatActivity.dismissLoadingDialog();
        // On success the request is first marked handled, then a fixed acceptance text goes out as
        // an ordinary chat message; a failure does neither.
        chatActivity.onCallRequestHandled();
        chatActivity.sendTextMessage("我已经接受了你的通话申请", 0);
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
        chatActivity.dismissLoadingDialog();
    }

}
