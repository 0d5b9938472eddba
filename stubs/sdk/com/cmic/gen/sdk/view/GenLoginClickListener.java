// Stand-in for China Mobile's one-key login SDK: called around a tap on the auth page's login button (the
// stand-in shows no page).
package com.cmic.gen.sdk.view;

import android.content.Context;

import org.json.JSONObject;

public interface GenLoginClickListener {
    void onLoginClickStart(Context context, JSONObject result);

    void onLoginClickComplete(Context context, JSONObject result);
}
