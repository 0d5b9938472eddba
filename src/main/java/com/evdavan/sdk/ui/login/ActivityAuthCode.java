/*
 * Hosts a single login-flow fragment whose class and argument bundle arrive as intent extras, and
 * reads the normal-login and age-rating flags from inside that bundle. Both starters add the
 * single-top flag, so a start while this activity is on top goes to onNewIntent, which re-reads
 * the extras and switches to the new fragment. check() reports the normal-login flag to
 * LoginManager.
 */
package com.evdavan.sdk.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.AgeRatingActivity;

public class ActivityAuthCode extends AgeRatingActivity implements LoginManager.LoginCondition {
	
	private Bundle extras;
	private boolean showAgeRating;
	private boolean isNormalLogin = true;
	@Override
	protected void onInitData(Intent intent) {
		mFragmentClazz = (Class) intent.getSerializableExtra("fragmentClazz");
		extras = intent.getBundleExtra("KEY_BUNDLE");
		// A missing bundle keeps both flags as they were (true and false at first). Because these
		// fields are never reset, a later intent without a bundle keeps the values from the
		// previous intent.
		if (null != extras) {
			isNormalLogin = extras.getBoolean("is_normal_login", true);
			showAgeRating = extras.getBoolean("show_age_rating", false);
		}
	
	}
	
	@Override
	protected boolean shouldShowAgeRating() {
		return showAgeRating;
	}
	
	@Override
	protected void onInitViews() {
		super.onInitViews();
		switchFragment(mFragmentClazz, extras);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		onInitData(intent);
		switchFragment(mFragmentClazz, extras);
	}
	
	public static void start(Context context,
			Class<? extends Fragment> clazz, Bundle arg) {
		Intent intent = new Intent(context, ActivityAuthCode.class);
		intent.putExtra("fragmentClazz", clazz);
		intent.putExtra("KEY_BUNDLE", arg);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}
	
	public static void start(Context context,
			Class<? extends Fragment> clazz, Bundle arg, boolean isNormalLogin) {
		Intent intent = new Intent(context, ActivityAuthCode.class);
		intent.putExtra("fragmentClazz", clazz);
		// arg must be non-null here, and the flag is written into the caller's own bundle before
		// it is attached.
		arg.putBoolean("is_normal_login", isNormalLogin);
		intent.putExtra("KEY_BUNDLE", arg);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}
	@Override
	public boolean check() {
		return isNormalLogin;
	}
}
