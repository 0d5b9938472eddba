// Stand-in for the maker's face capture screen (com.wpsdk.fas). The code only asks whether the current
// activity is this one; nothing here starts it.
package com.wpsdk.fas.ui;

import android.app.Activity;

public class FaceActivity extends Activity {
}
