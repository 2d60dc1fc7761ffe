package com.evsanor.pressreader.android.core;

/** Server-side deauthorization of the active service. */
public class DeviceAuthorizationManager {
	
	private DeviceAuthorizationManager() {}
	
	public static void deauthorize() throws Exception {
		throw new UnsupportedOperationException("issue #4");
	}
}
