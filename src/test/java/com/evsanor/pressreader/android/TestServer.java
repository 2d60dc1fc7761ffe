package com.evsanor.pressreader.android;

import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.Service.ActivationTypes;
import com.evsanor.pressreader.android.core.UserSettings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import contentserver.ContentServer;

import java.util.function.BooleanSupplier;

/**
 * Starts the replacement content server and points the app at it through its debug server
 * setting, as the Settings screen does.
 */
public class TestServer {

	public static ContentServer start() throws Exception {
		ContentServer server = ContentServer.start();
		System.setProperty("pressreader.local.server", server.url());
		UserSettings settings = GApp.sInstance.getUserSettings();
		settings.setDebugMode(true);
		settings.setDebugServerName(HttpRequestHelper.LOCAL_SERVER);
		HttpRequestHelper.setCurrentServer(settings.getDebugServerName());
		return server;
	}

	/** Runs the main looper until the condition holds, while background threads work. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}

	/** A trial account on the server and its service in the app, made active. */
	public static Service authorize(ContentServer server) {
		ContentServer.Account account = server.addAccount("android_test", false);
		Service service = Service.create("trial", "client", server.url(), null, account.userName,
				account.activationNumber, ActivationTypes.Implicit, account.activationNumber);
		service.setActive();
		return service;
	}
}
