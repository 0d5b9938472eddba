/*
 * Runs the start-account login flow with the screen transition switched off: once the parent has
 * read its intent data, overridePendingTransition(0, 0) removes the open animation. startFastLogin
 * builds the same phone-login intent as the parent's fast-login starter, but it targets this
 * subclass in a new task.
 */
package com.evdavan.sdk.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pwrd.support.skin.annotation.Skinnable;

@Skinnable
public class ActivityFastStartAccount extends ActivityStartAccount {
	
	@Override
	protected void onInitData(Intent intent) {
		super.onInitData(intent);
		overridePendingTransition(0,0);
	}
	
	public static void startFastLogin(Context context, boolean isNormalLogin, boolean translucent, boolean goBack, String sourceType) {
		Intent intent = new Intent(context,ActivityFastStartAccount.class);
		Bundle arg = new Bundle();
		if (translucent) {
			arg.putBoolean("login_translucent", true);
		}
		arg.putBoolean("login_go_back", goBack);
		arg.putString("source_type", sourceType);
		intent.putExtra("KEY_BUNDLE", arg);
		intent.putExtra("fragmentClazz", PhoneLoginFragment.class);
		intent.putExtra("is_normal_login", isNormalLogin);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
