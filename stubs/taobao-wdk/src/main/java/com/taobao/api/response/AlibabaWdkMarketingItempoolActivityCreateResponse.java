/*
 * Stand-in written from the callers (001_com) for a class of the Taobao WDK SDK that Maven Central does not
 * serve: the answer of TOP API alibaba.wdk.marketing.itempool.activity.create, with the members the callers use.
 */
package com.taobao.api.response;

import com.taobao.api.TaobaoResponse;
import com.taobao.api.internal.mapping.ApiField;

/** carries its outcome directly, without a nested result */
public class AlibabaWdkMarketingItempoolActivityCreateResponse extends TaobaoResponse {
	@ApiField("data")
	private Long data;
	@ApiField("fail_code")
	private String failCode;
	@ApiField("is_success")
	private Boolean isSuccess;

	public Long getData() { return data; }
	public void setData(Long data) { this.data = data; }
	public String getFailCode() { return failCode; }
	public void setFailCode(String failCode) { this.failCode = failCode; }
	public Boolean getIsSuccess() { return isSuccess; }
	public void setIsSuccess(Boolean isSuccess) { this.isSuccess = isSuccess; }
}
