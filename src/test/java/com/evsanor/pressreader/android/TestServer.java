package com.evsanor.pressreader.android;

import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.MyLibraryItem;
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

	/** Runs the main looper until the condition holds (background work posts to it), 20 s at most. */
	public static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Lists the library from the server as My Library does; true when that failed. */
	public static boolean refreshLibrary() {
		final Boolean[] failed = new Boolean[1];
		MyLibraryItem.refreshItemsList(new MyLibraryItem.OnItemsListUpdatedListener() {
			public void onItemsListUpdated(boolean error) {
				failed[0] = error;
			}
		});
		waitFor(() -> failed[0] != null);
		return failed[0];
	}

	/** Orders the title's issue of the date, lists the library and downloads the issue. */
	public static MyLibraryItem download(ContentServer server, String cid, String date) throws Exception {
		server.library.order(server.getAccount("android_test"), cid, date);
		refreshLibrary();
		MyLibraryItem item = MyLibraryItem.findItem(cid + date);
		item.download(false);
		return item;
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
