// Stand-in for China Mobile's one-key login SDK: called on back on the SDK's auth page (the stand-in shows none).
package com.cmic.gen.sdk.view;

public interface GenBackPressedListener {
    void onBackPressed();
}
