/*
 * Stand-in written from the callers (001_com) for a class of the Taobao WDK SDK that Maven Central does not
 * serve: the answer of TOP API alibaba.wdk.marketing.fullrange.createactivity, with the members the callers use.
 */
package com.taobao.api.response;

import com.taobao.api.TaobaoResponse;

/** the callers read the answer from the body */
public class AlibabaWdkMarketingFullrangeCreateactivityResponse extends TaobaoResponse {
}
