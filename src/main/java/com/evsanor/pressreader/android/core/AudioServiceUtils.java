package com.evsanor.pressreader.android.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.evsanor.pressreader.android.GApp;

/**
 * Audio focus and call state helpers for the radio player. One call-state listener and one focus
 * listener are kept at a time.
 */
public class AudioServiceUtils {

	private static PhoneStateListener sCallStateListener;
	private static AudioManager.OnAudioFocusChangeListener sFocusListener;

	public interface AudioServiceListener {
		void audioServiceMediaPlayerStateChanged(MediaPlayer mp);
	}

	public interface IncomingCallsListener {
		void onCallStateChanged(boolean stateCalling);
	}

	/** Reports true while a call rings or is taken, false when the phone is idle again. */
	public static void listenForIncomingCalls(final IncomingCallsListener listener) {
		stopListeningForCalls();
		sCallStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				listener.onCallStateChanged(state != TelephonyManager.CALL_STATE_IDLE);
			}
		};
		telephony().listen(sCallStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	public static void stopListeningForCalls() {
		if (sCallStateListener != null) {
			telephony().listen(sCallStateListener, PhoneStateListener.LISTEN_NONE);
			sCallStateListener = null;
		}
	}

	public static boolean isTelephoneIdle() {
		return telephony().getCallState() == TelephonyManager.CALL_STATE_IDLE;
	}

	/**
	 * Takes the music focus for mp. When another app takes it, a playing mp is paused and the
	 * listener told; while another app only ducks it, mp plays lower.
	 */
	public static void requestAudioFocus(Context context, final MediaPlayer mp, final AudioServiceListener listener) {
		abandonAudioFocus(context);
		sFocusListener = new AudioManager.OnAudioFocusChangeListener() {
			public void onAudioFocusChange(int focusChange) {
				if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
					mp.setVolume(0.2f, 0.2f);
				} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
					mp.setVolume(1f, 1f);
				} else if (mp.isPlaying()) {
					mp.pause();
					listener.audioServiceMediaPlayerStateChanged(mp);
				}
			}
		};
		audio().requestAudioFocus(sFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	/** Gives the focus back; harmless when none is held. */
	public static void abandonAudioFocus(Context context) {
		if (sFocusListener != null) {
			audio().abandonAudioFocus(sFocusListener);
			sFocusListener = null;
		}
	}

	private static TelephonyManager telephony() {
		return (TelephonyManager) GApp.sInstance.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static AudioManager audio() {
		return (AudioManager) GApp.sInstance.getSystemService(Context.AUDIO_SERVICE);
	}
}
