/*
 * Lists the logged-in user's fans by reusing PFContactsActivity and overriding only the header
 * title, the response list key and the request URL.
 */
package com.jalritec.ychmusic.activity2;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.activity.PFContactsActivity;

public class PFFansActivity extends PFContactsActivity {
    @Override
    protected void initViews() {
        super.initViews();
        header.setDefaultTitle("我的粉丝", "");
    }

    @Override
    protected String getListKey() {
        return "fans";
    }

    @Override
    protected void loadContacts() {
        AccountInfoManager am = AccountInfoManager.sharedManager();
        // Page numbers are one-based, so a pageIndex of 0 requests page 1; firstLoadTime goes
        // along with every page.
        String url = PFInterface.friendshipFansUrl(am.loginUserId(), pager.pageIndex + 1, pager.pageSize,
                pager.firstLoadTime);
        RoboSpiceInstance request = RoboSpiceManager.getInstance().startGetRequest(this, url, 74,
                "freshRequestTag", 0, this);
        putNetworkTask(request);
    }
}
