package com.evsanor.pressreader.android.core;

import com.evsanor.pressreader.android.GApp;

/** Server-side deauthorization of the active service. */
public class DeviceAuthorizationManager {
	
	private DeviceAuthorizationManager() {}
	
	/**
	 * Tells the server to deauthorize the active service, then deletes it here; another service, if
	 * any, becomes active. Throws when the server refuses or cannot be reached.
	 */
	public static void deauthorize() throws Exception {
		new HttpRequestHelper("deauthorize-device").sendRequest();
		Service.getActive().delete();
		GApp.sInstance.serviceWasChanged();
	}
}
