// Stand-in for China Mobile's one-key login SDK: called when login is tapped with the terms unchecked (the
// stand-in shows no page).
package com.cmic.gen.sdk.view;

import android.content.Context;

import org.json.JSONObject;

public interface GenCheckBoxListener {
    void onLoginClick(Context context, JSONObject result);
}
