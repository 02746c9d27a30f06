/*
 * Plain mutable holder of seven strings with one getter and one setter each, and no checks or
 * conversion, so whoever fills it decides every value.
 */
package com.mobile.udrove.model;

/**
 * Facts about the installed app and the device. The splash screen fills them and sign-in sends them
 * as "app_data".
 */
public class AppData {

	/**
	 * Every field starts null and stays null until its setter runs, so a reader must allow for
	 * missing values.
	 */
	private String appVersion;
	private String appID;
	private String appName;
	private String platform;
	private String platformVersion;
	private String deviceType;
	private String deviceID;

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getAppID() {
		return appID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getPlatformVersion() {
		return platformVersion;
	}

	public void setPlatformVersion(String platformVersion) {
		this.platformVersion = platformVersion;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}
}
