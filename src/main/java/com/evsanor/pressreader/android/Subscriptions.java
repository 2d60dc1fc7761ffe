/*
 * Shows one list whose row 0 is an auto-delivery checkbox and whose later rows are the user's
 * subscriptions, so list position p maps to index p - 1. The subscriptions are read on a worker
 * thread, and the finished list is swapped in through a runnable posted to the HandlerHolder
 * handler, which then refreshes the adapter. Tapping a subscription offers to end it and reloads
 * the list once that is processed. The download service helper is bound for the activity's whole
 * life, so that switching auto delivery can start or stop periodic checking.
 */
package com.evsanor.pressreader.android;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.DownloadServiceHelper;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.Subscription;

import java.util.ArrayList;
import java.util.List;

/**
 * Auto-delivery setting and the user's current subscriptions: the first row switches automatic
 * delivery, each further row is a subscription that a tap offers to end.
 */
public class Subscriptions extends ListActivity {

	/**
	 * Starts empty, so the adapter shows the no-items row until a load finishes; the list is
	 * replaced as a whole and never changed in place.
	 */
	private List<Subscription> mSubscriptions = new ArrayList<Subscription>();
	private DownloadServiceHelper mHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscriptions);
		setTitle(R.string.pref_autodelivery);
		setListAdapter(new SubscriptionsListAdapter());
		// Unbound again in onDestroy; the checkbox listener depends on it.
		mHelper = new DownloadServiceHelper(this);
		mHelper.bindService();
		load();
	}

	@Override
	protected void onDestroy() {
		mHelper.unbindService();
		super.onDestroy();
	}

	/** Reads the subscriptions in the background and shows them. */
	private void load() {
		new Thread() {
			public void run() {
				List<Subscription> subscriptions = null;
				try {
					// A failed read leaves loaded null, and the rows already shown stay unchanged.
					subscriptions = Subscription.getAll();
				} catch (Exception e) {
					e.printStackTrace();
				}
				final List<Subscription> loaded = subscriptions;
				HandlerHolder.getHandler().post(new Runnable() {
					public void run() {
						// The swap and the adapter refresh happen together in the posted runnable,
						// never on the worker thread.
						if (loaded != null && !isFinishing()) {
							mSubscriptions = loaded;
							((BaseAdapter) getListAdapter()).notifyDataSetChanged();
						}
					}
				});
			}
		}.start();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Row 0 is the checkbox, and with no subscriptions row 1 is only the placeholder, so
		// neither has anything to end.
		if (position == 0 || mSubscriptions.isEmpty()) {
			return;
		}
		// Position 1 maps to index 0.
		final Subscription subscription = mSubscriptions.get(position - 1);
		new AlertDialog.Builder(this)
			.setTitle(subscription.getTitle())
			.setPositiveButton(R.string.btn_unsubscribe, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Subscription.manageSubscriptions(subscription.getCid(), false, false, false, false, new Subscription.OnSubscriptionProcessedListener() {
						public void onSubscriptionProcessed() {
							// Reloads, so that the list shows the server's state once processing
							// completes.
							load();
						}
					});
				}
			})
			.setNegativeButton(R.string.btn_cancel, null)
			.show();
	}

	private class SubscriptionsListAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

		@Override
		public int getCount() {
			// The auto-delivery row, then the subscriptions or one row telling there are none.
			return 1 + Math.max(1, mSubscriptions.size());
		}

		public Object getItem(int position) {
			// Rows carry no item objects; the activity indexes mSubscriptions directly.
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == 0) {
				// convertView is never reused, so each call inflates a new row and a checkbox view
				// cannot be handed back for a text row, or the reverse.
				CheckBox checkBox = (CheckBox) LayoutInflater.from(Subscriptions.this).inflate(R.layout.dataaccess, parent, false);
				checkBox.setText(R.string.pref_autodelivery_caption);
				// The state is set before the listener is attached, so showing the stored value
				// does not fire onCheckedChanged.
				checkBox.setChecked(GApp.sInstance.getUserSettings().isAutoDelivery());
				checkBox.setOnCheckedChangeListener(this);
				return checkBox;
			}
			TextView row = (TextView) LayoutInflater.from(Subscriptions.this).inflate(android.R.layout.simple_list_item_1, parent, false);
			if (mSubscriptions.isEmpty()) {
				row.setText(R.string.current_subscriptions_noitems);
			} else {
				row.setText(mSubscriptions.get(position - 1).getTitle());
			}
			return row;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The setting is stored before the helper is asked to start or stop periodic checking.
			GApp.sInstance.getUserSettings().setAutoDelivery(isChecked);
			mHelper.startStopPeriodicChecking();
		}
	}
}
