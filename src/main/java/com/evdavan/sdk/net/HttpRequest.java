/*
 * Describes one HTTP call: its URL, method code, form parameters, timeouts, cookie, headers and an
 * optional proxy. A pluggable encoder turns the parameter map into a form string. The constructor
 * fills defaults and a User-Agent shared by all instances; callers adjust fields through setters
 * and get the encoded parameters from encodeParams.
 */
package com.evdavan.sdk.net;

import android.content.Context;
import android.os.Build;

import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtils;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest {
	private String url;
	private short method;
	private Map<String, String> params;
	private String body;
	private int connectTimeout;
	private int readTimeout;
	private String contentType;
	private static String userAgentFormat = "GameSDK/%s (android os %s;mobile  manufacturer %s; model %s) ";
	/**
	 * Built from userAgentFormat on the first construction and shared by every instance. It is
	 * volatile so other threads see the finished string. Concurrent first constructions may each
	 * format it, and each produces the same text.
	 */
	private static volatile String userAgent;
	private Proxy proxy;
	private String cookie;
	private HashMap<String, String> headers;

	public static interface ParamEncoder {
		public String encode(Map<String, String> params);
	}

	private final static ParamEncoder defaultEncoder = new ParamEncoder() {

		@Override
		public String encode(Map<String, String> params) {
			// Joins entries as key=value pairs separated by '&', URL-encoding values but not keys,
			// in keySet order, and skipping values that StringUtils.isEmptyValue flags. {a="1",
			// c="x y"} builds "a=1&c=x+y&", and the trim below turns it into "a=1&c=x+y". A null
			// map returns null.
			if (params == null) {
				return null;
			}
			StringBuilder builder = new StringBuilder();
			String temp;
			for (String key : params.keySet()) {
				temp = params.get(key);
				if(!StringUtils.isEmptyValue(temp)){
					builder.append(key).append("=").append(URLEncoder.encode(temp))
							.append("&");
				}
			}
			// Drops the trailing '&'; when no entry was kept, the builder is empty and an empty
			// string is returned.
			if (builder.length() > 1) {
				builder.deleteCharAt(builder.length() - 1);
			}
			return builder.toString();
		}

	};
	private String charset = "UTF-8";

	public HttpRequest(Context context, String url, short method,
			Map<String, String> params) {
		this.url = url;
		this.method = method;
		this.params = params;
		this.connectTimeout = 10000;
		this.readTimeout = 10000;
		this.contentType = "application/x-www-form-urlencoded;charset=UTF-8";
		this.cookie = "";
		this.encoder = defaultEncoder;
		if (userAgent == null) {
			userAgent = String.format(userAgentFormat, "4.268.0",
					Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL);
		}
		NetworkUtil network = NetworkUtil.getInstance(context);
		// 仅在 Android 4.1 及以下版本显式设置代理
		if (network.getNetworkType() == 0) {
			int version = Build.VERSION.SDK_INT;
			if (version <= Build.VERSION_CODES.JELLY_BEAN) {
				InetSocketAddress addr = network.getProxyAddress();
				if (addr != null) {
					proxy = new Proxy(Proxy.Type.HTTP, addr);
				}
			} else {
				this.proxy = null;
			}
		} else {
			this.proxy = null;
		}
	}

	private ParamEncoder encoder;

	public void setEncoder(ParamEncoder encoder) {
		this.encoder = encoder;
	}

	public String getBody() {
		return body;
	}

	public HashMap<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(HashMap<String, String> headers) {
		this.headers = headers;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public short getMethod() {
		return method;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public Proxy getProxy() {
		return proxy;
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public String encodeParams() {
		return encoder.encode(params);
	}
}
