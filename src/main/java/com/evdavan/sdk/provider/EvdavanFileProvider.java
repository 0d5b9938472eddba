package com.evdavan.sdk.provider;

import android.support.v4.content.FileProvider;

/**
 * The SDK's own FileProvider (authority "${applicationId}.laohufileprovider"), a subclass so that
 * it does not clash with a host's android.support FileProvider entry.
 */
public class EvdavanFileProvider extends FileProvider {
}
