package com.evsanor.pressreader.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
