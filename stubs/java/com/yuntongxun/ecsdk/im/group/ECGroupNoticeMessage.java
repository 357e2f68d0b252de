/*
 * Stand-in for the Yuntongxun IM/VoIP SDK (ECSDK, not served): a notice about a cloud-side group;
 * this stand-in cloud keeps no groups, so it sends none.
 */
package com.yuntongxun.ecsdk.im.group;

public class ECGroupNoticeMessage {
}
