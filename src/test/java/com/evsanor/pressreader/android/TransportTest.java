/*
 * Checks the resource URL downloader when the content server is down, and FileUtil's nested unzip
 * and stream reading. setUp starts the server and makes a trial service active, so the downloader
 * has a service and a server until a test stops the server. The download helper blocks on a latch
 * until the downloader's listener reports.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.FileUtil;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
		// The server is stopped after authorize, so the service exists but every request to it
		// fails.
		mServer.stop();
		ResourceUrlDownloader downloader = GApp.sInstance.getResourceUrlDownloader();
		download(downloader);
		// The listener still fires on failure, yet nothing counts as downloaded.
		assertFalse(downloader.isDownloadedAll(true));
	}

	@Test
	public void fileUtilUnzipsANestedArchiveBesideItAndReadsCharactersSplitByItsChunks() throws Exception {
		ByteArrayOutputStream inner = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(inner)) {
			zip.putNextEntry(new ZipEntry("alert.html"));
			zip.write("<p>ok</p>".getBytes("UTF-8"));
		}
		File source = new File(DataStorageHelper.getCacheDir(), "outer.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(source))) {
			zip.putNextEntry(new ZipEntry("dialogs/inner.zip"));
			zip.write(inner.toByteArray());
		}
		File target = new File(DataStorageHelper.getCacheDir(), "unzipped");
		FileUtil.unzip(source, target, true);
		// With true as the third argument, the nested inner.zip is unpacked beside it into a
		// folder named inner.
		assertTrue(new File(target, "dialogs/inner/alert.html").isFile());

		// the first read ends inside the two bytes of the last character
		char[] text = new char[10240];
		Arrays.fill(text, 'a');
		// 'é' takes two bytes in UTF-8, so 10239 'a' bytes plus it make 10241 bytes.
		text[10239] = '\u00e9';
		assertEquals(new String(text), FileUtil.readStream(new ByteArrayInputStream(new String(text).getBytes("UTF-8"))).toString());
	}

	private static void download(ResourceUrlDownloader downloader) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		// The downloader's public listener field is replaced, so this test's latch is the one
		// counted down.
		downloader.listener = new ResourceUrlDownloader.ResourceUrlDownloaderListener() {
			public void onResourceDownloaded() {
				done.countDown();
			}
		};
		downloader.download(true);
		// If no callback comes, await returns false after 20 seconds and the test fails.
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}
}
