/*
 * Gson-parsed auth-type reply: userAuthTypes groups lists of code items under mobile and identity,
 * and each item carries one int code. All fields are public and mutable, and any level may be null
 * when its key is absent.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

import java.util.List;

public class UserAuthResult2 {
    @Expose
    @SerializedName("userAuthTypes")
    public AuthTypeGroup userAuthTypes;

    public static class AuthTypeGroup {
        @Expose
        @SerializedName("mobile")
        public List<AuthCodeItem> mobile;
        @Expose
        @SerializedName("identity")
        public List<AuthCodeItem> identity;
    }

    public static class AuthCodeItem {
        @Expose
        @SerializedName("code")
        public int code;
    }
}
