package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.PRRequests;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TransportTest {

	private ContentServer mServer;

	@Before
	public void setUp() throws Exception {
		AppState.reset();
		mServer = TestServer.start();
		TestServer.authorize(mServer);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void commandRoundTripListsTheResourcePackages() throws Exception {
		Hashtable<String, ResourceUrl> urls = PRRequests.getResourceUrl();
		assertEquals(4, urls.size());
		ResourceUrl dialogs = urls.get(ResourceUrl.SERVICE_DIALOGS);
		assertEquals(ContentServer.RESOURCES_VERSION, dialogs.version);
		assertEquals(mServer.url() + "resources/dialogs.zip", dialogs.url.get(0));
	}

	@Test
	public void refusedCommandRaisesTheServersMessage() throws Exception {
		try {
			new HttpRequestHelper("no-such-command").sendRequest();
			fail();
		} catch (HttpRequestHelper.ServerException e) {
			assertEquals("Unknown command no-such-command", e.getMessage());
		}
	}

	@Test
	public void downloaderFetchesAndUnpacksTheDialogs() throws Exception {
		ResourceUrlDownloader downloader = GApp.sInstance.getResourceUrlDownloader();
		assertFalse(downloader.isDownloadedAll(true));
		download(downloader);
		assertTrue(downloader.isDownloadedAll(true));
		assertTrue(ResourceUrl.DIALOGS.getStartDocument(3).isFile());
	}

	@Test
	public void downloaderWithTheServerUnreachableStaysFalseAndReports() throws Exception {
		mServer.stop();
		ResourceUrlDownloader downloader = GApp.sInstance.getResourceUrlDownloader();
		download(downloader);
		assertFalse(downloader.isDownloadedAll(true));
	}

	private static void download(ResourceUrlDownloader downloader) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		downloader.listener = new ResourceUrlDownloader.ResourceUrlDownloaderListener() {
			public void onResourceDownloaded() {
				done.countDown();
			}
		};
		downloader.download(true);
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}
}
