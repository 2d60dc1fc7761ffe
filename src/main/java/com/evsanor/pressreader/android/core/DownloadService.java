/*
 * A bound Android service that downloads library items in the background and reports their
 * progress to clients through Messenger messages. Clients register a reply Messenger, then send
 * start and stop requests, which IncomingHandler routes to the download methods. startDownloading
 * hands each item to a four-thread pool after attaching a progress listener. That listener
 * refreshes one combined ongoing notification, posts a completion notification when an item is
 * ready, and forwards progress to every registered client. While auto-delivery is on, mHandler
 * re-posts a check every five minutes that refreshes the item list and starts any item that is not
 * yet ready.
 */
package com.evsanor.pressreader.android.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.RemoteViews;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.MyLibraryWidgetProvider;
import com.evsanor.pressreader.android.R;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadService extends Service {
	/**
	 * Reply Messengers of registered clients, in registration order; an entry is dropped when a
	 * send to it throws RemoteException.
	 */
	private ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	/**
	 * Core and maximum are both 4 with an unbounded queue, so at most four items download at once;
	 * the rest wait in order. Once the service is destroyed the pool is shut down, and a download
	 * asked after that is dropped (the next service starts every item that is not ready).
	 */
	private ThreadPoolExecutor mThreads = new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
			new ThreadPoolExecutor.DiscardPolicy()); 
	/**
	 * Built on the first call to updateDownloadNotification and kept, so later calls only change
	 * its progress bar and title text.
	 */
	private volatile Notification mDownloadNotification = null;

	/**
	 * Target we publish for clients to send messages to IncomingHandler.
	 */
	private final Messenger mMessenger = new Messenger(new IncomingHandler());
	
	/**
	 * Completion notification ID; each finished item replaces the previous completion notice.
	 */
	public static final int NOTIFICATION_DOWNLOAD_ID = 1;
	public static final int NOTIFICATION_DOWNLOADING_ID = 2;
	
	/**
	 * Codes 1 to 4 and 7 travel from client to service; 5 and 6 travel from service to client,
	 * with arg1 the item id and arg2 the progress.
	 */
	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;
	public static final int MSG_START_DOWNLOADING = 3;
	public static final int MSG_STOP_DOWNLOADING = 4;
	public static final int MSG_DOWNLOAD_PROGRESS = 5;
	public static final int MSG_DOWNLOAD_COMPLETE = 6;
	public static final int MSG_CHECK_DELIVERY_QUEUE = 7;
	
	private static final int DELIVERY_QUEUE_CHECK_INTERVAL = 5*60*1000; // 5 minutes

	/**
	 * Handler of incoming messages from clients.
	 */
	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_REGISTER_CLIENT:
					mClients.add(msg.replyTo);
					break;
				case MSG_UNREGISTER_CLIENT:
					mClients.remove(msg.replyTo);
					break;
				case MSG_START_DOWNLOADING:
					// arg1 is the item id; a negative id means every item that is not ready.
					startDownloading(msg.arg1, false);
					break;
				case MSG_STOP_DOWNLOADING:
					stopDownloading(msg.arg1);
					break;
				// Re-reads the auto-delivery setting, which arms the periodic check if on (unless
				// one is already pending) or cancels it if off.
				case MSG_CHECK_DELIVERY_QUEUE:
					initPeriodicChanges();
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}
	
	/**
	 * Timer handler, kept apart from IncomingHandler, so only this one refreshes and downloads; a
	 * client's MSG_CHECK_DELIVERY_QUEUE only re-arms or cancels the timer.
	 */
	private final Handler mHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			if(msg.what == MSG_CHECK_DELIVERY_QUEUE) {
				MyLibraryItem.refreshItemsList(new MyLibraryItem.OnItemsListUpdatedListener() {
					@Override
					public void onItemsListUpdated(boolean error) {
						startDownloading(-1, false);
					}
				});
				
				// The message being handled is no longer pending, so this queues the next check
				// five minutes on, unless auto-delivery has been turned off.
				initPeriodicChanges();
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void onCreate() {
		// On creation every unready item starts with infinitely set to true, unlike downloads that
		// clients request.
		startDownloading(-1, true);
		initPeriodicChanges();
	}
	
	private void initPeriodicChanges() {
		if(GApp.sInstance.getUserSettings().isAutoDelivery()) {
			// The guard keeps repeated setting checks from stacking several pending timers.
			if (!mHandler.hasMessages(MSG_CHECK_DELIVERY_QUEUE))
				mHandler.sendEmptyMessageDelayed(MSG_CHECK_DELIVERY_QUEUE, DELIVERY_QUEUE_CHECK_INTERVAL);
		}
		else {
			mHandler.removeMessages(MSG_CHECK_DELIVERY_QUEUE);
		}
	}

	@Override
	public void onDestroy() {
		mHandler.removeMessages(MSG_CHECK_DELIVERY_QUEUE);
		mThreads.shutdown();
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}
	
	private void startDownloading(final int newsId, final boolean infinitely) {
		// A plain thread does the item lookup off the handler's thread; the downloads themselves
		// go to mThreads.
		new Thread() {
			public void run() {
				if (newsId < 0) {
					for (MyLibraryItem item : MyLibraryItem.getItems()) {
						if (!item.isReady()) {
							startItemDownloading(item, infinitely);
						} 
					}
				} else {
					// findItemById may return null; startItemDownloading ignores a null item.
					startItemDownloading(MyLibraryItem.findItemById(newsId), infinitely);
				}
			}			
		}.start();
	}
	
	private void stopDownloading(int newsId) {
		if (newsId < 0) {
			for (MyLibraryItem item : MyLibraryItem.getItems()) {
				// The listener is removed before stopping, so this item sends no further progress
				// to clients or to the notification.
				item.removeOnDownloadProgressListener();
				item.stopDownloading();
			}
		} else {
			MyLibraryItem item = MyLibraryItem.findItemById(newsId);
			if (item == null) {
				return;
			}
			item.removeOnDownloadProgressListener();
			item.stopDownloading();
		}
		
		// Refresh so that stopped items leave the progress total, or the notification is
		// cancelled.
		updateDownloadNotification();
	}
	
	/**
	 * Synchronized so concurrent callers build and update the single shared notification one at a
	 * time.
	 */
	private synchronized void updateDownloadNotification() {
		NotificationManager notificationManager = 
			(NotificationManager)getSystemService(NOTIFICATION_SERVICE); 
		
		if (mDownloadNotification == null) {
			Context context = this.getApplicationContext();
			Intent notificationIntent = GApp.sInstance.getPageController().getMyLibrary();
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			mDownloadNotification = new Notification(android.R.drawable.stat_sys_download, getString(R.string.downloading_new_issue), System.currentTimeMillis());
			mDownloadNotification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
			mDownloadNotification.contentView = new RemoteViews(context.getPackageName(), R.layout.notification_download_progress);
			mDownloadNotification.contentIntent = contentIntent;
		}

		// Each counted item adds its progress and 100 to the maximum. For example, two items at 30
		// and 70 give 100 out of 200: a half-full bar titled "A, B".
		int progress = 0;
		int maxProgress = 0;

		StringBuilder titles = new StringBuilder();
		
		for (MyLibraryItem item : MyLibraryItem.getItems()) {
			// The non-short-circuit & still checks all three conditions; only downloading,
			// non-advice, unready items count.
			if (item.isDownloading() & !item.isAdvice() & !item.isReady()) {
				progress += item.getProgress();
				maxProgress += 100;
				// maxProgress passes 100 from the second item on, so a separator goes before every
				// title except the first.
				if(maxProgress > 100)
					titles.append(", ");
				titles.append(item.getTitle());
			}
		}

		// The ongoing notification is cancelled when no item was counted or every counted item is
		// at 100.
		if (maxProgress <= 0 || progress >= maxProgress) {
			notificationManager.cancel(NOTIFICATION_DOWNLOADING_ID);
		} else {
			mDownloadNotification.contentView.setProgressBar(R.id.progress, maxProgress, progress, false); 
			mDownloadNotification.contentView.setTextViewText(R.id.title, titles.toString());
			notificationManager.notify(NOTIFICATION_DOWNLOADING_ID, mDownloadNotification);
		}
	}
		
	private void startItemDownloading(final MyLibraryItem item, final boolean infinitely) {
		if (item != null) {
			// Replaces any earlier listener on this item, so a repeated start keeps a single
			// reporter.
			item.setOnDownloadProgressListener(new MyLibraryItem.OnDownloadProgressListener() {				
				@Override
				public void onDownloadProgress(int p) {					
					
					updateDownloadNotification();
					
					final Context context = getApplicationContext();
					// Widgets are refreshed for every ready item, advice included; only non-advice
					// items get a completion notification.
					if (item.isReady()) {
						MyLibraryWidgetProvider.forceUpdateWidgets(context);
					}
					
					if (item.isReady() && !item.isAdvice()) {
						Intent i = GApp.sInstance.getPageController().getMyLibrary();						
						long id = item.getId();
						i.putExtra("issue_id", id);

						// Request code 0 with FLAG_UPDATE_CURRENT means the latest finished item's
						// issue_id replaces the extras of any earlier pending intent.
						final PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

						NotificationManager notificationManager = 
								(NotificationManager) DownloadService.this.getSystemService(NOTIFICATION_SERVICE);

						Notification n = new Notification.Builder(context)
								.setSmallIcon(R.drawable.statusbar_paper)
								.setTicker(String.format(DownloadService.this.getString(R.string.download_issue_complete), item.getTitle()))
								.setWhen(System.currentTimeMillis())
								.setContentTitle(DownloadService.this.getString(R.string.app_name))
								.setContentText(String.format(DownloadService.this.getString(R.string.download_issue_complete), item.getTitle()))
								.setContentIntent(pi)
								.build();

						notificationManager.notify(NOTIFICATION_DOWNLOAD_ID, n);
					}

					// Dead clients are removed in place, so the index only advances on success
					int i = 0;
					while (i < mClients.size()) {
						Messenger client = mClients.get(i);
						try {
							// The long id is narrowed to int to fit arg1; arg2 carries the
							// progress value p.
							client.send(Message.obtain(null, MSG_DOWNLOAD_PROGRESS, (int)item.getId(), p));
							
							if (item.isReady()) {
								client.send(Message.obtain(null, MSG_DOWNLOAD_COMPLETE, (int)item.getId(), 0));
							}
							i++;
						} catch (RemoteException e) {
							mClients.remove(i);
						}
					}
				}
			});

			// Queued on the pool, where at most four item downloads run at once.
			mThreads.execute(new Runnable() {
				@Override
				public void run() {
					// Background priority, so downloads yield to foreground work.
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					item.download(infinitely);
				}
			});

		}
	}
}
