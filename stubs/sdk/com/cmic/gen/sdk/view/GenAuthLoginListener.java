// Stand-in for China Mobile's one-key login SDK: asks the app to get the user's consent (the stand-in shows
// no page).
package com.cmic.gen.sdk.view;

import android.content.Context;

public interface GenAuthLoginListener {
    void onAuthLoginListener(Context context, AuthLoginCallBack callBack);
}
