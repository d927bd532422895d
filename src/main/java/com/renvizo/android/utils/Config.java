/*
 * Constant settings for the ad SDK: version tag, debug flag, server address, log tag.
 */
package com.renvizo.android.utils;

public class Config {
	public static final String SDK_VERSION = "AdqAndroid2.3.2";
	public static final boolean DEBUG = true;
	public static final String SERVER_URL = "http://appad.renvizo.com/mapp";
	public static final String ADQTAG = "RenvizoAdsSDK";
}
