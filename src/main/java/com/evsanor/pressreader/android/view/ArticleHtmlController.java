/*
 * Drives a WebView article reader: it loads a local HTML document, answers commands the page sends
 * through the "jwindow" bridge, and pushes data and state back to the page as posted JavaScript.
 * invokeStartLoad builds page and article JSON on a background thread into pagesParams while the
 * document loads. The page's "gettoc" request then hands that JSON to the page on the UI thread,
 * after which dataLoadReady is sent once. Article images are requested as local_image URLs,
 * intercepted by the WebViewClient, and served as JPEG crops cut from page bitmaps or rendered
 * from the PDF, then cached on disk. A background thread pre-fills that cache starting near the
 * current page, and recycle stops the background work, unregisters the network receiver and
 * releases the PDF controller under a shared lock.
 */
package com.evsanor.pressreader.android.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.PDFController;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.ResourceUrl;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.GeneralInfo;
import com.evsanor.pressreader.android.core.GlobalConfiguration;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.MyLibraryItem;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.PageBitmapLoader;
import com.evsanor.pressreader.android.core.TranslationLanguages;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Image;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.pageslider.PageSliderHTMLPreview;
import com.evsanor.pressreader.android.utils.ArticleUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleHtmlController {

	/**
	 * Static lock, shared by every instance, that keeps pdfController's release in recycle from
	 * overlapping a PDF render in createImage, which runs on other threads.
	 */
	private static final Object pdfControllerLock = new Object();

	/**
	 * Hand-off between the load thread started by invokeStartLoad, which fills it, and the
	 * UI-thread gettoc handler, which consumes it; both touch it only while synchronized on the
	 * instance.
	 */
	private class PagesParams {
		/**
		 * Dropping the data after it has been pushed makes a later gettoc, without a new
		 * invokeStartLoad, be refused as incomplete.
		 */
		public void clear() {
			pushPages = null;
			dataItems = null;
			isCompleted = false;
		}

		String pushPages;
		List<JSONObject> dataItems;
		boolean isCompleted;
	}

	private static final String TAG = "ArticleHtmlController";
	
	/**
	 * Starts true, so the first page load marks the page busy until pause(false) is called;
	 * onWebViewPageLoaded reapplies whatever value was last set.
	 */
	private boolean mIsPaused = true;
	/**
	 * Prefix of the image URLs written into the article JSON; shouldInterceptRequest answers any
	 * URL starting with it from local files.
	 */
	private static final String IMAGE_TAG_URL = "http://localhost:8080/local_image";

	public interface Listener {
		void onContentClick(boolean isShowHideMenus);

		void onShareClick(Article article);

		void onListenClick(Article article);

		void onPageChanged();

		void onPreviewClick(boolean enableScrolling);

		void onPreviewLoaded(Bitmap bitmap);
	}

	/**
	 * Exposed to the page as "jwindow". call(message) routes each message to onCallInvoked; it runs
	 * on the WebView's bridge thread, not the UI thread.
	 */
	private class Jwindow {
		@JavascriptInterface
		public void call(String message) {
			onCallInvoked(message);
		}
	}

	private WebView mWebView;
	private PageSliderHTMLPreview sliderHTMLPreview;
	private MyLibraryItem mItem;
	private Article mArticle;
	private Issue mLayout;
	Jwindow jwindow = new Jwindow();
	/**
	 * Handler bound to the constructing thread's looper; every runJavaScript call and UI callback
	 * is posted through it, so WebView calls run on that thread.
	 */
	final Handler mHandler = new Handler();
	private boolean mIsPreview = true;
	private PDFController pdfController;

	private BroadcastReceiver mChangeNetworkStateReceiver;

	/**
	 * Set once dataLoadReady has been sent; together with loadedData it also gates the preview
	 * bitmap delivered by schedulePreviewLoaded.
	 */
	private boolean postArticlesReadyNotification;
	private boolean loadedData;

	private Listener mListener;
	private Timer timer;

	private final PagesParams pagesParams = new PagesParams();

	/**
	 * Checked by the pre-render loop and by createImage so background image work stops soon after
	 * recycle.
	 */
	private boolean isRecycled;
	private File cacheDir = DataStorageHelper.getCacheDir();

	public ArticleHtmlController(WebView webView,PageSliderHTMLPreview sliderHTMLPreview, MyLibraryItem libraryItem, Issue layout) {
		mWebView = webView;
		this.sliderHTMLPreview = sliderHTMLPreview;
		mItem = libraryItem;
		mLayout = layout;

		// The PDF is opened only when the app supports PDF and the issue has one; otherwise
		// pdfController stays null and createImage crops from page bitmaps instead.
		if (GApp.sInstance.isPDFSupported() && layout.getMyLibraryItem().hasPdf()) {
			pdfController = new PDFController(GApp.sInstance);
			pdfController.openUri(Uri.fromFile(mItem.getPdfFile()), 
					mItem.getCertificateString(), 
					GeneralInfo.getClientNumber(), 
					GeneralInfo.getDeviceId());
		}

		// Pre-rendering runs on a minimum-priority daemon thread, so construction does not wait
		// for it and it does not keep the process alive.
		Thread prepareCachedImagesThread = new Thread(new Runnable() {

			@Override
			public void run() {
				Log.d(TAG, "prepareCachedImages started");
				prepareCachedImages();
				Log.d(TAG, "prepareCachedImages end");
			}
		});
		prepareCachedImagesThread.setDaemon(true);
		prepareCachedImagesThread.setPriority(Thread.MIN_PRIORITY);
		prepareCachedImagesThread.start();

		// The WebView is configured before anything loads; loadPreviewImage then reads the pages
		// zip synchronously on the constructing thread.
		setupWebView();
		sliderHTMLPreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				if(mListener != null)
					mListener.onPreviewClick(false);
			}
		});
		loadPreviewImage();

		// Any connectivity change resends the online or offline state to the page; recycle
		// unregisters this receiver.
		mChangeNetworkStateReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				updateNetworkState();
			}
		};

		IntentFilter f = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		GApp.sInstance.registerReceiver(mChangeNetworkStateReceiver, f);
	}
	
	// Pre-renders article images, starting with the pages around the current one
	private void prepareCachedImages()
	{

		// Moving each page of the window to the front reverses the window. With currentPage 5,
		// indexes 2 to 7 are moved one by one, giving 7,6,5,4,3,2 followed by the rest of the
		// pages.
		int currentPage = mLayout.getMyLibraryItem().getCurrentPageNumber();
		List<Page> allPages = mLayout.getPages(true);
		List<Page> pagesPack = new LinkedList<Page>(allPages);
		
		for(int i=Math.max(0, currentPage-3); i < allPages.size() && i < currentPage+3; i ++)
		{
			Page page = allPages.get(i);
			pagesPack.remove(page);
			pagesPack.add(0, page);
		}
		
		// The current page is moved to the very front so its images are cached first.
		pagesPack.remove(mLayout.getPage(currentPage));
		pagesPack.add(0, mLayout.getPage(currentPage));
		
		try {
			// The isRecycled checks at page, article and image level let recycle stop this loop
			// between images; any error just ends the warm-up.
			for (Page p : pagesPack) {
				if(isRecycled)
					return;

				if (p.getArticles() == null || p.getArticles().isEmpty())
					continue;

				for (Article a : p.getArticles()) {
					if(isRecycled)
						return;
					
					List<Image> images = a.getImages();
					if (images != null && images.size() > 0) {
						for (int i = 0; i < images.size(); i++) {
							if(isRecycled)
								return;
							
							Image image = images.get(i);
							if (image.getRect() != null) {
								// Pre-rendering uses scale 100 only; 400-scale crops are made on
								// demand through loadImage.
								createImage(p.getNumber(), a.getRegionId(), i, 100);
							}
						}
					}
				}
			}
		} catch (Throwable tx) {
			tx.printStackTrace();
		}
	}

	private void setupWebView() {

		// Clearing the cache makes the HTML document and its assets load from disk again.
		mWebView.clearCache(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(jwindow, "jwindow");

		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				// A null from loadImage lets the WebView handle the request in its usual way.
				if (url.startsWith(IMAGE_TAG_URL)) {
					return loadImage(url);
				} else
					return super.shouldInterceptRequest(view, url);
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient() {
		});
		mWebView.setHapticFeedbackEnabled(false);
		mWebView.setLongClickable(false);
		// Returning true consumes every long press, so no default long-press handling runs on the
		// WebView.
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
	}

	/**
	 * Called from the gettoc handler before the TOC is pushed. It sends the interface language
	 * from the device locale, DisableFullScreen ("0" when single-tap zoom is on, "1" otherwise)
	 * and the auto-translation options; translateTo and exceptFrom are included only when
	 * translation is enabled.
	 */
	private void initHtmlDocument() {

		runJavaScript("TextViewController.changeInterfaceLanguage('" + Locale.getDefault().getLanguage() +"')");
	
		JSONObject initCmd = new JSONObject();
		try {
			initCmd.put("DisableFullScreen", GApp.sInstance.getUserSettings().isSingleTapToggleZoom() ? "0" : "1");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		runJavaScript("PRSettingsProvider.init(" + initCmd.toString()+")");
		
		JSONObject translate = new JSONObject();
		TranslationLanguages tl = new TranslationLanguages();
		try {
			translate.put("enabled", tl.isEnabled());
			if (tl.isEnabled()) {
				translate.put("translateTo", tl.getCurrent().name2ISO);
				JSONArray exceptFrom = new JSONArray(tl.getIgnoreLanguageList());
				translate.put("exceptFrom", exceptFrom);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		runJavaScript("TextViewController.autotranslation(" + translate.toString() + ")");
	}	

	public void showTranslateMenu() {
		runJavaScript("TextViewController.ShowIssueMenu()");
	}

	public void hideAllMenus() {
		runJavaScript("TextViewController.hideAllPopupMenues()");
	}

	private Runnable updatePageRunnable;
	private boolean handledTextViewUpdate;

	/**
	 * Debounces page jumps: each call cancels the pending runnable and posts a new one, delayed
	 * 1000 ms when forced and 100 ms otherwise. Resetting handledTextViewUpdate lets the page's
	 * next textviewupdate schedule a fresh preview.
	 */
	public void updatePage(boolean force) {

		if (updatePageRunnable != null) {
			mHandler.removeCallbacks(updatePageRunnable);
		}
		updatePageRunnable = new Runnable() {

			@Override
			public void run() {
				handledTextViewUpdate = false;
				runJavaScript(String.format("TextViewController.jumptoPage(%s)", mItem.getCurrentPageNumber()));
			}
		};
		mHandler.postDelayed(updatePageRunnable, force ? 1000 : 100);
	}

	public void recycle() {

		// Set first so the background loops see it as early as possible, before the receiver,
		// timer, listener and pending jump are torn down.
		isRecycled = true;
		GApp.sInstance.unregisterReceiver(mChangeNetworkStateReceiver);
		cancelTimer();
		mListener = null;
		if (updatePageRunnable != null) {
			mHandler.removeCallbacks(updatePageRunnable);
		}
		updatePageRunnable = null;
		
		// Releasing under the lock waits for any PDF render in progress in createImage to finish.
		synchronized (pdfControllerLock) {
			if (pdfController != null) {
				pdfController.release();
				pdfController = null;
			}
		}
	}

	public Article getArticle() {
		return mArticle;
	}

	/**
	 * loadedData is set only after the TOC has been pushed, and the flag makes this send
	 * dataLoadReady at most once per controller.
	 */
	private void invokeArticleReadyNotification() {
		if (loadedData && !postArticlesReadyNotification) {
			postArticlesReadyNotification = true;
			runJavaScript("TextViewController.dataLoadReady()");

		}
	}

	/**
	 * Only messages containing "call?" are handled; cmd is removed from the parsed map so the rest
	 * holds only the arguments for handleWebViewRequest.
	 */
	private void onCallInvoked(String url) {
		if (url.contains("call?")) {
			Hashtable<String, String> requestParams = getUrlParams(url);
			String request = requestParams.remove("cmd");
			handleWebViewRequest(request, requestParams);
		}
	}

	/**
	 * Splits the text after the first '?' on '&' and each pair on '='. Values are not URL-decoded,
	 * a pair without '=' maps to "", a repeated key keeps its last value, and text after a second
	 * '=' is dropped. Example: "call?cmd=copy&artid=12&x" gives cmd=copy, artid=12 and x="".
	 */
	protected Hashtable<String, String> getUrlParams(String url) {
		Hashtable<String, String> params = new Hashtable<String, String>();

		int index = url.indexOf("?");
		if (index != -1) {
			String queryString = url.substring(index + 1);
			String[] components = queryString.split("&");

			for (String s : components) {
				String[] splitted = s.split("=");

				if (splitted.length == 0)
					continue;
				if (splitted.length == 1)
					params.put(splitted[0], "");
				else

					params.put(splitted[0], splitted[1]);
			}
		}
		return params;
	}

	/**
	 * One object per page with number, name, width, height and section; a page whose put throws is
	 * left out.
	 */
	private String getPages() {

		JSONArray array = new JSONArray();
		for (Page page : mLayout.getPages()) {
			JSONObject object = new JSONObject();
			try {
				object.put("PageNumber", page.getNumber());
				object.put("PageName", page.getName());
				object.put("w", page.getRect().width);
				object.put("h", page.getRect().height);
				object.put("SectionName", page.getSection());
				array.put(object);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return array.toString();
	}

	/**
	 * Builds one JSON entry per article of each page. Blocks holds the text lines of the whole
	 * linked-article chain in the order of buildLinkedArticlesList(true), StartBlockIdx is the
	 * block index where this article's own lines begin, and CurrentTextLength sums only this
	 * article's line lengths.
	 */
	private List<JSONObject> getDataItems() {
		List<JSONObject> result = new ArrayList<JSONObject>();

		for (Page p : mLayout.getPages()) {

			if (p.getArticles() == null || p.getArticles().isEmpty())
				continue;

			for (Article a : p.getArticles()) {
				JSONObject article = new JSONObject();
				try {

					if (a.getTitle().getText() != null) {
						article.put("Title", a.getTitle().getText());
					} else {
						article.put("Title", "");
					}

					article.put("Page", p.getNumber());
					article.put("Id", a.getRegionId());
					if (a.getByline() != null) {
						article.put("Byline", a.getByline().getText());
					}

					if (a.getSubtitle() != null) {
						article.put("Subtitle", a.getSubtitle().getText());
					}

					if (a.getCopyright() != null) {
						article.put("copyright", a.getCopyright().getText());
					}

					if (a.getAnnotation() != null) {
						article.put("annotation", a.getAnnotation().getText());
					}

					article.put("Rate", a.getRate());
					article.put("Language", mLayout.getLanguageCode());
					article.put("OriginalLanguage", mLayout.getLanguageCode());

					article.put("isDetailed", 1);

					// Worked case: a chain of A with 3 lines followed by this article with 4 lines
					// gives StartBlockIdx 3, since textStartBlocks has counted A's lines when this
					// article is reached.
					int currentTextLength = 0;
					int currentTextStartBlocks = 0;
					int textStartBlocks = 0;

					String ArticleId = null;
					JSONArray blocks = new JSONArray();

					for (Article linked : a.buildLinkedArticlesList(true)) {

						// ArticleId is the region id of the first article in the chain, which need
						// not be this article.
						if (ArticleId == null)
							ArticleId = linked.getRegionId();

						if (linked.getArticleId().equals(a.getArticleId()) && currentTextStartBlocks == 0)
							currentTextStartBlocks = textStartBlocks;

						try {
							List<String> lines = linked.getTextLines(false, true);
							for (String s : lines) {
								blocks.put(s);
								if (linked.getArticleId().equals(a.getArticleId())) {
									currentTextLength += s.length();
								}
								textStartBlocks++;
							}
						} catch (IOException e) {
							e.printStackTrace();
						}

					}

					article.put("Blocks", blocks);
					// Lengths under 10 characters are reported as 0, so an article with 7
					// characters of text sends 0.
					if (currentTextLength < 10)
						currentTextLength = 0;

					article.put("CurrentTextLength", currentTextLength);
					article.put("StartBlockIdx", currentTextStartBlocks);
					article.put("ArticleId", ArticleId);

					if (a.getArticleLinkFrom() != null && a.getArticleLinkFrom().getArticle() != null && a.getArticleLinkFrom().getArticle().getPage() != null) {
						Page continuedFromPage = a.getArticleLinkFrom().getArticle().getPage();
						article.put("ContinuedFromPage", continuedFromPage.getNumber());
						article.put("ContinuedFromPageName", continuedFromPage.getName());
					}

					JSONArray images = new JSONArray();
					List<Image> imgs = a.getImages();
					if (imgs != null && imgs.size() > 0)
						for (int i = 0; i < imgs.size(); i++) {
							Image image = imgs.get(i);
							if (image.getRect() != null) {
								JSONObject img = new JSONObject();

								// The URL carries page number, region id and the image's index in
								// the article's list, which createImage uses to find the image
								// again; Id is that index plus one.
								img.put("Url", IMAGE_TAG_URL + "?" + String.format("page=%s&article=%s&index=%s", p.getNumber(), a.getRegionId(), i));
								img.put("Id", i + 1);
								img.put("Width", image.getRect().width);
								img.put("Height", image.getRect().height);
								img.put("Text", image.getCaption() != null ? image.getCaption().getText() : "");
								img.put("Byline", image.getByline() != null ? image.getByline().getText() : "");
								images.put(img);
							}
						}

					article.put("Images", images);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The entry is added even if a put threw partway, so it may lack later fields.
				result.add(article);
			}
		}
		return result;
	}

	/**
	 * Runs on the bridge thread. Copy and share are posted to the handler, while the listener
	 * callbacks for click, changeMode, jumptopageevent, listen and pageview are called directly on
	 * this thread.
	 */
	private void handleWebViewRequest(String request, Hashtable<String, String> userParams) {
		if (request == null || request.length() == 0)
			return;

		if(GApp.sInstance.getUserSettings().isDebugMode()){
			StringBuilder buffer = new StringBuilder();
			for (String key : userParams.keySet()) {
				buffer.append(String.format(" %s = %s", key, userParams.get(key)));
			}
			Log.d(TAG, "requestFromHtmlView " + request + " Params:" + buffer.toString());
		}
		
		if (request.equalsIgnoreCase("textviewupdate")) {

			// Only the first textviewupdate after a reset schedules a preview, 500 ms later;
			// updatePage and page-changing setArticle calls reset the flag.
			if (!handledTextViewUpdate) {
				handledTextViewUpdate = true;
				schedulePreviewLoaded(500);
			}
		} else if (request.equalsIgnoreCase("updateOnlineState")) {
			updateNetworkState();
		} else if (request.equalsIgnoreCase("gettoc")) {
			onWebViewGettoc();
		} else if (request.equalsIgnoreCase("copy")) {
			if (userParams.containsKey("artid")) {

				String ID = userParams.get("artid");
				final Article article = getArticle(ID);

				if (article != null) {
					// Copying shows a toast, which needs the UI thread.
					mHandler.post(new Runnable() {
						public void run() {
							ArticleUtils.copyClipDataArticle(article);
						}
					});
				}

			}
		} else if (request.equalsIgnoreCase("click")) {
			if (GApp.sInstance.getUserSettings().isSingleTapToggleZoom() && userParams.containsKey("show")) {
				boolean show = Boolean.parseBoolean(userParams.get("show"));
				if(mListener != null)
					mListener.onContentClick(show);
			}
		} else if (request.equalsIgnoreCase("changeMode")) {
				if(mListener != null)
					mListener.onPreviewClick(true);
		} else if (request.equalsIgnoreCase("whatchdog")) {
			Log.d(TAG,"javaScript whatchdog fired");
		}else if (request.equalsIgnoreCase("log")) {
			if(userParams.containsKey("message")){
				Log.d(TAG,userParams.get("message"));
			}
		} else if (request.equalsIgnoreCase("ready")) {
			// The page-loaded work runs on a new thread, and any exception there is only printed.
			Thread webViewPageLoadThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						onWebViewPageLoaded();
					} catch (Throwable tx) {
						tx.printStackTrace();
					}
				}
			});

			webViewPageLoadThread.start();

		} else if (request.equalsIgnoreCase("jumptopageevent")) {
			if (userParams.containsKey("pageno")) {
				// A non-numeric pageno makes parseInt throw out of this method before the page
				// number is stored.
				mItem.setCurrentPageNumber(Integer.parseInt(userParams.get("pageno")));
				loadPreviewImage();
				
				if(mListener != null)
					mListener.onPageChanged();
			}
		} else if (request.equalsIgnoreCase("share")) {
			if (userParams.containsKey("artid")) {
				String ID = userParams.get("artid");

				final Article article = getArticle(ID);

				if (article != null) {
					// Records the article and reloads the preview without asking the page to jump
					// to it.
					setArticle(article, false);
					// The share dialog is shown on the UI thread.
					mHandler.post(new Runnable() {
						public void run() {
							if(mListener != null)
								mListener.onShareClick(article);
						}
					});
				}

			}

		} else if (request.equalsIgnoreCase("listen")) {
			if (userParams.containsKey("artid")) {
				String ID = userParams.get("artid");

				Article article = getArticle(ID);
				if (article != null) {
					setArticle(article, false);
					if(mListener != null)
						mListener.onListenClick(article);
				}
			}

		} else if (request.equalsIgnoreCase("print")) {
			// printing is not supported
		} else if (request.equalsIgnoreCase("pageview")) {
			if (userParams.containsKey("artid")) {

				String ID = userParams.get("artid");
				Article article = getArticle(ID);

				if (article != null) {
					setArticle(article, false);
				}

			}
			if(mListener != null)
				mListener.onPreviewClick(true);
		} else if (request.equalsIgnoreCase("init")) {
			initializer();
		}
	}

	/**
	 * Sends device details to the page; deviceType is "Tablet" when
	 * GlobalConfiguration.SCREEN_SIZE is above 3, and debug is 1 or 0. The values go into
	 * single-quoted literals as they are. The Actrl overrides then report which article actions
	 * are offered: page view, listen and share on, copy and print off.
	 */
	private void initializer() {

		String INITIALIZER_TEMPLATE = "{systemName:'%s', deviceModel:'%s', deviceType:'%s', deviceName:'%s', osVer:'%s', debug:'%s' }";

		String initString = String.format(INITIALIZER_TEMPLATE, "Android", //
				Build.MODEL, //
				GlobalConfiguration.SCREEN_SIZE > 3 ? "Tablet" : "Phone", //
				Build.DISPLAY, //
				Build.VERSION.RELEASE, //
				GApp.sInstance.getUserSettings().isDebugMode() ? 1 : 0);

		runJavaScript(String.format("initializer.init2(%s)", initString));

		runJavaScript("ActrlPageview.available=function(){return true}");
		runJavaScript("ActrlCopy.available=function(){return false}");
		runJavaScript("ActrlListen.available=function(){return true}");
		runJavaScript("ActrlPrint.available=function(){return false}");
		runJavaScript("ActrlShare.available=function(){return true}");

	}

	/**
	 * Checks the current article first, then scans all pages in order by region id; the first
	 * match wins and null means no article has that id.
	 */
	private Article getArticle(String ID) {

		if (mArticle != null && mArticle.getRegionId().equals(ID)) {
			return mArticle;
		}

		for (Page p : mLayout.getPages()) {

			if (p.getArticles() != null) {
				for (Article a : p.getArticles()) {
					if (a.getRegionId().equals(ID))
						return a;
				}
			}
		}
		return null;
	}

	private void onWebViewPageLoaded() {

		// Stops when the item or its layout is missing, before any state is sent.
		if(mItem == null || mItem.getLayout() == null) return;


		pause(mIsPaused);
		
		final String JSON_TEMPLATE = "PRUrlsProvider.setObject({serviceUrl:'%s'})";

		String serviceUrl = HttpRequestHelper.getCurrentServerUrl();
		String json = String.format(JSON_TEMPLATE, serviceUrl);
		runJavaScript(json);

		// %S upper-cases its argument; smartVersion is "1", so it is sent unchanged.
		final String INIT_ISSUE_TEMPLATE = "initIssue({id:'%s', page:%s, article:'%s', language:'%s', smartVersion:%S })";
		String smartVersion = "1";
		json = String.format(INIT_ISSUE_TEMPLATE,//
				mItem.getIssueId(), //
				mItem.getCurrentPageNumber(), //
				mArticle != null ? mArticle.getRegionId() : "", //
				mItem.getLayout().getLanguageCode(), //
				smartVersion //
		);

		// Posted after the service URL so the page receives the URL provider before initIssue,
		// then the online state.
		runJavaScript(json);
		updateNetworkState();

	}

	/**
	 * With a network, the auth ticket is fetched on a new thread; an empty ticket is reported as
	 * offline, just as when no network is available.
	 */
	private void updateNetworkState() {
		if (NetworkConnectionChecker.isNetworkAvailable()) {
			new Thread() {
				public void run() {

					final String ticket = PRRequests.getAuthTicket();
					if (!TextUtils.isEmpty(ticket))
						runJavaScript(String.format("OnlineStateProvider.setState({state:'online', ticket:'%s'})", ticket));
					else
						runJavaScript("OnlineStateProvider.setState({ state:'offline'})");
				}
			}.start();
		} else {
			runJavaScript("OnlineStateProvider.setState({ state:'offline'})");
		}
	}

	/**
	 * If the load thread has not finished, this logs and returns, and this class does not retry.
	 * Otherwise the push runs on the UI thread while holding the lock, and clearing afterwards
	 * makes a repeated gettoc find isCompleted false.
	 */
	private void onWebViewGettoc() {
		synchronized (pagesParams) {
			if (!pagesParams.isCompleted) {
				Log.e(TAG, "Unable to load data");
				return;
			}
		}

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (pagesParams) {
					initHtmlDocument();

					runJavaScript("TextViewController.putTOCPages( " + pagesParams.pushPages + " )");
					runJavaScript("TextViewController.putTOCArticles( " + new JSONArray(pagesParams.dataItems) + " )");

					loadedData = true;
					invokeArticleReadyNotification();
					pagesParams.clear();
				}
			}
		});

	}

	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Keeps at most one pending preview: each call cancels the previous Timer and starts a new
	 * one. After timeoutMs, and only once the data is loaded and dataLoadReady has been sent, the
	 * WebView's drawing cache is read on the UI thread and passed to the listener; a null bitmap
	 * is skipped.
	 */
	public void schedulePreviewLoaded(long timeoutMs) {
		cancelTimer();
		timer = new Timer();

		timer.schedule(new TimerTask() {

			@Override
			public void run() {

				try {
					if (mListener != null && loadedData && postArticlesReadyNotification)
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								try {
									Bitmap bitmap = mWebView.getDrawingCache();
									if (bitmap != null && mListener != null) {
										mListener.onPreviewLoaded(bitmap);
									}
								} catch (Throwable tx) {
									tx.printStackTrace();
								}
							}
						});

				} catch (Throwable tx) {
					tx.printStackTrace();
				}

			}
		}, timeoutMs);
	}

	/**
	 * The JSON build and the document load run concurrently, so the page's gettoc can arrive
	 * before the build finishes, in which case onWebViewGettoc refuses it.
	 */
	public void invokeStartLoad() {


		Thread load = new Thread(new Runnable() {
			public void run() {

				synchronized (pagesParams) {
					pagesParams.pushPages = getPages();
					pagesParams.dataItems = getDataItems();
					pagesParams.isCompleted = true;

				}
			}
		});

		load.setPriority(Thread.MIN_PRIORITY);
		load.start();

		String fullPath = new File(ResourceUrl.ARTICLE_HTML.getDirectory(), ResourceUrl.ARTICLE_HTML.documentName).getAbsolutePath();

		final String INITIAL_PAGE_POSTFIX = "ftvhtmlmain.html";

		String uriString = "file://" + (!fullPath.startsWith("/") ? "/" : "") + fullPath + (fullPath.endsWith(INITIAL_PAGE_POSTFIX) ? "?systemName=Android" : "");

		mWebView.loadUrl(uriString);
	}

	/**
	 * Returns null when the article is unknown or index is not below the image count.
	 */
	private Image getImage(String articleID, int index) {
		Article art = getArticle(articleID);
		if (art != null) {

			List<Image> imgs = art.getImages();
			if (imgs != null && imgs.size() > index) {
				return imgs.get(index);
			}
		}
		return null;
	}

	/**
	 * Cache file name built from issue id, article region id, image index and scale; any scale
	 * other than 400 is stored as 100, so such requests share one file.
	 */
	private static final String TEMPLATE = "article_html_image_v4_%s_%s_%s_%s";

	/**
	 * A cached file is returned as is. Scale 400 with a PDF renders the region from the PDF and
	 * returns null if the controller is gone or the file is empty; scale 400 without one loads the
	 * page background from the zooms file. Otherwise, or when that load yields null, the page
	 * image is read from the pages zip and cropped. Errors after the cache check are printed and
	 * the path is still returned, so callers check that the file exists and is non-empty, as
	 * loadImage does.
	 */
	private File createImage(int page, String articleID, int index, int scale) {

		if(isRecycled)
			return null;
		
		final Image image = getImage(articleID, index);

		if (image == null || image.getRect() == null)
			return null;

		Page imagePage = mLayout.getPage(page);
		
		// The issue id comes from the page named by the page argument, while the page number used
		// for rendering comes from the image's own page.
		File tempFile = new File(cacheDir, String.format(TEMPLATE, imagePage.getIssue().getId(), articleID, index, scale == 400 ? 400 : 100));

		if (!tempFile.exists()) {

			try {
				int pageNumber = image.getPage().getNumber();

				Bitmap bmp = null;

				if (scale == 400) {
					// render the image region from the PDF at a higher resolution
					if (GApp.sInstance.isPDFSupported() && image.getPage().getIssue().getMyLibraryItem().hasPdf()) {

						// Renders at four times 72 dpi; an image rect of 200 by 150 gives an 800
						// by 600 bitmap, and the x and y offsets are scaled by 4 and clamped at 0.
						final int PDF_RESOLUTION_COEF = 4;
						bmp = Bitmap.createBitmap(image.getRect().width * PDF_RESOLUTION_COEF, image.getRect().height * PDF_RESOLUTION_COEF,
								Bitmap.Config.RGB_565);

						synchronized(pdfControllerLock)
						{
							if (pdfController != null && !this.isRecycled) {
								pdfController.getDocument().setXdpi(72 * PDF_RESOLUTION_COEF);
								pdfController.getDocument().setYdpi(72 * PDF_RESOLUTION_COEF);

								pdfController.getDocument().drawPageSlice(bmp, pageNumber, Math.max(0, image.getRect().x * PDF_RESOLUTION_COEF),
										Math.max(0, image.getRect().y * PDF_RESOLUTION_COEF),
										image.getRect().width,
										image.getRect().height);
								
								FileOutputStream fos = new FileOutputStream(tempFile);
								try {
									bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
									bmp.recycle();
								} finally {
									fos.close();
								}
								
								if (tempFile.exists() && tempFile.length() > 0) {
									return tempFile;
								}
							}
							return null;
						}
					} else {
						bmp = PageBitmapLoader.loadBitmap(mItem.getZoomsFile(), "p" + pageNumber + "_bg.jpg");
					}
				}

				ZipFile pagesFile = null;

				if (bmp == null) {

					pagesFile = new ZipFile(mItem.getPagesFile());

					// Entries are tried in order: p<n>.jpg, then p<n>.png, then p<n>_bg.jpg.
					ZipEntry entry = pagesFile.getEntry("p" + pageNumber + ".jpg");

					if (entry == null) {
						entry = pagesFile.getEntry("p" + pageNumber + ".png");

						if (entry == null)
							entry = pagesFile.getEntry("p" + pageNumber + "_bg.jpg");
					}

					BufferedInputStream bis = null;
					try {
						bis = new BufferedInputStream(pagesFile.getInputStream(entry));
						bmp = ((BitmapDrawable) BitmapDrawable.createFromStream(bis, "bg_" + pageNumber)).getBitmap();
					} finally {
						if (bis != null)
							try {
								bis.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						if (pagesFile != null)
							try {
								pagesFile.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
					}
				}

				// Scales layout coordinates to bitmap pixels: a 1600 px wide bitmap for a page 800
				// units wide gives 2.0, doubling the image rect before it is clamped to the
				// bitmap's bounds.
				final float resizeCoeff = (float) bmp.getWidth() / image.getPage().getRect().width;
				RectF originRect = image.getRect().getRectF(resizeCoeff);

				if (originRect.right > bmp.getWidth()) {

					originRect = new RectF(originRect.left, originRect.top, bmp.getWidth(), originRect.bottom);
				}

				if (originRect.bottom > bmp.getHeight()) {
					originRect = new RectF(originRect.left, originRect.top, originRect.right, bmp.getHeight());
				}

				if (originRect.left < 0)
					originRect.left = 0;

				if (originRect.top < 0)
					originRect.top = 0;

				// A rect with zero width or height after clamping makes createBitmap throw, which
				// the catch below prints, leaving no cache file.
				Bitmap cropped = Bitmap.createBitmap(bmp, (int) originRect.left, (int) originRect.top, (int) originRect.width(), (int) originRect.height());

				bmp.recycle();
					
				FileOutputStream fos = new FileOutputStream(tempFile);
				try {
					cropped.compress(Bitmap.CompressFormat.JPEG, 80, fos);
					cropped.recycle();
				} finally {
					fos.close();
				}

			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return tempFile;
	}

	/**
	 * Requires page, article, index and scale in the query; otherwise null is returned and the
	 * WebView handles the request itself. The response streams the cached JPEG.
	 */
	protected WebResourceResponse loadImage(String uriString) {

		if (uriString.startsWith(IMAGE_TAG_URL)) {

			Hashtable<String, String> params = getUrlParams(uriString);

			if (params.containsKey("page") && //
					params.containsKey("article") && //
					params.containsKey("index") && //
					params.containsKey("scale")) {

				int page = Integer.parseInt(params.get("page"));
				String articleID = params.get("article");
				int index = Integer.parseInt(params.get("index"));
				int scale = Integer.parseInt(params.get("scale"));

				File tempFile = createImage(page, articleID, index, scale);

				if (tempFile != null && tempFile.exists() && tempFile.length() > 0) {
					try {
						return new WebResourceResponse("image/jpeg", "", new FileInputStream(tempFile));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return null;
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	/**
	 * Loads the current page's thumbnail from the pages zip on the calling thread, bypassing the
	 * thumbnail cache and using high-quality scaling, then posts it to the slider; after any
	 * failure a null bitmap is posted.
	 */
	private void loadPreviewImage() {
		final Page page = mLayout.getPage(mItem.getCurrentPageNumber());

		Bitmap previewBitmap = null;

		ZipFile pagesFile = null;
			try {	
				pagesFile = new ZipFile(mItem.getPagesFile());

				PageBitmapLoader.ThumbnailParams params = new PageBitmapLoader.ThumbnailParams();
				params.load = true;
				params.useCache = false; 
				params.useHighQualityScale = true;

				previewBitmap = PageBitmapLoader.loadThumbnailBitmap( //
						mItem, //
						page.getNumber(), //
						pagesFile, //
						// Before its first layout the image has no width; the slider's preview width
						// stands in.
						sliderHTMLPreview.image.getWidth() > 0 ? sliderHTMLPreview.image.getWidth()
								: GApp.sInstance.getResources().getDimensionPixelSize(R.dimen.slider_html_preview_width), //
						0, //
						params //
						);
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				
				if(pagesFile!=null){
					try {
						pagesFile.close();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
			}
		
		
		final Bitmap previewBitmapF = previewBitmap;

		mHandler.post(new Runnable() {

			@Override
			public void run() {
				sliderHTMLPreview.updateImage(previewBitmapF,0);
			}
		});
	}

	public void setArticle(Article article) {
		setArticle(article, true);
	}

	/**
	 * The page is told to jump only when an article is set, the data is loaded and
	 * needJumpToArticle is true. Moving to another page resets handledTextViewUpdate so the page's
	 * following textviewupdate schedules a new preview. A null article counts as page -1 and
	 * causes no jump, and the preview is reloaded in every case.
	 */
	public void setArticle(Article article, boolean needJumpToArticle) {
		int oldPageNumber = mArticle == null ? -1 : mArticle.getPage().getNumber();
		this.mArticle = article;
		int newPageNumber = mArticle == null ? -1 : mArticle.getPage().getNumber();

		if (mArticle != null && loadedData && needJumpToArticle) {

			if (newPageNumber != oldPageNumber) {
				handledTextViewUpdate = false;
			}
			
			runJavaScript(String.format("TextViewController.jumptoArticle('%s')", article.getRegionId()));
		}

		loadPreviewImage();
	}

	/**
	 * Every script is posted to the handler whatever the calling thread, so scripts sent from one
	 * thread run in order; the text is placed into the javascript: URL as given.
	 */
	private void runJavaScript(final String javascript) {
		if(GApp.sInstance.getUserSettings().isDebugMode()){
			Log.d(TAG, "runJavaScript:" + javascript);
		}
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mWebView.loadUrl(String.format("javascript:%s", javascript));
			}
		});

	}

	public void showFontMenu() {
		runJavaScript("TextViewController.ShowFontsMenu()");
	}

	public void setPreview(boolean b) {
		mIsPreview = b;
	}

	/**
	 * Blanks the WebView, then after 500 ms rebuilds the data and reloads the document; loadedData
	 * and postArticlesReadyNotification keep their values across the reload.
	 */
	public void full_reload() {

		mWebView.clearCache(true);
		mWebView.clearHistory();
		mWebView.loadUrl("about:blank");
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				invokeStartLoad();
			}
		}, 500);

	}

	/**
	 * The state is stored as well as sent, so onWebViewPageLoaded can reapply it after the
	 * document reloads.
	 */
	public void pause(boolean pause) {
		mIsPaused = pause;
		if(pause){
			runJavaScript("$.nd.states.busy.set()");
		}else{
			runJavaScript("$.nd.states.busy.reset()");
		}
	}
}
