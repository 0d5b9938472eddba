/*
 * Hosts the real-name verification fragment. It takes the fragment class from the intent and
 * passes the bundle, which carries the AccountTemp parcel under account, straight to
 * switchFragment. The normal-login flag comes from a plain intent extra that defaults to true, and
 * check() reports it to LoginManager. The two-argument starter rejects a null context and defaults
 * to RealNameInputFragment.
 */
package com.evdavan.sdk.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evdavan.sdk.bean.AccountTemp;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.AgeRatingActivity;

public class ActivityRealName extends AgeRatingActivity implements LoginManager.LoginCondition {

	private Bundle extras;

	private boolean isNormalLogin;

	@Override
	protected void onInitData(Intent intent) {
		mFragmentClazz = (Class) intent.getSerializableExtra("fragmentClazz");
		extras = intent.getBundleExtra("KEY_BUNDLE");
		isNormalLogin = intent.getBooleanExtra("is_normal_login", true);
	}

	@Override
	protected void onInitViews() {
		super.onInitViews();
		switchFragment(mFragmentClazz, extras);
	}

	public static void start(Context context, Class<? extends Fragment> clazz, boolean isNormalLogin,
                             AccountTemp accountTemp) {
		Intent intent = new Intent(context, ActivityRealName.class);
		intent.putExtra("fragmentClazz", clazz);
		intent.putExtra("is_normal_login", isNormalLogin);
		Bundle arg = new Bundle();
		arg.putParcelable("account", accountTemp);
		intent.putExtra("KEY_BUNDLE", arg);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}

	public static void
	start(Context context, boolean isNormalLogin, AccountTemp accountTemp) {
		// Throws before delegating, so the failure names the missing context.
		if (null == context) {
			throw new IllegalArgumentException("context can't be null!");
		}
		start(context, RealNameInputFragment.class, isNormalLogin, accountTemp);
	}

	@Override
	public boolean check() {
		return this.isNormalLogin;
	}

}
