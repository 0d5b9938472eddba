/*
 * Bridges a slider-captcha web page to native code: the page reads the app ticket as JSON, reports
 * its result or that it closed, and can ask the app to perform HTTP requests. Incoming JSON goes
 * through parse, which turns malformed messages into null so the call is dropped. Results and
 * close notices are posted to the main looper through mainHandler. request does its network call
 * on a new thread and then posts the response to the page function it names.
 */
package com.evdavan.sdk.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.evdavan.sdk.bean.AppTicketRequest;
import com.evdavan.sdk.bean.JsBridgeRequest;
import com.evdavan.sdk.bean.TicketResult;
import com.evdavan.sdk.net.GsonHelper;
import com.evdavan.sdk.net.HttpRequest;
import com.evdavan.sdk.util.IoUtils;
import com.evdavan.sdk.util.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The "sliderCaptcha" object of the slider captcha page. The page reads the app ticket, may send
 * HTTP requests through the app, and reports its result or that it was closed. Page calls arrive on
 * the WebView's bridge thread; the callback always runs on the main thread.
 */
public class SliderCaptchaCallNative {
    private static final String TAG = "SliderCaptchaCallNative";

    public interface SliderCaptchaCallback {
        void onResult(TicketResult ticketResult);

        void onCallback(String functionName, String argument);

        void onClose();
    }

    private final Context context;
    private final AppTicketRequest appTicketRequest;
    private final SliderCaptchaCallback callback;
    /**
     * Bound to the main looper at construction, so posts made from bridge or worker threads reach
     * the callback on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SliderCaptchaCallNative(Context context, AppTicketRequest appTicketRequest, SliderCaptchaCallback callback) {
        this.context = context;
        this.appTicketRequest = appTicketRequest;
        this.callback = callback;
    }

    /** The app id and ticket the captcha is for: {"appid", "ticket"}. */
    @JavascriptInterface
    public String getAppTicket() {
        return GsonHelper.toJson(appTicketRequest);
    }

    /** The solved captcha: {"ticket", "ecCode"}. */
    @JavascriptInterface
    public void onResult(String json) {
        // A null from parse (bad JSON) is ignored, so callback.onResult never receives a null
        // result.
        final TicketResult result = parse(json, TicketResult.class);
        if (result == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }

    @JavascriptInterface
    public void close() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onClose();
            }
        });
    }

    /**
     * An HTTP request made for the page: {"url", "method", "data", "callback"}. The response body
     * (JSON) is handed to the page function named by "callback", or null when the request failed.
     */
    @JavascriptInterface
    public void request(String json) {
        final JsBridgeRequest request = parse(json, JsBridgeRequest.class);
        // Without a URL or a callback name there is nothing to call or nowhere to reply, so the
        // request is dropped and the page gets no answer.
        if (request == null || TextUtils.isEmpty(request.getUrl()) || TextUtils.isEmpty(request.getCallback())) {
            return;
        }
        // Network I/O must stay off the bridge thread; each request gets its own fresh thread
        // named by TAG.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = execute(request);
                // A null or empty body becomes the literal text null, so the page function
                // receives a JavaScript null instead of an empty string.
                final String argument = TextUtils.isEmpty(body) ? "null" : body;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCallback(request.getCallback(), argument);
                    }
                });
            }
        }, TAG).start();
    }

    private String execute(JsBridgeRequest request) {
        // Any method other than POST, compared case-insensitively, is sent as GET, and so is a
        // missing method.
        boolean post = "POST".equalsIgnoreCase(request.getMethod());
        // The short passed is 1 for POST and 0 otherwise; the HttpRequest then supplies the
        // encoded params, the URL, the timeouts and the user agent used below.
        HttpRequest http = new HttpRequest(context, request.getUrl(), (short) (post ? 1 : 0), request.getData());
        String query = http.encodeParams();
        String url = http.getUrl();
        if (!post && !TextUtils.isEmpty(query)) {
            // For GET the encoded params are appended: a/b?x=1 with query y=2 becomes a/b?x=1&y=2,
            // and a/b becomes a/b?y=2.
            url += (url.contains("?") ? "&" : "?") + query;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(http.getConnectTimeout());
            conn.setReadTimeout(http.getReadTimeout());
            conn.setRequestProperty("User-Agent", http.getUserAgent());
            if (post) {
                // For POST the params travel as the form-encoded body instead, and a null query
                // sends an empty body.
                byte[] body = (query == null ? "" : query).getBytes("UTF-8");
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            InputStream in = conn.getInputStream();
            try {
                // The inner finally closes the stream even when reading throws, and the outer
                // finally disconnects on every path.
                return IoUtils.readString(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Any failure, including an HTTP error status of 400 or above that makes
            // getInputStream throw, is logged and yields null.
            Logger.w(TAG, "request failed: " + url, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Only runtime exceptions from Gson are caught here; they are logged and turned into null.
     */
    private static <T> T parse(String json, Class<T> type) {
        try {
            return GsonHelper.fromJson(json, type);
        } catch (RuntimeException e) {
            Logger.w(TAG, "bad message from page: " + json, e);
            return null;
        }
    }
}
