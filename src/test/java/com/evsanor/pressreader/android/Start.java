package com.evsanor.pressreader.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.DownloadService;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app under Robolectric against the replacement server, from the launcher on,
 * writes a PNG of each screen it reaches to target/screens/ and prints the texts shown.
 * Run it with the README's start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	private int mScreens;

	@Test
	public void start() throws Exception {
		ContentServer server = TestServer.start();
		// the host runs the app's download service for the screens that bind it
		shadowOf(GApp.sInstance).setComponentNameAndServiceForBindService(new ComponentName(GApp.sInstance, DownloadService.class),
				Robolectric.buildService(DownloadService.class).create().get().onBind(null));
		try {
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(com.evsanor.pressreader.android.samsung.Main.class).setup();
			for (int i = 0; i < 10 && screen != null; i++) {
				screen = next(screen);
			}
		} finally {
			server.stop();
		}
	}

	/** Lets the screen run until it starts another, shows it and returns the next; null when none. */
	private ActivityController<? extends Activity> next(ActivityController<? extends Activity> screen) throws Exception {
		final Activity activity = screen.get();
		if (activity instanceof Welcome) {
			// the welcome page goes on at a touch
			long now = SystemClock.uptimeMillis();
			((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)
					.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		}
		try {
			TestServer.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null || activity.isFinishing());
		} catch (AssertionError stays) {
			// the screen stays: show it with its dialog, if any
		}
		show(activity.getWindow().getDecorView(), activity);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			show(dialog.getWindow().getDecorView(), activity);
		}
		Intent intent = shadowOf(activity).getNextStartedActivity();
		if (intent == null) {
			System.out.println("[start] " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " closed" : " stays"));
			return null;
		}
		System.out.println("[start] " + activity.getClass().getSimpleName() + " -> " + intent.getComponent().getShortClassName());
		screen.pause().stop();
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		try {
			return Robolectric.buildActivity(type, intent).setup();
		} catch (UnsupportedOperationException e) {
			System.out.println("[start] stops at " + type.getSimpleName() + ": " + e.getMessage() + " is not done yet");
			return null;
		}
	}

	private void show(View root, Activity activity) throws Exception {
		int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, String.format("%02d-%s.png", ++mScreens, activity.getClass().getSimpleName()));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		System.out.println("[start] screen " + file + ":" + texts);
	}

	private static void collectTexts(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" | ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
