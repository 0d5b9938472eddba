package com.evdavan.pay.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * The pay-page host; its callers put the page's arguments on the intent.
 */
public class PayActivity extends OrderActivity {

    public static Intent createIntent(Context context, Class<? extends Fragment> fragmentClazz) {
        Intent intent = new Intent(context, PayActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("fragmentClazz", fragmentClazz);
        return intent;
    }
}
