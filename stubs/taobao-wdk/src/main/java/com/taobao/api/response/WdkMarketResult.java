/*
 * Stand-in written from the callers (001_com) for the Taobao WDK SDK, whose marketing classes Maven Central
 * does not serve: the common part of the "result" the AlibabaWdkMarketing*Response classes carry.
 */
package com.taobao.api.response;

import com.taobao.api.TaobaoObject;
import com.taobao.api.internal.mapping.ApiField;

public abstract class WdkMarketResult extends TaobaoObject {
	@ApiField("success")
	private Boolean success;
	@ApiField("error_code")
	private String errorCode;
	@ApiField("message")
	private String message;

	public Boolean getSuccess() { return success; }
	public void setSuccess(Boolean success) { this.success = success; }
	public String getErrorCode() { return errorCode; }
	public void setErrorCode(String errorCode) { this.errorCode = errorCode; }
	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }

	/** the sku an add-item call answers with */
	public abstract static class BaseSku extends TaobaoObject {
		@ApiField("sku_code")
		private String skuCode;

		public void setSkuCode(String skuCode) { this.skuCode = skuCode; }
	}
}
