/*
 * Serves as the entry screen. It runs an authorization check and waits for the remote resources
 * before opening My Library or the Welcome screen, and then finishes. The check uses the SSO
 * checker when SSO is enabled, otherwise the device authorization checker. Every resume restarts
 * the sequence through invokeRunner, unless the connection error dialog is showing. Successful
 * results go through downloadResources, which either runs the next step at once or holds it in
 * resourcesDownloadedRunnable until onResourceDownloaded reports that all resources are present.
 * The mPaused and mWelcomeStarted flags stop a late callback from launching a screen after the
 * activity was paused, or from opening a second screen.
 */
package com.evsanor.pressreader.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.DeviceAuthorizationChecker;
import com.evsanor.pressreader.android.core.GeneralInfo;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.samsung.SSOAccount;
import com.evsanor.pressreader.android.samsung.SSOAuthorizationChecker;
import com.evsanor.pressreader.android.view.WebViewDialog;

public class Main extends Activity implements ResourceUrlDownloader.ResourceUrlDownloaderListener, TrialController.TrialListener {
	
	public static final int ACTIVITY_MY_LIBRARY = 0;
	public static final int ACTIVITY_STORE = 1;
	public static final int ACTIVITY_SETTINGS = 2;
	
	private WebViewDialog mOffLineDialog;
	
	private boolean mPaused;
	private boolean mWelcomeStarted;
	private BaseChecker mChecker;
	
	private ProgressBar progressBar;
	/**
	 * True while the connection error dialog is open; invokeRunner skips the check then, so
	 * resuming does not start a second attempt behind the dialog.
	 */
	private boolean errorDisplayed;
	
	/**
	 * Holds the step waiting for resources to finish downloading. It is cleared on each new run,
	 * on errors and on destroy, so a stale step never runs.
	 */
	private Runnable resourcesDownloadedRunnable;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);
		
		if (SSOAccount.isEnabled()) {
			mChecker = new SSOAuthorizationChecker(this);
			mChecker.setPositiveResult(new BaseChecker.OnPositiveResult() {
				@Override
				public void onPositiveResult() {
					downloadResources(new Runnable() {
						@Override
						public void run() {
							if (mPaused || mWelcomeStarted) return;
							startActivity(GApp.sInstance.getPageController().getMyLibrary());
							finish();
						}
					});
				}
			});
			mChecker.setNegativeResult(new BaseChecker.OnNegativeResult() {
				@Override
				public void onNegativeResult() {
					retryCancel();
				}
			});
		} else {
			initDeviceAuthorizationChecker();
		}
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
	}
	
	private void createOffLineDialog() {
		// Any earlier offline dialog is removed first, so only one is ever open.
		dismissOffLineDialog();
		mOffLineDialog = new WebViewDialog(this, R.raw.alert_offline);
		// Dismissing this dialog finishes the activity. dismissOffLineDialog removes this listener
		// before it dismisses the dialog itself, so only a dismissal by the user closes the
		// screen.
		mOffLineDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		mOffLineDialog.show();
	}
    
    private void dismissOffLineDialog() {
    	if (mOffLineDialog != null) {
    		mOffLineDialog.setOnDismissListener(null);
			mOffLineDialog.dismiss();
    	}
    }
	
	@Override
	public void onDestroy() {
		// Detaches from the shared downloader so that it no longer calls back into a destroyed
		// activity.
		GApp.sInstance.getResourceUrlDownloader().listener = null;
		resourcesDownloadedRunnable = null;
		mChecker.destroy();
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		GApp.sInstance.getTrialController().addListener(this);
		mPaused = false;
		invokeRunner();
	}
	
	/**
	 * Clears any pending step and registers this activity as the downloader's listener, then shows
	 * progress and runs the check. The check is skipped while the error dialog is up.
	 */
	private void invokeRunner() {
		dismissOffLineDialog();
		resourcesDownloadedRunnable = null;
		GApp.sInstance.getResourceUrlDownloader().listener = this;
		if (!errorDisplayed) {
			progressBar.setVisibility(View.VISIBLE);
			mChecker.check();
		}
	}
	
	private void initDeviceAuthorizationChecker() {
		mChecker = new DeviceAuthorizationChecker(this);
		mChecker.setOnDialogDisplayed(new BaseChecker.OnDialogDisplayed() {
			@Override
			public void onDialogDisplayed() {
				progressBar.setVisibility(View.GONE);
				createOffLineDialog();
			}
		});
		((DeviceAuthorizationChecker) mChecker).setAuthorization(new DeviceAuthorizationChecker.OnAuthorization() {
			@Override
			public void onAuthorization(final boolean isAuthorized) {
				downloadResources(new Runnable() {
					@Override
					public void run() {
						if (GeneralInfo.isSmartEdition() || mPaused || !isAuthorized) return;
						mWelcomeStarted = true;				
						startActivity(GApp.sInstance.getUserSettings().isShowTips("welcome_screen_invisibility") ? new Intent(Main.this, Welcome.class) : GApp.sInstance.getPageController().getMyLibrary());
						finish();
					}
				});
			}
		})
		.setPositiveResult(new BaseChecker.OnPositiveResult() {
			@Override
			public void onPositiveResult() {
				downloadResources(new Runnable() {
					@Override
					public void run() {
						if (mPaused || mWelcomeStarted) return;
						startActivity(GApp.sInstance.getPageController().getMyLibrary());
						finish();
					}
				});
			}
		})
		.setNegativeResult(new BaseChecker.OnNegativeResult() {
			@Override
			public void onNegativeResult() {
				finish();
			}
		})
		.setNegativeResultMessage(getResources().getString(R.string.dlg_authorization_required));
	}
	
	/**
	 * Any earlier pending step is dropped first. If all resources are already present, the step
	 * runs at once; otherwise it is kept for onResourceDownloaded. A download is requested in both
	 * cases.
	 */
	private void downloadResources(Runnable runnable) {
		resourcesDownloadedRunnable = null;
		if (!GApp.sInstance.getResourceUrlDownloader().isDownloadedAll(true)) {
			resourcesDownloadedRunnable = runnable;
		} else if (runnable != null) {
			runnable.run();
		}
		GApp.sInstance.getResourceUrlDownloader().download(true);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		GApp.sInstance.getTrialController().removeListener(this);
		mPaused = true;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// An absent "tab" reads as -1 and is ignored. Any other value opens My Library;
		// ACTIVITY_STORE then starts the local store above it.
		if (intent.getIntExtra("tab", -1) != -1) {
			startActivity(GApp.sInstance.getPageController().getMyLibrary());
			switch(intent.getIntExtra("tab", -1)) {
			case ACTIVITY_STORE:
				startActivity(GApp.sInstance.getPageController().getLocalStore());
				break;
			default:
			}
			finish();
		}
	}

	@Override
	public void onResourceDownloaded() {
		// Runs on the UI thread. If resources are still incomplete, the error dialog opens.
		// Otherwise the pending step runs once and is then cleared.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!GApp.sInstance.getResourceUrlDownloader().isDownloadedAll(true))
					retryCancel();
				else if (resourcesDownloadedRunnable != null) {
					resourcesDownloadedRunnable.run();
					resourcesDownloadedRunnable = null;
				}
			}
		});
	}
	
	/**
	 * Stops waiting and hides progress, and does not show the dialog if the activity is already
	 * finishing. Retry reruns the sequence; Cancel or Back closes the screen. Each path clears
	 * errorDisplayed.
	 */
	private void retryCancel() {
		resourcesDownloadedRunnable = null;
		progressBar.setVisibility(View.GONE);
		if (isFinishing()) return;
		
		errorDisplayed = true;
		AlertDialog.Builder alert = new AlertDialog.Builder(this)
				.setMessage(GApp.sInstance.getString(R.string.error_connection)).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						errorDisplayed = false;
						finish();
					}
				}).setPositiveButton(GApp.sInstance.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						errorDisplayed = false;
						dialog.dismiss();
						invokeRunner();
					}
				}).setNegativeButton(GApp.sInstance.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						errorDisplayed = false;
						dialog.dismiss();
						finish();
					}
				});
		
		AlertDialog dialog = alert.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				errorDisplayed = false;
			}
		});
		
		dialog.show();
	}

	@Override
	public void onNetworkChanged() {
		if (NetworkConnectionChecker.isNetworkAvailable())
			invokeRunner();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results of activities started by the checker are forwarded to it, so it can continue its
		// flow.
		mChecker.onActivityResult(requestCode, resultCode, data);
	}	
}
