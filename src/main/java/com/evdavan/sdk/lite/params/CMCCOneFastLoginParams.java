/*
 * Bundles the access token from the operator one-tap login with the CMCC_ONE_FAST login type.
 */
package com.evdavan.sdk.lite.params;

public class CMCCOneFastLoginParams extends LoginParams {

	public String accessToken;//登录手机号链接成功后，获取到的AccessCode值

	public CMCCOneFastLoginParams(String accessToken) {
		super(LoginType.CMCC_ONE_FAST);
		this.accessToken = accessToken;
	}
}
