package com.evsanor.pressreader.android.samsung;

/** Requests to the Samsung account services. */
public class SSORequest {
	
	public static void parseUserInfo(SSOAccount account, String profileXml) throws Exception {
		throw new UnsupportedOperationException("issue #12");
	}
	
	public void create3rd(SSOAccount account) throws Exception {
		throw new UnsupportedOperationException("issue #12");
	}
}
