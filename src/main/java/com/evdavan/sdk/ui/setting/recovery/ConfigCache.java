/*
 * Process-wide cache of three server configurations: the third-party web addresses, the server app
 * config and the country code list. Each has a volatile value and a loaded flag. A load call
 * answers from memory when its flag says so; otherwise it sends a request and, on success, stores
 * the value in AppPreferences and in the field before calling back. Failures and network errors
 * reach the caller only as onFailure, with no detail. preloadConfig clears all three flags and
 * starts all three loads with no callbacks.
 */
package com.evdavan.sdk.ui.setting.recovery;

import android.content.Context;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanConfig;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.bean.CountryCode;
import com.evdavan.sdk.bean.PlatformConfig;
import com.evdavan.sdk.bean.RealNameConfig;
import com.evdavan.sdk.bean.ServerConfig;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.bean.WebViewUrl;
import com.evdavan.sdk.floatwindow.FloatView;
import com.evdavan.sdk.manager.AppPreferences;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.net.NetworkRequest;
import com.evdavan.sdk.net.RequestManager;
import com.evdavan.sdk.util.ResourceUtil;

import java.util.ArrayList;

/**
 * App配置缓存
 * 封装：国家列表代码、第三方地址、服务端配置等
 */
public class ConfigCache {
    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static final ConfigCache INSTANCE = new ConfigCache();
    private ConfigCache() {

    }
    public static ConfigCache getInstance() {
        return INSTANCE;
    }

    /**
     * 回调结果
     */
    public static interface LoadCallback<T> {
        /**
         * Receives either the cached value or the fresh one; a cache hit passes whatever the field
         * currently holds.
         */
        void onSuccess(T result);
        /**
         * Carries no code or message; onFail, onNetworkError and, for two of the loads, a null
         * result all end here.
         */
        void onFailure();
    }

    /**
     * Adds no methods to LoadCallback.
     */
    public static interface ResultCallback<T> extends LoadCallback<T> {
    }

    //----------------------------------------- third party address --------------------------------------------
    private volatile WebViewUrl thirdPartyAddress;
    /**
     * Set on any success response, even one with a null result; the cache check also needs a
     * non-null address, so a null result leads to a new request on the next call.
     */
    private volatile boolean thirdAddressLoaded = false;

    public void loadThirdPartyAddress(final Context context, final LoadCallback<WebViewUrl> callback, boolean showLoading) {
        // There is no in-flight guard: two calls made before the first response each send their
        // own request.
        if(thirdAddressLoaded && null != thirdPartyAddress) {
            if(null != callback) {
                callback.onSuccess(thirdPartyAddress);
            }
            return;
        }
        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .setExecuteCallback(new RequestManager.ExecuteCallback() {
                    @Override
                    public StandardBaseResult<WebViewUrl> onExecuteEvdavanNetworkInterface() {
                        ApiClient client = new ApiClient(context);
                        return client.getWebViewUrl();
                    }
                })
                .setResultCallback(new RequestManager.SimpleResponseCallback<WebViewUrl>() {

                    @Override
                    public void onSuccess(StandardBaseResult<WebViewUrl> basicServerResult) {
                        // Order is flag, preferences, field, callback, so the value reaches
                        // AppPreferences before the in-memory field.
                        thirdAddressLoaded = true;
                        AppPreferences.getInstance().saveWebUrlConfig(context, basicServerResult.getResult());
                        thirdPartyAddress = basicServerResult.getResult();
                        if(null != callback) {
                            callback.onSuccess(basicServerResult.getResult());
                        }
                    }

                    @Override
                    public void onFail(StandardBaseResult<WebViewUrl> basicServerResult) {
                        if(null != callback) {
                            callback.onFailure();
                        }
                    }

                    @Override
                    public void onNetworkError() {
                        if(null != callback) {
                            callback.onFailure();
                        }
                    }
                });
        if (showLoading) {
            builder.setUrl(ResourceUtil.getString(context, "lib_is_getting_third_address"));
        }
        NetworkRequest request = builder.build();
        RequestManager.getInstance().request(context, request);
    }

    //----------------------------------------- server config --------------------------------------------
    private volatile ServerConfig appConfig;
    /**
     * Set only when a success response carries a non-null config; appConfig itself is assigned
     * later, after all the side effects below.
     */
    private volatile boolean appConfigLoaded = false;

    public void loadAppConfig(final Context context, final LoadCallback<ServerConfig> callback, boolean showLoading) {
        if(appConfigLoaded) {
            if(null != callback) {
                callback.onSuccess(appConfig);
            }
            return;
        }
        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .setExecuteCallback(new RequestManager.ExecuteCallback() {
                    @Override
                    public StandardBaseResult<ServerConfig> onExecuteEvdavanNetworkInterface() {
                        ApiClient client = new ApiClient(context);
                        return client.getServerConfig();
                    }
                })
                .setResultCallback(new RequestManager.SimpleResponseCallback<ServerConfig>() {
                    @Override
                    public void onSuccess(StandardBaseResult<ServerConfig> basicServerResult) {
                        if(null != basicServerResult.getResult()) {
                            appConfigLoaded = true;
                            ServerConfig result = basicServerResult.getResult();
                            // Switches are compared with 1: bbsSwitch 1 sets the float view's
                            // community flag and any other value clears it, while clientLogSwitch
                            // 1 turns debug mode on and no value here turns it off.
                            FloatView.ISENABLECOMMUNITY = result.getBbsSwitch() == 1;
                            if(result.getClientLogSwitch() == 1) {
                                EvdavanPlatform.getInstance().setDebugMode(context, true);
                            }
                            AppPreferences.getInstance().saveLoginConfig(context, result.getLoginOptionConfig());
                            AppPreferences.getInstance().saveQqAppId(context, result.getQqAppId());
                            AppPreferences.getInstance().saveSinaAppKey(context, result.getWeiboAppKey());
                            AppPreferences.getInstance().saveWeixinAppId(context, result.getWeixinAppId());
                            // The weixin app id is both saved to preferences and set on the pay
                            // manager.
                            CorePlatform.getInstance().getPayManager(context).setWeixinAppId(result.getWeixinAppId());
                            // Real-name and service-terms settings are applied only when tips or
                            // terms are present; otherwise nothing is written and earlier values
                            // stay.
                            if (result.getRealNameTips() != null) {
                                RealNameConfig realNameConfig = new RealNameConfig(result.getRealNameStatus(), result.getRealNameTips());
                                LoginManager.getInstance().saveRealNameConfig(context, realNameConfig);
                            }
                            if (result.getServiceTerms() != null) {
                                CorePlatform.getInstance().setConfigInfo(new PlatformConfig(result.getServiceTerms().getBody(), result.getServiceTerms().getTips()));
                            }
                            EvdavanConfig.getInstance().saveUserInfo(context, result);

                            // appConfig is assigned after every side effect, so the callback sees
                            // a config that has already been fully applied.
                            appConfig = result;
                            if(null != callback) {
                                callback.onSuccess(result);
                            }
                        }else {
                            if(null != callback) {
                                callback.onFailure();
                            }
                        }
                    }

                    @Override
                    public void onFail(StandardBaseResult<ServerConfig> basicServerResult) {
                        if(null != callback) {
                            callback.onFailure();
                        }
                    }

                    @Override
                    public void onNetworkError() {
                        if(null != callback) {
                            callback.onFailure();
                        }
                    }
                });
        if(showLoading) {
            builder.setUrl(ResourceUtil.getString(context, "lib_evdavan_loading"));
        }
        NetworkRequest request = builder.build();
        RequestManager.getInstance().request(context, request);
    }

    //----------------------------------------- country code--------------------------------------------
    private volatile ArrayList<CountryCode> countryCodes;
    private volatile boolean countryCodesLoaded = false;

    /**
     * True after any success response for country codes, even one whose list was null.
     */
    public boolean isCountryCodesLoaded() {
        return countryCodesLoaded;
    }

    public void loadCountryCodes(final Context context, final LoadCallback<ArrayList<CountryCode>> callback) {
        if(countryCodesLoaded) {
            if(null != callback) {
                callback.onSuccess(countryCodes);
            }
            return;
        }
        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .setExecuteCallback(new RequestManager.ExecuteCallback() {
                    @Override
                    public StandardBaseResult<ArrayList<CountryCode>> onExecuteEvdavanNetworkInterface() {
                        ApiClient client = new ApiClient(context);
                        return client.getCountryCodes();
                    }
                })
                .setResultCallback(new RequestManager.SimpleResponseCallback<ArrayList<CountryCode>>() {

                    @Override
                    public void onSuccess(StandardBaseResult<ArrayList<CountryCode>> basicServerResult) {
                        // The flag is set before the null check: after a null result, later calls
                        // get onSuccess with the list held before, which is null on a first load.
                        countryCodesLoaded = true;
                        if(null != basicServerResult.getResult()) {
                            ArrayList<CountryCode> list = basicServerResult.getResult();

                            AppPreferences.getInstance().saveCountryCodes(context, list);
                            countryCodes = list;

                            if(null != callback) {
                                callback.onSuccess(list);
                            }
                        }else {
                            if(null != callback) {
                                callback.onFailure();
                            }
                        }
                    }

                    @Override
                    public void onFail(StandardBaseResult<ArrayList<CountryCode>> basicServerResult) {
                        if(null != callback) {
                            callback.onFailure();
                        }
                    }

                    @Override
                    public void onNetworkError() {
                        if(null != callback) {
                            callback.onFailure();
                        }
                    }
                })
                .setUrl(null); //不显示加载
        NetworkRequest request = builder.build();
        RequestManager.getInstance().request(context, request);
    }

    //---------------------------------------- all -----------------------------------
    public void preloadConfig(Context context) {
        // Three independent requests with no callbacks and no loading UI. They may finish in any
        // order. What was loaded before is loaded anew.
        appConfigLoaded = false;
        // Until each new response arrives, load calls send fresh requests instead of returning the
        // old values, which stay in their fields.
        countryCodesLoaded = false;
        thirdAddressLoaded = false;
        loadAppConfig(context, null, false);
        loadCountryCodes(context, null);
        loadThirdPartyAddress(context, null, false);
    }
}
