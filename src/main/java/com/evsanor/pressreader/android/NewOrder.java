/*
 * Lets the user order one issue of a newspaper picked on a calendar, and toggle subscription,
 * supplement inclusion and favorite status for that title. onCreate splits the incoming issue
 * string into a four-character cid and a yyyyMMdd date, looks up the newspaper, and starts
 * FetchDataTask. That task fills the shared mResult and mIssueDates off the UI thread behind a
 * progress dialog. On success updateViews binds the calendar, thumbnail, checkboxes and buttons to
 * mResult; on failure a retry/cancel dialog appears. Confirming hands mResult to an order helper,
 * and a completed order is written to recent history and returned to the caller through the
 * RESULT_* extras.
 */
package com.evsanor.pressreader.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.sax.EndTextElementListener;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.GeneralInfo;
import com.evsanor.pressreader.android.core.GlobalConfiguration;
import com.evsanor.pressreader.android.core.GoogleAnalytics;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.ImageLoaderManager;
import com.evsanor.pressreader.android.core.MyLibraryItem;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.OrderHelper;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.RecentItem;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.Subscription;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.trx.RecentItemsDbAdapter;
import com.evsanor.pressreader.android.utils.NewspaperUtils;
import com.evsanor.pressreader.android.view.CalendarView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NewOrder extends Activity {
	
	/**
	 * Keys for the result intent set after a successful order; the date extra holds a Date, which
	 * putExtra stores as a Serializable.
	 */
	public static final String RESULT_CID = "new_order_result_cid";
	public static final String RESULT_SELECTED_DATE = "new_order_selected_date";
	public static final String RESULT_IS_SUBSCRIPTION = "new_order_is_subscription";

	/**
	 * Single slot for whichever progress dialog is current; the fetch task and both subscription
	 * toggles assign it, and dismissProgressDialog or onPause clear it.
	 */
	private volatile Dialog mProgressDialog;
	/**
	 * Order state (cid, selected date, subscription, supplements and favorite flags): parsed in
	 * onCreate, completed by fetchData, changed by the checkboxes and read by confirmOrder.
	 */
	private OrderHelper.Result mResult;
	private String mIssueString;

	private Newspaper mTitle;
	private CalendarView mCalendarView;
	/**
	 * Blocks re-entry into confirmOrder until the order completes or the already-in-library dialog
	 * is acknowledged.
	 */
	private boolean mProcessing;
	/**
	 * Display density, used to turn dp into pixels for the star's padding.
	 */
	private float mScale;
	private ImageLoaderManager ilm = new ImageLoaderManager();
	/**
	 * Calendar state saved across a configuration change; setData consumes it once and it is then
	 * cleared.
	 */
	private CalendarView.State mState;
	private Handler mHandler;
	/**
	 * Dates that have issues for this cid; it stays null until fetchData finishes, and while it is
	 * null the calendar is not given data.
	 */
	private List<Date> mIssueDates;
	private Bitmap mThumbnailBitmap;
	
	public void onCheckboxClicked(View v) {

		
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The caller must pass this extra; parseIssueString needs at least 12 characters in it.
		mIssueString = getIntent().getExtras().getString("new_order_issue");
		
		mScale = getResources().getDisplayMetrics().density;
		
		mResult = parseIssueString(mIssueString);
		
		// An unknown cid for the active service closes the activity before any layout is set.
		mTitle = Newspaper.getNewspaper(Service.getActive().getId(), mResult.getCid());
		
		
		if (mTitle == null) {
			finish();
			return;
		}

		setContentView(R.layout.order);
		// Smart Edition builds hide the favorite star.
		if (GeneralInfo.isSmartEdition()) {
			findViewById(R.id.star).setVisibility(View.GONE);
		}
		
		mCalendarView = (CalendarView) findViewById(R.id.calendarView);
		setTitle(mTitle.getTitle());
		
		// Network and database work runs in FetchDataTask; views are bound only after it returns.
		new FetchDataTask().execute(mIssueString);
	}
    
    /**
     * Dismisses and forgets any progress dialog when the activity leaves the foreground, so a
     * later dismissProgressDialog from a subscription callback finds nothing left to dismiss.
     */
    protected void onPause() {
        super.onPause();
        if (mProgressDialog != null) {
        	if (mProgressDialog.isShowing())
        		mProgressDialog.dismiss();
        	mProgressDialog = null;
        }
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mState = mCalendarView == null ? null : mCalendarView.getState();
		setContentView(R.layout.order);
		if (GeneralInfo.isSmartEdition()) {
			findViewById(R.id.star).setVisibility(View.GONE);
		}
		updateViews();
	}
	
	/**
	 * Unlike onPause, it skips dismiss() while the activity is finishing, but it clears the
	 * reference either way.
	 */
	private void dismissProgressDialog() {
	    if (mProgressDialog != null) {
            if (mProgressDialog.isShowing() && !isFinishing())
            	mProgressDialog.dismiss();
            mProgressDialog = null;
    	}
	}
	
	/**
	 * In landscape the thumbnail becomes a square whose side is the calendar box's unconstrained
	 * measured height minus 60 px.
	 */
	private void resizeThumbnailView(int wnew) {
		final ImageView thumbnailView = (ImageView) findViewById(R.id.order_thumbnail);

		if (thumbnailView != null) {
			if (GApp.sInstance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (mCalendarView.getWidth() > 0) {
				}
			} else
			if (GApp.sInstance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				View v = findViewById(R.id.calendar_box);
				if (v != null) {
					v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
					// Example: a box measuring 400 px tall gives w = 400 - 40 - 20 = 340, so the
					// thumbnail is 340x340.
					int w = v.getMeasuredHeight() - 40 - 20;
					thumbnailView.getLayoutParams().height = w;
					thumbnailView.getLayoutParams().width = w;
				}
			}
			
		}
	}
	
	/**
	 * Binds a freshly inflated layout. It looks up the calendar again, wires its listeners, passes
	 * it data and any saved state, loads the thumbnail for the selected date, then sets the
	 * checkbox states and attaches the button and checkbox listeners. It runs after a successful
	 * fetch and after each configuration change.
	 */
	private void updateViews() {
		TextView title = (TextView) findViewById(R.id.order_title);
		if (title != null) {
			title.setText(mTitle.getTitle());
		}
		mCalendarView = (CalendarView) findViewById(R.id.calendarView);
		
		final ImageView thumbnailView = (ImageView) findViewById(R.id.order_thumbnail);

		// Picking a date stores it in mResult and reloads the thumbnail for that date with the
		// spinner shown.
		mCalendarView.setListener(new CalendarView.Listener() {

			@Override
			public void onDateSelected(Date date) {
				if (mResult != null) {
					mResult.setSelectedDate(date);
				}
				if (thumbnailView != null) {
					resizeThumbnailView(0);

					ilm.loadThumbnail(thumbnailView, mTitle, mResult.getSelectedDate(), false, GlobalConfiguration.PRELOAD_THUMBNAIL_WIDTH);
					
					View spinnerView = findViewById(R.id.localstore_thumbnail_spinner);
					spinnerView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onSizeChanged(int w, int h, int oldw, int oldh) {
				resizeThumbnailView(w);
			}
			
		});

		// The calendar gets data only after fetchData has produced issue dates, and the saved
		// state is consumed at that point.
		if (mResult != null && mResult.getSelectedDate() != null && mIssueDates != null) {
			mCalendarView.setData(mResult.getSelectedDate(), mIssueDates, mState);
			mState = null;
		}
		if (thumbnailView != null) {
			resizeThumbnailView(0);
			ilm.loadThumbnail(thumbnailView, mTitle, mResult.getSelectedDate(), false, GlobalConfiguration.PRELOAD_THUMBNAIL_WIDTH);
			View spinnerView = findViewById(R.id.localstore_thumbnail_spinner);
			spinnerView.setVisibility(View.VISIBLE);
		}

		// Checkbox states are set before the listeners below are attached, so these setChecked
		// calls trigger no subscription or favorite requests.
		updateView();

		findViewById(R.id.order_btn_cancel).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		findViewById(R.id.order_btn_ok).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				confirmOrder();
			}
		});
		
		
		((CheckBox)findViewById(R.id.order_cb_subscribe)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Toggling subscribe sends the new flag together with the current supplements
				// setting, and a non-dismissable-on-touch progress dialog stays up until the
				// completion callback.
				mResult.setSubscription(isChecked);
				mProgressDialog = GApp.sInstance.getUserNotification().showProgressDialog(NewOrder.this, "", getString(R.string.dlg_processing), true, true, null);
				mProgressDialog.setCanceledOnTouchOutside(false);
				Subscription.manageSubscriptions(mResult.getCid(), mResult.isIncludeSupplements(), false, mResult.isSubscription(), mResult.isIncludeSupplements(), new Subscription.OnSubscriptionProcessedListener() {
					public void onSubscriptionProcessed() {
						dismissProgressDialog();
					}
				});
			}
		});
		
		
		((CheckBox)findViewById(R.id.order_cb_include_supplements)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A server call is needed only when already subscribed; otherwise the change only
				// affects what a later order includes.
				mResult.setIncludeSupplements(isChecked);
				if (mResult.isSubscription()) {
					mProgressDialog = GApp.sInstance.getUserNotification().showProgressDialog(NewOrder.this, "", getString(R.string.dlg_processing), true, true, null);
					mProgressDialog.setCanceledOnTouchOutside(false);
					Subscription.manageSubscriptions(mResult.getCid(), !mResult.isIncludeSupplements(), true, true, mResult.isIncludeSupplements(), new Subscription.OnSubscriptionProcessedListener() {
						public void onSubscriptionProcessed() {
							dismissProgressDialog();
						}
					});
				}
			}
		});
		
		((CheckBox)findViewById(R.id.star)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
				// The flag is set locally at once, and the server request runs on a plain
				// background thread.
				mResult.setIsFavorite(isChecked);
				
				if (!TextUtils.isEmpty(mResult.getCid())) {

					new Thread() {
						public void run() {
							try {
								
								// A removal is written to the local database before the request;
								// an addition is stored only for the cid that the server echoes
								// back in its response.
								if (!isChecked) {
									//remove from favorites
									GApp.sInstance.getNewspaperDbAdapter().updateFavorite(mResult.getCid(), isChecked);
								}
								
								// The body is two XML fragments; e.g. cid ABCD being checked gives
								// <CID>ABCD</CID><add-favorites>1</add-favorites>.
								String request = "<CID>" + mResult.getCid() + "</CID>";
								request += "<add-favorites>" + (isChecked ? "1" : "0") + "</add-favorites>";
								
								HttpRequestHelper helper = new HttpRequestHelper("manage-favorites");
								helper.setRequestBody(request);
					
								helper.getResponseElement().getChild("cid").setEndTextElementListener(new EndTextElementListener(){
								    public void end(String body) {
								    	if (isChecked) {
								    		GApp.sInstance.getNewspaperDbAdapter().updateFavorite(body, true);
								    	}
								    }
								});
					
								helper.sendRequest();
							} catch (Exception e) {
								// Failures are only logged, and the checkbox keeps the state the
								// user set.
								e.printStackTrace();
							}
						}
					}.start();
				}
			}
		});
	}

	/**
	 * Runs on the background thread. It derives the subscription and favorite flags, builds one
	 * sub-result per supplement at that supplement's latest issue date, and loads the calendar's
	 * issue dates. includeSupplements starts true and stays true only if every supplement is
	 * subscribed; e.g. with two supplements and only one subscribed, it ends false.
	 */
	private void fetchData(String issue) throws Exception {
	
		mResult.setSubscription(Subscription.getByCid(mResult.getCid()) != null);
		mResult.setIsFavorite(mTitle.isFavorite());
		if (mTitle.getSupplementsCount() > 0) {
			mResult.setSupplements(new ArrayList<OrderHelper.Result>());
			mResult.setIncludeSupplements(true);
			List<Newspaper> supplements = mTitle.getSupplements();
			NewspaperUtils.getIssuesDates(supplements);
			for (Newspaper s : supplements) {
				OrderHelper.Result r = new OrderHelper.Result();
				r.setCid(s.getCid());
				r.setSelectedDate(s.latestIssueDate);
				mResult.getSupplements().add(r);
				mResult.setIncludeSupplements(mResult.isIncludeSupplements() && Subscription.getByCid(r.getCid()) != null);
			}
		}
		
		mIssueDates = PRRequests.getIssueDates(mResult.getCid());
	}
	
	/**
	 * Characters 0–3 become the cid and 4–11 a yyyyMMdd date parsed in the US locale. An
	 * unparseable date falls back to the current time, while a string shorter than 12 characters
	 * throws from substring.
	 */
	private OrderHelper.Result parseIssueString(String issueString) {
		OrderHelper.Result result = new OrderHelper.Result();

		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.US);				
		Date issueDate;
		try {
			issueDate = formatter.parse(issueString.substring(4, 12));
		} catch (ParseException e) {
			e.printStackTrace();
			issueDate = new Date();
		}
		
		result.setCid(issueString.substring(0, 4));
		result.setSelectedDate(issueDate);
		
		return result;
	}
	
	
	/**
	 * Applies mResult to the checkboxes, but only when the activity is not finishing and the
	 * calendar reports that it updated.
	 */
	private void updateView() {
		if (isFinishing()) {
			return;
		}
		
		if (!mCalendarView.updateView())
			return;
		
		CheckBox favoritesBox = (CheckBox) findViewById(R.id.star);	
		// Each call adds another 8 dp to the star's left padding, e.g. 16 px at density 2.
		favoritesBox.setPadding(favoritesBox.getPaddingLeft() + (int)(8 * mScale), favoritesBox.getPaddingTop(), favoritesBox.getPaddingRight(), favoritesBox.getPaddingBottom());
		favoritesBox.setChecked(mResult.isFavorite());

		((CheckBox)findViewById(R.id.order_cb_subscribe)).setChecked(mResult.isSubscription());
		// The supplements box is made visible only for titles with supplements; otherwise it keeps
		// its layout visibility.
		if (mTitle.getSupplementsCount() > 0) {
			findViewById(R.id.order_cb_include_supplements).setVisibility(View.VISIBLE);
			((CheckBox)findViewById(R.id.order_cb_include_supplements)).setChecked(mResult.isIncludeSupplements());
		}
			
		
	}
	
	/**
	 * An issue already in the library, other than an advice item, only shows an error, and
	 * mProcessing is reset when OK is pressed. Any other issue is ordered through the account
	 * controller's order helper, with completion and sign-in callbacks.
	 */
	private void confirmOrder() {
		
		
		 if (mProcessing || this.isFinishing()) {
			 return;
		 }	 
		
		 mProcessing = true;
		 
		 MyLibraryItem result = MyLibraryItem.findItem(mResult.getCid(), mResult.getSelectedDate());
		 
		 if (result != null && !result.isAdvice()) {
			 new AlertDialog.Builder(this)
			 .setTitle(R.string.error_publication_already_in_library)
			 .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mProcessing = false;
					if (!isFinishing()) {
						dialog.dismiss();
					}
				}
			 })
			 .show();
		 } else {
			 OrderHelper helper = GApp.sInstance.getAccountController()
				.createOrderHelper(mResult, this, new OrderHelper.OnOrderCompleteListener(){

					public void onOrderComplete(boolean successfully) {
			    		
						// mProcessing is cleared on every completion, so a failed order can be
						// retried; only a successful one records history and finishes.
						mProcessing = false;
						
						if (successfully && mResult != null) {
							
							SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
			    		
							GoogleAnalytics.view(String.format("/pressreader/store/order/%s", mTitle.getTitle()));
			    		
							RecentItem ri = new RecentItem();
							// Issue ids are the cid followed by yyyyMMdd, the same shape that
							// parseIssueString splits.
							String mainIssueId = mResult.getCid() + formatter.format((mResult).getSelectedDate());
							ri.setIssueId(mainIssueId);
							ri.setCID(mResult.getCid());
							// The main entry is marked as ordered with supplements only when
							// inclusion is on and at least one supplement exists.
							ri.setOrderWithSupplements(!mResult.isIncludeSupplements() || mResult.getSupplements() == null || mResult.getSupplements().size() <= 0 ? false : true);
							ri.setOrderDate(new Date());
							RecentItemsDbAdapter.insert(ri);
							
							if (mResult.getSupplements() != null && (mResult.getSupplements().size() > 0) ) {
								for (OrderHelper.Result res : mResult.getSupplements()) {
									// Only supplements whose latest issue falls exactly on the
									// ordered date are recorded, each linked to the main entry
									// through its parent id.
									if (res.getSelectedDate() != null && res.getSelectedDate().compareTo(mResult.getSelectedDate()) == 0) {
										RecentItem ri1 = new RecentItem();
										ri1.setIssueId(res.getCid() + formatter.format(res.getSelectedDate()));
										ri1.setCID(res.getCid());
										ri1.setOrderWithSupplements(false);
										ri1.setParentIssueId(mainIssueId);
										ri1.setOrderDate(new Date());
										RecentItemsDbAdapter.insert(ri1);
									}
								}
							}
							// limit history
							RecentItemsDbAdapter.trimHistory(10);
							
							// The caller receives the cid, the selected date and the subscription
							// flag.
							setResult(RESULT_OK, new Intent().putExtra(RESULT_CID, mResult.getCid())
									.putExtra(RESULT_SELECTED_DATE, mResult.getSelectedDate())
									.putExtra(RESULT_IS_SUBSCRIPTION, mResult.isSubscription()));
							finish();
						}
					}
		    		
			      }, new OrderHelper.OnAuthorizationListener() {
			    	 
						@Override
						public void onRegister() {
							// The sign-in callbacks open the registration or authorization screen
							// on top; this activity stays open.
							startActivity(GApp.sInstance.getPageController().getRegistrationIntent());
						}

						@Override
						public void onAuthorize() {
						    startActivity(GApp.sInstance.getPageController().getAuthorization());
						}
			      });
		
		 		helper.confirmOrder();
		 }
	}
	
	
	/**
	 * Runs fetchData off the UI thread behind a cancelable progress dialog; cancelling that dialog
	 * closes the whole order screen with RESULT_CANCELED.
	 */
	private class FetchDataTask extends AsyncTask<String, Void, Boolean> {
	
		protected void onPreExecute() {
			if (!isFinishing()) {
				mProgressDialog = GApp.sInstance.getUserNotification().showProgressDialog(NewOrder.this, "", getString(R.string.dlg_processing), true, true, null);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						setResult(RESULT_CANCELED);
						finish();
					}
				});
				
				mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Consumes the search key so it cannot act on the dialog; other keys pass
						// through.
						return keyCode == KeyEvent.KEYCODE_SEARCH;
					}
				});
			}
		}
	
		@Override
		protected Boolean doInBackground(String... params) {
			// Does no work if the activity is already closing, and any exception becomes a false
			// result.
			if (isFinishing()) {
				return false;
			} else {
			try {
				fetchData(params[0]);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			}
			
			return false;
		}
	
		protected void onPostExecute(Boolean result) {
			if (!isFinishing()) {
				dismissProgressDialog();
				if (result) {
					updateViews();
				} else {
					// Shared one-shot flag, so only the first button press acts; e.g. a double tap
					// on Retry starts one fetch, not two.
					final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);
					new AlertDialog.Builder(NewOrder.this)
					.setTitle(R.string.error_dialog_title)
					.setMessage(R.string.error_contacting_server)
					.setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (!flag.value) {
								flag.value = true;
								if (!isFinishing()) {
									dialog.dismiss();
									// Retry reuses mIssueString and refills the same mResult.
									NewOrder.this.new FetchDataTask().execute(mIssueString);
								}
							}
						}
						
					})
					.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (!flag.value) {
								flag.value = true;
								if (!isFinishing()) {
									dialog.dismiss();
									setResult(RESULT_CANCELED);
									finish();
								}
							}
						}
					})
					.show();
				}
			}
		}
	}
}
