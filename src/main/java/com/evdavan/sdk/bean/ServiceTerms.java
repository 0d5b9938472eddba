/*
 * Holds the terms body and tips text, read from the JSON keys body and tips; toString labels them
 * mBody and mTips.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

public class ServiceTerms {
	@Expose
	@SerializedName("body")
	private String body;
	@Expose
	@SerializedName("tips")
	private String tips;
	public String getBody() {
		return body;
	}
	public String getTips() {
		return tips;
	}
	@Override
	public String toString() {
		return "ServiceTerms [mBody=" + body + ", mTips=" + tips
				+ "]";
	}
}
