package com.evsanor.pressreader.android.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class DownloadServiceHelper {
		
	public static interface OnDownloadProgressListener {
		public void onDownloadProgress(long id, int progress);
	}

	private OnDownloadProgressListener mOnDownloadProgressListener;
	
	public void setOnDownloadProgressListener(OnDownloadProgressListener l) {
		mOnDownloadProgressListener = l;
	}
	
	public void removeOnDownloadProgressListener() {
		mOnDownloadProgressListener = null;
	}
	
	public static interface OnDownloadCompleteListener {
		public void onDownloadComplete(long id);
	}

	private OnDownloadCompleteListener mOnDownloadCompleteListener;
	
	public void setOnDownloadCompleteListener(OnDownloadCompleteListener l) {
		mOnDownloadCompleteListener = l;
	}
	
	public void removeOnDownloadCompleteListener() {
		mOnDownloadCompleteListener = null;
	}
	
	private Messenger mService = null;
	private boolean mIsBound = false;
	private Activity mActivity;

	public DownloadServiceHelper(Activity activity) {
		mActivity = activity;
	}
	
	public void bindService() {		

		// Records only that the bind was accepted; mService stays null until onServiceConnected
		// runs.
		mIsBound = mActivity.bindService(new Intent(mActivity, DownloadService.class), mConnection, Context.BIND_AUTO_CREATE);
		Log.i("DownloadServiceHelper", String.format("%s", mIsBound));
	}

	public void unbindService() {
		if (mIsBound) {
			// If we have received the service, and hence registered with it, then now is the time to unregister.
			if (mService != null) {
				try {
					Message msg = Message.obtain(null, DownloadService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service has crashed.
					e.printStackTrace();
				}
			}
			// Detach our existing connection.
			mActivity.unbindService(mConnection);
			mIsBound = false;
		}
	}
	
	public void startDownloading() {
		startDownloading(-1);
	}

	public void startDownloading(final long id) {
		if (mService == null) {
			// While bound but not connected, this retries once a second until onServiceConnected
			// sets mService; each Timer ends its thread once it has run.
			if (mIsBound) {
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() { @Override public void run() { timer.cancel(); startDownloading(id); }}, 1000);
			}
		} else {		
			try {
				// The id is narrowed to int to fit arg1; -1 asks the service for every item that
				// is not ready.
				mService.send(Message.obtain(null, DownloadService.MSG_START_DOWNLOADING, (int)id, 0));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void stopDownloading() {
		// Not connected: there is nothing to stop.
		if (mService == null) {
			return;
		}
		try {
			// -1 stops every item.
			mService.send(Message.obtain(null, DownloadService.MSG_STOP_DOWNLOADING, -1, 0));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void stopDownloading(final long id) {
		if (mService == null) {
			return;
		}
		try {
			mService.send(Message.obtain(null, DownloadService.MSG_STOP_DOWNLOADING, (int)id, 0));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The service re-reads the auto-delivery setting, then starts or cancels its periodic check.
	 * While not connected it is asked on connecting.
	 */
	public void startStopPeriodicChecking() {
		if (mService == null) {
			return;
		}
		try {
			mService.send(Message.obtain(null, DownloadService.MSG_CHECK_DELIVERY_QUEUE));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DownloadService.MSG_DOWNLOAD_PROGRESS:
					if (mOnDownloadProgressListener != null) {
						// arg1 holds the id as an int, widened back to long here.
						mOnDownloadProgressListener.onDownloadProgress(msg.arg1, msg.arg2);
					}
					break;
				case DownloadService.MSG_DOWNLOAD_COMPLETE:
					if (mOnDownloadCompleteListener != null) {
						mOnDownloadCompleteListener.onDownloadComplete(msg.arg1);
					}
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}

	/**
	 * Target the service sends its messages to, handled by IncomingHandler.
	 */
	private final Messenger mMessenger = new Messenger(new IncomingHandler());
	
	/**
	 * Class for interacting with the main interface of the service.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established; wrap the raw binder in a Messenger to talk to the service.
			mService = new Messenger(service);

			// We want to monitor the service for as long as we are
			// connected to it.
			try {
				Message msg = Message.obtain(null,
						DownloadService.MSG_REGISTER_CLIENT);
				// The service sends progress to replyTo, and removes this same Messenger on
				// unregister.
				msg.replyTo = mMessenger;
				mService.send(msg);
				// The setting may have changed before the connection came.
				mService.send(Message.obtain(null, DownloadService.MSG_CHECK_DELIVERY_QUEUE));
			} catch (RemoteException e) {
				// In this case the service has crashed before we could even do anything with it; we can count on soon being
				// disconnected (and then reconnected if it can be restarted) so there is no need to do anything here.
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// With mService null again, startDownloading keeps retrying while bound, until a
			// reconnect.
			mService = null;
		}
	};	
}
