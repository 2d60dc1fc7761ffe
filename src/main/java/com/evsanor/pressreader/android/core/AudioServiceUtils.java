package com.evsanor.pressreader.android.core;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Audio focus and call state helpers for the radio player.
 */
public class AudioServiceUtils {

	public interface AudioServiceListener {
		void audioServiceMediaPlayerStateChanged(MediaPlayer mp);
	}

	public interface IncomingCallsListener {
		void onCallStateChanged(boolean stateCalling);
	}

	public static void listenForIncomingCalls(IncomingCallsListener listener) {
		throw new UnsupportedOperationException("issue #10");
	}

	public static void stopListeningForCalls() {
		throw new UnsupportedOperationException("issue #10");
	}

	public static boolean isTelephoneIdle() {
		throw new UnsupportedOperationException("issue #10");
	}

	public static void requestAudioFocus(Context context, MediaPlayer mp, AudioServiceListener listener) {
		throw new UnsupportedOperationException("issue #10");
	}

	public static void abandonAudioFocus(Context context) {
		throw new UnsupportedOperationException("issue #10");
	}
}
