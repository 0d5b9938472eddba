// Stand-in for China Mobile's one-key login SDK: called when the SDK's auth page is up (the stand-in shows none).
package com.cmic.gen.sdk.view;

import org.json.JSONObject;

public interface GenLoginPageInListener {
    void onLoginPageInComplete(String resultCode, JSONObject result);
}
