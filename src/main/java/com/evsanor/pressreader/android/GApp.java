/*
 * Acts as the process-wide application object and exposes itself through the static sInstance, so
 * other classes reach shared services without a Context. Each service is created lazily in a
 * synchronized getter through a protected create method, so a subclass can substitute its own
 * implementations. At startup it runs one-time core initialisation, optionally starts analytics,
 * and stores a default for the new article view if none has been saved. It also offers helpers for
 * bitmap options, PDF support and delayed PDF release.
 */
package com.evsanor.pressreader.android;

import android.app.Application;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.evsanor.pressreader.android.core.AccountController;
import com.evsanor.pressreader.android.core.AppConfigurationBase;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.GlobalConfiguration;
import com.evsanor.pressreader.android.core.GoogleAnalytics;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.PageControllerBase;
import com.evsanor.pressreader.android.core.UserNotification;
import com.evsanor.pressreader.android.core.UserSettings;
import com.evsanor.pressreader.android.core.catalog.trx.NewspaperDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspaperDbAdapterBase;
import com.evsanor.pressreader.android.core.catalog.trx.NewspapersToCountriesDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspapersToCountriesDbAdapterBase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GApp extends Application{
	
	public static GApp sInstance;
	
	private NewspapersToCountriesDbAdapterBase newspapersToCountriesDbAdapter;
	private NewspaperDbAdapterBase newspaperDbAdapter;
	private AppConfigurationBase appConfiguration;
	private UserNotification userNotification;
	private AccountController accountController;
	private PageControllerBase pageController;
	private ResourceUrlDownloader resourceUrlDownloader;
	private UserSettings userSettings;
	private TrialController trialController;
	
	public GApp() {
		// Assigned in the constructor, so sInstance is set before onCreate and before any activity
		// or service starts.
		sInstance = this;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		AppInitHelper.init();
		
		// Boolean.parseBoolean yields true only for the text "true", in any letter case. Any other
		// resource value leaves analytics off.
		if (Boolean.parseBoolean(getApplicationContext().getString(R.string.enable_google_analytics))) {
			GoogleAnalytics.start(getApplicationContext(), getApplicationContext().getString(R.string.enable_google_analytics_web_id));
		}
		
		setSmartFlowDefaultValue();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		GlobalConfiguration.init(this);
		getAppConfiguration().initValues();
	}
	
	/**
	 * Each lazy getter here follows one pattern. It is synchronized so that callers on different
	 * threads get a single shared instance, and the create method runs at most once per process
	 * unless the field is cleared.
	 */
	public synchronized TrialController getTrialController() {
		if (this.trialController == null) {
			this.trialController = createTrialController();
		}
		return this.trialController;
	}
	
	public synchronized ResourceUrlDownloader getResourceUrlDownloader() {
		if (this.resourceUrlDownloader == null) {
			this.resourceUrlDownloader = createResourceUrlDownloader();
		}
		return this.resourceUrlDownloader;
	}
	
	protected TrialController createTrialController() {
		return new TrialController();
	}
	
	public synchronized UserNotification getUserNotification() {
		if (this.userNotification == null) {
			this.userNotification = createUserNotification();
		}
		return this.userNotification;
	}	
	
	public synchronized AppConfigurationBase getAppConfiguration() {
		if (this.appConfiguration == null) {
			this.appConfiguration = createAppConfiguration();
		}
		return this.appConfiguration;
	}
	
	public synchronized UserSettings getUserSettings() {
		if (this.userSettings == null) {
			this.userSettings = createUserSettings();
		}
		return this.userSettings;
	}
	
	public synchronized AccountController getAccountController() {
		if (this.accountController == null) {
			this.accountController = createAccountController();
		}
		return this.accountController;
	}
	
	public synchronized NewspaperDbAdapterBase getNewspaperDbAdapter() {
		if (this.newspaperDbAdapter == null) {
			this.newspaperDbAdapter = createNewspaperDbAdapter();
		}
		return this.newspaperDbAdapter;
	}
	
	public synchronized NewspapersToCountriesDbAdapterBase getNewspapersToCountriesDbAdapter() {
		if (this.newspapersToCountriesDbAdapter == null) {
			this.newspapersToCountriesDbAdapter = createNewspapersToCountriesDbAdapter();
		}
		return this.newspapersToCountriesDbAdapter;
	}	
	
	public synchronized PageControllerBase getPageController() {
		if (this.pageController == null) {						
			this.pageController = createPageController();
		}
		return this.pageController;
	}
	
	/** Create Instances */
	
	protected PageControllerBase createPageController () {
		return new PageController();
	}

	protected NewspapersToCountriesDbAdapterBase createNewspapersToCountriesDbAdapter() {
		return new NewspapersToCountriesDbAdapter();
	}

	protected NewspaperDbAdapterBase createNewspaperDbAdapter() {
		return new NewspaperDbAdapter();
	}

	protected UserNotification createUserNotification() {
		return new UserNotification();
	}

	protected AppConfigurationBase createAppConfiguration() {
		return new AppConfigurationBase();
	}

	protected AccountController createAccountController() {
		return new AccountController();
	}
	
	protected UserSettings createUserSettings() {
		return new UserSettings();
	}
	
	protected ResourceUrlDownloader createResourceUrlDownloader() {
		return new ResourceUrlDownloader();
	}

	/**
	 * Uses the static resetAll, so the reset reaches the ResourceUrlDownloader class as a whole
	 * and not only the instance cached here.
	 */
	public void serviceWasChanged() {
		ResourceUrlDownloader.resetAll();
	}
	
	/**
	 * BitmapFactory.Options.inMutable exists only from API 11. On older versions the options are
	 * returned with platform defaults, and the flag is ignored.
	 */
	public BitmapFactory.Options createBitmapFactoryOptions(boolean inMutable) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setBitmapFactoryOptions11(options, inMutable);
		}
		return options;
	}
	
	private void setBitmapFactoryOptions11(BitmapFactory.Options options, boolean inMutable) {
		options.inMutable = inMutable;
	}
	
	/**
	 * Both conditions must hold: API 11 or above, and a true PDFDocument.IS_SUPPORTED.
	 */
	public boolean isPDFSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && PDFDocument.IS_SUPPORTED;
	}
	
	/**
	 * Writes the default only when no value is stored, so a choice the user has made is never
	 * overwritten at startup.
	 */
	private void setSmartFlowDefaultValue() {
		if (!getUserSettings().containsNewArticleView()){
			getUserSettings().setNewArticleView(getSmartFlowCharacteristics());
		}
	}
	
	/**
	 * API 10 and below gives false, and API 14 and above gives true. For API 11 to 13, each
	 * white-list entry is lowercased and used as a regular expression, and find() searches for it
	 * anywhere in the lowercased model. An entry "abc" therefore matches the model "ABC-10". The
	 * first match ends the loop.
	 */
	private boolean getSmartFlowCharacteristics() {

		boolean isSupported = false;

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

				String model = Build.MODEL;

				for (String line : getResources().getStringArray(R.array.smart_flow_white_list_11)) {
					String expression = line.toLowerCase();
					Pattern p = Pattern.compile(expression);
					Matcher m = p.matcher(model.toLowerCase());
					if (m.find()) {
						isSupported = true;
						break;
					}
				}
			} else {
				isSupported = true;
			}
		}

		return isSupported;
	}
	
	/**
	 * Posts the release to the main thread 2000 ms later rather than releasing at once. A null
	 * document is ignored.
	 */
	public void releasePdfDocumentDelayed(final PDFDocument pdfDocument) {
		
		if (pdfDocument != null) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					if (pdfDocument != null) {
						pdfDocument.release();
					}
				}
			};
			
			new Handler(Looper.getMainLooper()).postDelayed(runnable, 2000L);
		}
	}
	
	/**
	 * The static mInstance guard makes init run the core setup at most once per process, even if
	 * onCreate is called again.
	 */
	private static class AppInitHelper {
	    private static AppInitHelper mInstance;
	    
	    public static void init() {
	    	if (mInstance == null) {
	    		HandlerHolder.init();
	    		DataStorageHelper.create();
	    		mInstance = new AppInitHelper();
	    	}
	    }
	}
}
