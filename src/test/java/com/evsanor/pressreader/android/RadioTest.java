/*
 * Drives the Radio activity for one nled issue, with a ContentServer started and authorized in
 * setUp. setUp reads each story's WAV file from the server and registers its length with
 * ShadowMediaPlayer, so the shadow player plays for exactly that long. open builds the activity
 * and waits until the named story is playing; next presses the next button and waits the same way;
 * playing recognises a story by the player's source URL. Private fields of RadioActivity are read
 * by reflection through field, and idle advances the main looper's clock, which moves playback
 * time forward.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.RadioItem;
import com.evsanor.pressreader.android.view.DotPager;
import com.evsanor.pressreader.android.view.PopupListView;

import contentserver.ContentServer;
import contentserver.IssueRadio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;

/**
 * The radio against the replacement server: Robolectric's MediaPlayer plays each story for as long
 * as the server's audio file lasts.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {

	/**
	 * Issue date in yyyyMMdd form, used for both the audio URLs and the radio intent.
	 */
	private static final String DATE = "20240315";

	private ContentServer mServer;
	/**
	 * The controller of the latest radio opened, kept so tests can pause, stop, destroy or restart
	 * it.
	 */
	private ActivityController<Radio> mController;

	@Before
	public void setUp() throws Exception {
		AppState.reset();
		mServer = TestServer.start();
		TestServer.authorize(mServer);
		for (String id : new String[] { "a1", "a2", "a4", "a5" }) {
			// Media info is registered for each of the four story ids the tests play, keyed by the
			// same URL the app gives the player.
			String url = IssueRadio.audioUrl(mServer, "nled", DATE, id);
			try (InputStream wav = new URL(url).openStream()) {
				// 8000 one-byte samples a second after the 44-byte header
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo((wav.readAllBytes().length - 44) / 8, 0));
			}
		}
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void startingLoadsTheSectionsAndPlaysTheFirstStory() throws Exception {
		Radio radio = open("a1");
		assertEquals("Northern Ledger 2024 Mar 15", text(radio, R.id.radio_issue_title));
		assertEquals("Front - 1", text(radio, R.id.radio_issue_section));
		assertEquals("Harbour bridge opens to traffic", text(radio, R.id.article_preview_title));
		assertEquals(2, ((DotPager) radio.findViewById(R.id.dotPager)).getChildCount());
		// Starting the radio turns the radio_popup_invisibility tip off.
		assertFalse(GApp.sInstance.getUserSettings().isShowTips("radio_popup_invisibility"));
		final ImageView fog = (ImageView) radio.findViewById(R.id.page_preview_fog);
		// The page preview image loads asynchronously, so the test waits for it.
		TestServer.waitFor(() -> fog.getDrawable() != null);

		radio.findViewById(R.id.playback_control_mute).performClick();
		AudioManager audio = (AudioManager) radio.getSystemService(Context.AUDIO_SERVICE);
		// Mute sets the music stream volume to 0.
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		radio.findViewById(R.id.playback_control_play).performClick();
		// Play while playing toggles to pause.
		assertFalse(player(radio).isPlaying());
	}

	@Test
	public void nextPreviousAndContentsMoveBetweenStoriesAndSections() throws Exception {
		Radio radio = open("a1");
		// The first story has no previous one, so the button is disabled.
		assertFalse(radio.findViewById(R.id.playback_control_prev).isEnabled());
		next(radio, "a2");
		next(radio, "a4");
		// The label switches once next crosses from the Front stories into the City section.
		assertEquals("City - 2", text(radio, R.id.radio_issue_section));
		radio.findViewById(R.id.playback_control_prev).performClick();
		playing(radio, "a2");
		assertEquals("Front - 1", text(radio, R.id.radio_issue_section));

		radio.findViewById(R.id.radio_toc).performClick();
		// The contents popup is read from the activity's private field, since it is not reachable
		// through the view tree.
		ListView sections = (ListView) ((PopupListView) field(radio, "mTocPopup")).getContentView().findViewById(R.id.popup_list);
		assertEquals("City", sections.getAdapter().getItem(1));
		// Choosing a section jumps to its first story.
		sections.performItemClick(null, 1, 1);
		playing(radio, "a4");
		next(radio, "a5");
		assertEquals("City - 3", text(radio, R.id.radio_issue_section));
		// The last story has no next one.
		assertFalse(radio.findViewById(R.id.playback_control_next).isEnabled());
	}

	@Test
	public void theStoryOfAnArticleWithAPictureShowsItInTheCardAndOneWithoutShowsNone() throws Exception {
		Radio radio = open("a1");
		ViewSwitcher cards = (ViewSwitcher) radio.findViewById(R.id.article_preview_switcher);
		final ImageView picture = (ImageView) cards.getChildAt(0).findViewById(R.id.article_preview_image);
		TestServer.waitFor(() -> picture.getVisibility() == View.VISIBLE);
		// the picture's 350 x 130 page units, not its page
		Bitmap bitmap = ((BitmapDrawable) picture.getDrawable()).getBitmap();
		// The preview is cut to the picture's 350 by 130 area, a ratio near 2.69, allowed within
		// 0.05.
		assertEquals(350 / 130f, bitmap.getWidth() / (float) bitmap.getHeight(), 0.05f);

		next(radio, "a2");
		final AsyncTask<?, ?, ?> download = (AsyncTask<?, ?, ?>) field(radio, "mArticlePreviewTask");
		// Waiting for the preview task to finish keeps the GONE check from running before the task
		// has decided there is no picture.
		TestServer.waitFor(() -> download.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(View.GONE, cards.getChildAt(1).findViewById(R.id.article_preview_image).getVisibility());
	}

	@Test
	public void thePositionIsSavedOnStopAndRestoredOrResetWhenTheDataLacksIt() throws Exception {
		Radio radio = open("a1");
		next(radio, "a2");
		next(radio, "a4");
		// Stopping saves the position; the next open waits for a4, so it only passes if that story
		// is restored.
		mController.pause().stop().destroy();
		open("a4");

		mController.pause().stop().destroy();
		// Section 7 is beyond the issue's sections, so the saved position cannot be used and the
		// radio must start again at a1.
		DataStorageHelper.getDatabase().execSQL("UPDATE radio_items SET current_section = 7");
		DataStorageHelper.closeDatabase();
		open("a1");
	}

	@Test
	public void pastTheFreePlayLimitAnUnpaidAccountIsOfferedTheOrder() throws Exception {
		// the first story passes the free seconds, the second stops there
		Radio radio = open("a1");
		// Five seconds runs the first story past its end and past the free seconds.
		idle(5000);
		next(radio, "a2");
		idle(5000);
		TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& radio.getString(R.string.dlg_trial_ends).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// The second story stops at the free limit, so the player is no longer playing when the
		// dialog is shown.
		assertFalse(player(radio).isPlaying());
		mController.pause().stop().destroy();

		// once the issue is ordered the second story (4.7 s) plays past the free seconds
		mServer.library.order(mServer.getAccount("android_test"), "nled", DATE);
		Radio ordered = open("a2");
		// 4500 ms is past the free seconds but before the 4.7 s end, so the ordered issue must
		// still be playing.
		idle(4500);
		assertTrue(player(ordered).isPlaying());
	}

	@Test
	public void leavingWhileAStoryIsPreparedReleasesTheScreenLockUntilItComesBack() throws Exception {
		Radio radio = open("a1");
		String url = IssueRadio.audioUrl(mServer, "nled", DATE, "a2");
		// A 60000 ms preparation delay keeps the second story preparing while the screen is
		// stopped.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(4700, 60000));
		radio.findViewById(R.id.playback_control_next).performClick();
		mController.pause().stop();
		// The screen lock is released on stop even though the story has not finished preparing.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		mController.restart().resume();
		// Coming back takes the lock again.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void aPageImageAddressWithPercentEscapesTakesTheHeightAndPage() throws Exception {
		// The reply puts a page image URL with a %20 escape and a query string in place of the
		// normal radio data.
		mServer.command("get-newspaper-radio", request -> "<issue free-play-duration=\"30\" free-articles=\"0\"/><page-image-url>"
				+ mServer.url() + "radio/page?name=Front%20Page</page-image-url><sections><section name=\"Front\"><articles><article article-id=\"a1\""
				+ " page-number=\"1\" user-vote=\"0\" like-it-votes=\"0\" hate-it-votes=\"0\"/></articles></section></sections>");
		RadioItem item = RadioItem.Load("nled", new SimpleDateFormat("yyyyMMdd", Locale.US).parse(DATE));
		// height and page are appended with & after the existing query, and the %20 escape is kept
		// as it is.
		assertEquals(mServer.url() + "radio/page?name=Front%20Page&height=800&page=3", item.getPageImageUrl(800, 3));
	}

	@Test
	public void anIssueWithoutRadioOrWithoutADateCloses() throws Exception {
		Radio radio = Robolectric.buildActivity(Radio.class,
				GApp.sInstance.getPageController().getRadio("Northern Ledger Sports Extra", "nlsp", DATE)).setup().get();
		// The issue has no radio, so the activity closes itself after telling the user.
		TestServer.waitFor(() -> radio.isFinishing());
		assertEquals(radio.getString(R.string.no_radio), ShadowToast.getTextOfLatestToast());

		for (String date : new String[] { null, "" }) {
			Radio undated = Robolectric.buildActivity(Radio.class,
					GApp.sInstance.getPageController().getRadio("Northern Ledger", "nled", date)).create().get();
			// An undated request already finishes during onCreate.
			assertTrue(undated.isFinishing());
		}
	}

	/** Starts the radio of the nled issue and waits until it plays the story. */
	private Radio open(String articleId) throws Exception {
		mController = Robolectric.buildActivity(Radio.class, GApp.sInstance.getPageController().getRadio("Northern Ledger", "nled", DATE)).setup();
		playing(mController.get(), articleId);
		return mController.get();
	}

	private void next(Radio radio, String articleId) throws Exception {
		radio.findViewById(R.id.playback_control_next).performClick();
		playing(radio, articleId);
	}

	/**
	 * Waits until the story plays. (The audio tells the story: Robolectric's ViewAnimator keeps its
	 * own displayed child, so the card ViewSwitcher.getNextView gives the app is not the one shown.)
	 */
	private void playing(final Radio radio, String articleId) throws Exception {
		final String url = IssueRadio.audioUrl(mServer, "nled", DATE, articleId);
		// The player field stays null until the first story is prepared, so it is checked before
		// use.
		TestServer.waitFor(() -> player(radio) != null && player(radio).isPlaying() && url.equals(String.valueOf(shadowOf(player(radio)).getSourceUri())));
	}

	private static MediaPlayer player(Radio radio) {
		try {
			return (MediaPlayer) field(radio, "mMediaPlayer");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static Object field(Radio radio, String name) throws Exception {
		// getDeclaredField only sees fields declared on the exact class, so the lookup goes to
		// RadioActivity, where these fields are declared.
		Field field = RadioActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(radio);
	}

	private static String text(Radio radio, int id) {
		return ((TextView) radio.findViewById(id)).getText().toString();
	}

	private static void idle(long millis) {
		// The shadow player measures playback on the looper's clock, so advancing it here makes
		// stories play on or end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
