// Stand-in for China Mobile's one-key login SDK: the app tells the SDK whether the user agreed.
package com.cmic.gen.sdk.view;

public interface AuthLoginCallBack {
    void onAuthLoginCallBack(boolean agreed);
}
