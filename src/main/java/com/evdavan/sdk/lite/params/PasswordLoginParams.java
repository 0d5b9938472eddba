/*
 * Carries a user name and password for a login whose type the constructor fixes to PWD.
 */
package com.evdavan.sdk.lite.params;

public class PasswordLoginParams extends LoginParams {

    public String userName;
    public String password;

    public PasswordLoginParams(String userName, String password) {
        super(LoginType.PWD);
        this.userName = userName;
        this.password = password;
    }
}
