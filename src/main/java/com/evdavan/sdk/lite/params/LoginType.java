package com.evdavan.sdk.lite.params;

/**
 * 登录方式
 */
public enum LoginType {
    TOKEN, 				// 登陆令牌Token登录
    AUTH_CODE, 			// 授权码登录
    PWD,				// 普通账户登录
    THIRD, 				// 第三方账号登录
    WANMEI,
    /**
     * CMCC_ONE_FAST is the type that CMCCOneFastLoginParams passes to LoginParams.
     */
    CMCC_ONE_FAST;      // 运营商号码一键登录
}
