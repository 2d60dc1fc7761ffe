/*
 * Drives a home-screen widget that shows one library item's thumbnail and title at a time, with
 * buttons to step through the widget list and to open the item. Clicks come back to this provider
 * as broadcasts carrying an action, the widget id and usually the shown issue id. onReceive finds
 * the neighbouring item in the list and calls updateWidget, which rebuilds the whole view and
 * re-registers every click intent. onUpdate and forceUpdateWidgets start each widget on the last
 * item of the list, and the only shared state is a cached overlay bitmap.
 */
package com.evsanor.pressreader.android;

import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.RemoteViews;

import com.evsanor.pressreader.android.core.MyLibraryItem;

import java.util.List;

public class MyLibraryWidgetProvider extends AppWidgetProvider {

	/**
	 * Extra key for the issue id of the item a widget currently shows; onReceive uses it to locate
	 * that item in the widget list.
	 */
	public static final String ISSUE_ID = ".ISSUE_ID";
	/**
	 * Action strings matched with equals in onReceive; every pending intent built in updateWidget
	 * carries one of them.
	 */
	public static final String ACTION_OPEN = ".OPEN";
	public static final String ACTION_NEXT = ".NEXT";
	public static final String ACTION_PREV = ".PREV";

	/**
	 * Overlay for unopened items, loaded from resources on first use and then reused by later
	 * redraws.
	 */
	private static volatile Bitmap		sOverlayPacket = null;


	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// updateWidget leaves this extra off the open intent for items that are not semi-ready, so
		// issueId can be null here.
		String issueId = intent.getStringExtra(ISSUE_ID);
		String action = intent.getAction();
		PendingIntent pendingIntent = null;
		if (action.equals(ACTION_OPEN)) {
			MyLibraryItem item = MyLibraryItem.findItem(issueId);
			// Missing or not semi-ready items fall through to the main screen.
			if (item != null && item.isSemiReady()) {
				if (item.isAdvice())
					pendingIntent = PendingIntent.getActivity(GApp.sInstance, 0, GApp.sInstance.getPageController()
							.getMyLibrary().putExtra("issue_id", item.getId()), PendingIntent.FLAG_ONE_SHOT);
				else {
					// The newspaper intent carries only a flag and no item id, so the item is
					// marked current here, before the launch.
					item.setAsCurrent();
					pendingIntent = PendingIntent.getActivity(GApp.sInstance, 0, GApp.sInstance.getPageController()
							.getNewspaperView().putExtra("FORCE_MYLIBRARY", true), PendingIntent.FLAG_ONE_SHOT);
				}
			} else pendingIntent = PendingIntent.getActivity(GApp.sInstance, 0, GApp.sInstance.getPageController().getMain(), PendingIntent.FLAG_ONE_SHOT);

			if (pendingIntent != null)
				try {
					// The one-shot pending intent is sent at once, so the activity is started from
					// within the broadcast.
					pendingIntent.send();
				} catch (CanceledException e) {
					e.printStackTrace();
				}
		} else
			if (action.equals(ACTION_NEXT)) {
				MyLibraryItem next = null;
				List<MyLibraryItem> items = MyLibraryItem.getForWidgetItems();
				// wraps around to the first item after the last one
				for (int i = 0; i < items.size(); i++) {
					if (items.get(i).getIssueId().equals(issueId)) {
						// With three items and the shown one at index 2, next becomes index 0; if
						// the id is not in the list, next stays null.
						if (i == items.size() - 1) {
							next = items.get(0);
						} else {
							next = items.get(i + 1);
						}
					}
				}
				final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			  // An empty list still redraws with a null item, which leaves the bare layout; an
			  // unknown id in a non-empty list changes nothing.
			  if (next != null || items.size() == 0) {
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
					updateWidget(context, appWidgetManager, appWidgetId, next);
		    }
			} else
				if (action.equals(ACTION_PREV)) {
					MyLibraryItem previous = null;
					List<MyLibraryItem> items = MyLibraryItem.getForWidgetItems();
					// wraps around to the last item before the first one
					for (int i = 0; i < items.size(); i++) {
						if (items.get(i).getIssueId().equals(issueId)) {
							// With three items and the shown one at index 0, previous becomes
							// index 2.
							if (i == 0) {
								previous = items.get(items.size() - 1);
							} else {
								previous = items.get(i - 1);
							}
						}
					}
					final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				  if (previous != null || items.size() == 0) {
						AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
						updateWidget(context, appWidgetManager, appWidgetId, previous);
				  }
				}
		// Standard widget broadcasts such as updates are dispatched from here to onUpdate and the
		// other callbacks.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			List<MyLibraryItem> totalItems = MyLibraryItem.getForWidgetItems();
			MyLibraryItem item = null;
			// An empty list gives a null item, so the widget gets the layout with only the open
			// click target.
			if (totalItems.size() > 0) 
				item = totalItems.get(totalItems.size() - 1);
			updateWidget(context, appWidgetManager, appWidgetId, item);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	private static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, MyLibraryItem item) {

		// A fresh RemoteViews replaces the widget's whole state, so every image, text and click
		// intent must be set again on each call.
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.mylibrary_widget);
		if (item != null && item.hasThumbnail()) {
			try {
				Bitmap thumbnail = BitmapFactory.decodeFile(item.getThumbnailFile().getAbsolutePath(),
						GApp.sInstance.createBitmapFactoryOptions(false));
				final int width = context.getResources().getDimensionPixelSize(R.dimen.widget_mylibrary_width);
				final float height = context.getResources().getDimensionPixelSize(R.dimen.widget_mylibrary_height);
				// The image keeps the thumbnail's aspect ratio but is capped at the widget height:
				// width 200, limit 300 and a 400x800 thumbnail give 200x300, cutting off the
				// bottom.
				Bitmap bitmap = Bitmap.createBitmap(width, (int) Math.min(height, (float) thumbnail.getHeight() * width / thumbnail.getWidth()),
						thumbnail.getConfig());
	
	
				Canvas canvas = new Canvas(bitmap);
	
	      Paint drawPaint = new Paint();
	      drawPaint.setAntiAlias(true);
	      drawPaint.setFilterBitmap(true);
	      if (item.isOpened() || item.isAdvice()) {
	      	Matrix m = new Matrix();
	      	// Scales the thumbnail so that it fills the bitmap width exactly.
	      	float scale = (float) bitmap.getWidth() / (float) thumbnail.getWidth();
	      	m.setScale(scale, scale);
	        canvas.drawBitmap(thumbnail, m, drawPaint);
	      } else {
	      	// unopened issues are drawn inside a plastic bag overlay
	      	if (sOverlayPacket == null)
	      		sOverlayPacket = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.plastic_bag)).getBitmap();
	      	// The extra 10 pixels shrink the cover slightly, and the 8-pixel shift leaves a margin
	      	// for the bag: bitmap 200 and thumbnail 190 give scale 1.0, drawn at 8,8.
	      	float scale = (float) bitmap.getWidth() / (float) (thumbnail.getWidth() + 10);
	      	Matrix m = new Matrix();
	      	m.setScale(scale, scale);
	      	m.postTranslate(8, 8);
	        canvas.drawBitmap(thumbnail, m, drawPaint);
	      	// setScale resets the matrix and drops the translation, so the overlay is drawn from
	      	// the origin and stretched to the full width.
	      	scale = (float) bitmap.getWidth() / (float) sOverlayPacket.getWidth();
	      	m.setScale(scale, scale);
	        canvas.drawBitmap(sOverlayPacket, m, drawPaint);
	      }
  	
	      // Only the composed bitmap is handed to the views, so the decoded thumbnail can be freed
	      // here.
	      thumbnail.recycle();
	      
				views.setImageViewBitmap(R.id.widget_item, bitmap);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// This is outside the try, so the title is still shown when decoding or drawing fails.
			views.setTextViewText(R.id.widget_title, item.getTitle());
			views.setViewVisibility(R.id.widget_title, View.VISIBLE);
		}

		// Only semi-ready items put their issue id on the open broadcast. The widget id is the
		// request code, so each widget's buttons keep their own pending intents and extras.
		if (item != null && item.isSemiReady())
			views.setOnClickPendingIntent(R.id.widget_item, PendingIntent.getBroadcast(context, appWidgetId,
					new Intent(context, MyLibraryWidgetProvider.class)
							.setAction(ACTION_OPEN)
							.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
							.putExtra(ISSUE_ID, item.getIssueId()),
					PendingIntent.FLAG_UPDATE_CURRENT));
		else
			views.setOnClickPendingIntent(R.id.widget_item, PendingIntent.getBroadcast(context, appWidgetId,
					new Intent(context, MyLibraryWidgetProvider.class)
							.setAction(ACTION_OPEN)
							.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId),
					PendingIntent.FLAG_UPDATE_CURRENT));

		// Next and previous targets are wired only when an item is shown.
		if (item != null) {
			// All three broadcasts use the widget id as request code but differ in action, so they
			// stay separate pending intents, and FLAG_UPDATE_CURRENT refreshes their issue id on
			// each redraw.
			views.setOnClickPendingIntent(R.id.widget_next, PendingIntent.getBroadcast(context, appWidgetId,
					new Intent(context, MyLibraryWidgetProvider.class)
							.setAction(ACTION_NEXT)
							.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
							.putExtra(ISSUE_ID, item.getIssueId()),
					PendingIntent.FLAG_UPDATE_CURRENT));
			views.setOnClickPendingIntent(R.id.widget_prev, PendingIntent.getBroadcast(context, appWidgetId,
					new Intent(context, MyLibraryWidgetProvider.class)
							.setAction(ACTION_PREV)
							.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
							.putExtra(ISSUE_ID, item.getIssueId()),
					PendingIntent.FLAG_UPDATE_CURRENT));
			// The arrows are made visible only when there is more than one item to step through;
			// otherwise the layout's own visibility applies.
			if (MyLibraryItem.getForWidgetItems().size() > 1) {
				views.setViewVisibility(R.id.widget_next, View.VISIBLE);
				views.setViewVisibility(R.id.widget_prev, View.VISIBLE);
			}

		}
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Refreshes all placed widgets on request from other code. Unlike onUpdate, an empty list
	 * shows the splash image and the app label instead of the bare layout.
	 */
	public static void forceUpdateWidgets(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// Ids of every placed instance of this provider.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MyLibraryWidgetProvider.class));
		for (int appWidgetId : appWidgetIds) {
			List<MyLibraryItem> totalItems = MyLibraryItem.getForWidgetItems();
			if (totalItems.size() > 0) {
				MyLibraryItem item = totalItems.get(totalItems.size() - 1);
				updateWidget(context, appWidgetManager, appWidgetId, item);
			} else {
				RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.mylibrary_widget);
				views.setImageViewResource(R.id.widget_item, R.drawable.widget_splash_screen);
				views.setTextViewText(R.id.widget_title, context.getString(R.string.app_label));
				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
		}
	}

}
