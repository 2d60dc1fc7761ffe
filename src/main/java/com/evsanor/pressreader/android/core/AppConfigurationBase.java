package com.evsanor.pressreader.android.core;

import android.content.pm.ApplicationInfo;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;

/**
 * Build-wide switches, read from string resources ("true" in any letter case switches on). A
 * subclass made by GApp.createAppConfiguration may change them.
 */
public class AppConfigurationBase {

	private boolean mDebugMode;
	private boolean mSmartFlowEnabled;
	private boolean mWebTextView;

	public AppConfigurationBase() {
		initValues();
	}

	/**
	 * Reads the values again, e.g. after a configuration change.
	 */
	public void initValues() {
		mDebugMode = (GApp.sInstance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		mSmartFlowEnabled = Boolean.parseBoolean(GApp.sInstance.getString(R.string.smart_flow_enabled));
		mWebTextView = Boolean.parseBoolean(GApp.sInstance.getString(R.string.web_text_view));
	}

	/**
	 * True for a debuggable build: Settings then offers the debug section.
	 */
	public boolean isDebugMode() {
		return mDebugMode;
	}

	public boolean isSmartFlowEnabled() {
		return mSmartFlowEnabled;
	}

	public boolean isWebTextView() {
		return mWebTextView;
	}
}
