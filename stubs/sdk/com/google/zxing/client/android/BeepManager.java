// Stand-in for the zxing-android-embedded barcode scanner's BeepManager (com.google.zxing.client.android).
// The stand-in device has no speaker or vibrator, so there is nothing to set up, sound or release.
package com.google.zxing.client.android;

import android.app.Activity;

public class BeepManager {

    public BeepManager(Activity activity) {
    }

    public void updatePrefs() {
    }

    public void playBeepSoundAndVibrate() {
    }

    public void close() {
    }
}
