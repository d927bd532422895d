/*
 * Stand-in for the Renvizo ad SDK's banner view, which can't be had here. It serves no ads and
 * contacts no server: it only takes the calls that the app makes and logs them under the SDK's tag.
 */
package com.renvizo.android;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.renvizo.android.utils.Config;

public class RenvizoInAppAdView extends View {
	public static final int RENVIZO_AD_UNIT_300_50 = 1;

	public RenvizoInAppAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(String siteId, Activity activity, int adUnit) {
		Log.d(Config.ADQTAG, "init " + siteId + " unit " + adUnit);
	}

	public void setRefreshTime(int seconds) {
		Log.d(Config.ADQTAG, "refresh every " + seconds + " s");
	}

	public void startAds() {
		Log.d(Config.ADQTAG, "startAds");
	}
}
