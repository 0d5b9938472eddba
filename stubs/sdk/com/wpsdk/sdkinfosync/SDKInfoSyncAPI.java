// Stand-in for the maker's config sync (com.wpsdk.sdkinfosync). A parameter is the system property
// "<sdkName>.<key>" (e.g. evdavanSdk.coreDomain) split at commas, or null when it is not set.
package com.wpsdk.sdkinfosync;

import android.content.Context;
import android.text.TextUtils;

public final class SDKInfoSyncAPI {

    private SDKInfoSyncAPI() {
    }

    public static final class ConfigFile {

        private ConfigFile() {
        }

        public static String[] getSDKParamArray(Context context, String sdkName, String key) {
            String value = System.getProperty(sdkName + "." + key);
            return TextUtils.isEmpty(value) ? null : value.trim().split("\\s*,\\s*");
        }
    }
}
