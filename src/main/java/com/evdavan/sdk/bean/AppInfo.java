package com.evdavan.sdk.bean;

public class AppInfo {

	private int appId;
	private String appName = "";
	private String appKey = "";
	/**
	 * Starts at -1 until setChannelId is called.
	 */
	private int channelId = -1;
	
	/**
	 * @return the appId
	 */
	public int getAppId() {
		return appId;
	}

	/**
	 * @param appId the appId to set
	 */
	public void setAppId(int appId) {
		this.appId = appId;
	}

	/**
	 * @return the appKey
	 */
	public String getAppKey() {
		return appKey;
	}
	/**
	 * @param appKey the appKey to set
	 */
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public int getChannelId() {
		return channelId;
	}
	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}
	/**
	 * Leaves out appName and ends with Object's toString, which is the class name and hash code.
	 */
	@Override
	public String toString() {
		return "AppInfo{" +
				"appId=" + appId +
				", appKey='" + appKey + '\'' +
				", channelId=" + channelId +
				"} " + super.toString();
	}
}
