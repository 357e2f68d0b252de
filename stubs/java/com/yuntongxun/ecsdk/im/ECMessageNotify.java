/*
 * Stand-in for the Yuntongxun IM/VoIP SDK (ECSDK, not served): a notice about an already sent
 * message (read, withdrawn); this stand-in cloud sends none.
 */
package com.yuntongxun.ecsdk.im;

public class ECMessageNotify {
}
