/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served): the command constants, handed
 * on to the served WeChat open SDK 6.8.0 (com.tencent.mm.opensdk), which holds the same values.
 */
package com.tencent.mm.sdk.constants;

public interface ConstantsAPI extends com.tencent.mm.opensdk.constants.ConstantsAPI {
}
