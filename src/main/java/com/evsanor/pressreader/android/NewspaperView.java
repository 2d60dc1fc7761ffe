/*
 * Displays one downloaded newspaper issue as rendered pages, with a toolbar, a page slider, an
 * optional HTML article view, zoom, links and a table of contents. onCreate resolves the library
 * item from the intent id, the current item or the saved issue id. initView then builds the views
 * and starts loading the issue layout, and the load callback shows the stored page, the slider and
 * the HTML preview. mPageNumber is the 1-based page shown, kept in step with the item's stored
 * page by the render view, slider, link taps and TOC and article results, and rounded down to an
 * even left page above 1 in double-page mode. Failures end the activity with a RESULT_ code, and
 * onDestroy releases the render view, layout and PDF controller.
 */
package com.evsanor.pressreader.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.GeneralInfo;
import com.evsanor.pressreader.android.core.GlobalConfiguration;
import com.evsanor.pressreader.android.core.GoogleAnalytics;
import com.evsanor.pressreader.android.core.MyLibraryItem;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.Sharing;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.CrossArticleLink;
import com.evsanor.pressreader.android.core.layout.CrossPageLink;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.layout.Link;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.newspaperview.BaseRenderView;
import com.evsanor.pressreader.android.newspaperview.NewspaperViewCommon;
import com.evsanor.pressreader.android.newspaperview.SinglePageNewspaperView;
import com.evsanor.pressreader.android.pageslider.PageSliderView;
import com.evsanor.pressreader.android.utils.ArticleUtils;
import com.evsanor.pressreader.android.view.ArticleHtmlWebViewRoot;
import com.evsanor.pressreader.android.view.ViewUtils;

public class NewspaperView extends Activity  {

    /**
     * Menu item ids matched in onOptionsItemSelected; the zoom item is added first, so
     * onPrepareOptionsMenu can reach it as menu.getItem(0).
     */
    private static final int ZOOM_ID = 2;
    private static final int TOC_ID = 3;

    public static final String ARTICLE_READ_COUNT = "com.evsanor.pressreader.android.ArticleReadCount";

    /**
     * Int extra read from TOC and article-view results; when absent, the current mPageNumber is
     * used, so nothing moves.
     */
    public static final String EXTRA_PAGE_NUMBER = "com.evsanor.pressreader.android.PageNumber";
    /**
     * Request codes that onActivityResult switches on to tell a TOC result from an article-view
     * result.
     */
    private static final int TOC_VIEW_REQUEST_CODE = 2;
    private static final int ARTICLE_VIEW_REQUEST_CODE = 1;
	/**
	 * Bundle key for the issue id saved in onSaveInstanceState; onCreate reads it only when there
	 * is no intent id and no current library item.
	 */
	private static final String STATE_CURRENT_ISSUE_KEY = "current_issue_id";
	private static final String PREF_POPUP_TOOLS_INVISIBILITY = "popup_tools_invisibility";
    /**
     * Result codes set before finish() so the caller learns why the reader closed;
     * onActivityResult also passes the same codes up from child activities. Their values 1 to 3
     * differ from RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int RESULT_NO_MY_LIBRARY_ITEM_SELECTED = 1;
    public static final int RESULT_NO_PAGES_INFORMATION_FOUND = 2;
    public static final int RESULT_FILES_CONSISTENCY_CHECK_FAILED = 3;

	/**
	 * Long extra with the library item's database id; the default -1 sends onCreate to the
	 * current-item path.
	 */
	private static final String INTENT_CURRENT_ISSUE_DB_ID = "id"; 

	/**
	 * The issue being read; it is non-null once onCreate gets past item resolution, and later
	 * methods dereference it without checks.
	 */
	private MyLibraryItem mItem;
	/**
	 * The render view currently in use; initNewspaperView reassigns it whenever the view switcher
	 * flips between single- and double-page children.
	 */
	private BaseRenderView mNewspaperView;
	/**
	 * 1-based page number; updateSubtitle indexes the page list with mPageNumber - 1, and in
	 * double-page mode it holds the left page of the spread.
	 */
	private int mPageNumber = 1;

	private View mToolbar;
	private View mToolbar_double_btn;
	private View mToolbar_single_btn;
	private boolean mIsPopupTipsVisible;
	private PopupWindow mPopupReadingTips;
	/**
	 * Copied from the item in initView and pushed to the render view and, after loading, to the
	 * layout.
	 */
	private boolean mIsRightToLeftNewspaper;
	private ArticlePopupWindow mArticlePopupWindow;
	/**
	 * Created only when PDF is supported and the item's PDF file passes its consistency check;
	 * when it stays null the render view gets setPdf(false).
	 */
	private PDFController mController;
	
	/**
	 * Non-null only when the new article view setting is on, the issue is left-to-right, the API
	 * level is Honeycomb or higher and the fragment was found.
	 */
	private ArticleHtmlWebViewRoot articleViewHTML;
	/**
	 * Present only in the double-page layout inflated on large screens; null means single-page
	 * only (see supportDoublePage).
	 */
	private ViewSwitcher mNewspaperViewSwitch;
	private View paperview_tbbtn_next;
	private View paperview_tbbtn_prev;
	private View paperview_tbbtn_actions;
	
	private PageSliderView pageSliderView;
	
	/**
	 * True while the toolbar is meant to stay shown; it gates touch forwarding to the slider,
	 * padding for zoom and re-showing the toolbar after navigation. hideToolbar(true, ...) clears
	 * it and showToolbar(true, ...) sets it.
	 */
	private boolean mToolbarIsEnabled = true;
	/**
	 * Set while a storage-change notification is being handled, so a nested notification during
	 * that time is ignored.
	 */
	private boolean mExternalStorageDialogFlag;
	private Dialog mExternalStorageDialog;
	private AlertDialog mProgressDialog;

	/**
	 * Read from EXTRA_FORCE_MYLIBRARY; when true the close button opens My Library before
	 * finishing.
	 */
	private boolean mForceMylibrary = false; 

	public static final String EXTRA_FORCE_MYLIBRARY = "FORCE_MYLIBRARY";

	/**
	 * Registered in onResume and removed in onPause. On a storage change it checks the item's
	 * files: if they are inconsistent it shows the error dialog, and cancelling that dialog
	 * finishes the activity. If they are consistent again and a dialog had been created, it
	 * dismisses the dialog and redisplays the current page.
	 */
	private DataStorageHelper.OnExternalStorageStateChangedListener mOnExternalStorageStateChangedListener =
			new DataStorageHelper.OnExternalStorageStateChangedListener()
			{
				public void onExternalStorageStateChanged(boolean available, boolean writeable) 
				{
					if (!mExternalStorageDialogFlag && !isFinishing())
					{
						mExternalStorageDialogFlag = true;
						if (!mItem.checkFilesConsistency())
						{
							// The dialog is built or re-shown through runOnUiThread, so it runs on
							// the main thread whatever thread delivers the callback.
							runOnUiThread(new Runnable() {
								public void run() {
									// The dialog is built once and kept; later failures call
									// show() on the same instance.
									if (mExternalStorageDialog == null)
									{
										mExternalStorageDialog = new AlertDialog.Builder(NewspaperView.this)
										.setTitle(R.string.error_dialog_title)
										.setMessage(R.string.error_storage_not_available)
										.setCancelable(true)
										.setOnCancelListener(new DialogInterface.OnCancelListener() {
											public void onCancel(DialogInterface dialog) {
												if (!isFinishing())
												{
													dialog.dismiss();
													finish();
												}
											}
										})
										.show();
									}
									else
									{
										mExternalStorageDialog.show();
									}
								}
							});
						}
						else
						{
							// A non-null dialog means a failure was reported earlier, so the page
							// is set again now that the files are back.
							if (mExternalStorageDialog != null)
							{
								mExternalStorageDialog.dismiss();
								mNewspaperView.setCurrentPage(mItem.getLayout().getPage(mPageNumber));
							}
						}
						// Reset right after the check; the posted dialog Runnable may still be
						// pending at this point.
						mExternalStorageDialogFlag = false;
					}
				} 
			};

	/**
	 * Item lookup order: an explicit id from the intent (which also becomes the current item),
	 * else the current library item, else the issue id saved in instance state. Each miss sets
	 * RESULT_NO_MY_LIBRARY_ITEM_SELECTED and finishes. Only then are the content view and the rest
	 * of the UI built.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		if(isFinishing()){
			return;
		}
		
	    GApp.sInstance.getResourceUrlDownloader().download(false);

        // The same call runs again in onResume.
        if(PDFDocument.IS_SUPPORTED)
    	{
    	    PDFDocument.setPressReaderMapFileDir();
    	}
		
		long id = getIntent().getLongExtra(INTENT_CURRENT_ISSUE_DB_ID, -1);
		if (id >= 0) {
		    mItem = MyLibraryItem.findItemById(id);
		    if (mItem == null)
		    {
		        setResult(RESULT_NO_MY_LIBRARY_ITEM_SELECTED);
		        finish();
                return;
		    }

	        mItem.setAsCurrent();
		}
		else {
			mItem = MyLibraryItem.getCurrent();
			if (mItem == null)
		    {
	            // A fresh start with no current item has no saved issue id to fall back on.
	            if (savedInstanceState == null) {
	                setResult(RESULT_NO_MY_LIBRARY_ITEM_SELECTED);
	                finish();
                    return;
	            }
	            
	            String issue = savedInstanceState.getString(STATE_CURRENT_ISSUE_KEY);
	            if (issue != null) {
	                mItem = MyLibraryItem.findItem(issue);
                }
                
                if (mItem == null)
                {
                    setResult(RESULT_NO_MY_LIBRARY_ITEM_SELECTED);
                    finish();
                    return;
                }
                
                mItem.setAsCurrent();
		    }
		}

		if (mItem != null) {
			mItem.setIsOpened(true);
		}
		
		// Reading resumes at the page stored on the item, not at page 1.
		mPageNumber = mItem.getCurrentPageNumber();

		GoogleAnalytics.view("/pressreader/read/page");
		
		setContentView(R.layout.newspaper_view);
		
		// initView needs both mItem and the inflated content view, so it must follow
		// setContentView.
		initView();
		
		mForceMylibrary = getIntent().getBooleanExtra(EXTRA_FORCE_MYLIBRARY, false);
	}

	/**
	 * Runs updateVotingData on a new, unjoined background thread; it is started once the layout
	 * has loaded.
	 */
	private static void loadDynamicInfo(final MyLibraryItem item) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				item.updateVotingData();
			}
		});
		thread.start();
	}

	/**
	 * Inflates the stub holding the HTML article fragment, looks up the fragment and hides its
	 * view until an article is shown. After the first inflate the stub is gone from the hierarchy,
	 * so a later call only looks up the fragment again.
	 */
	private void loadArticleViewHTML() 
	{
		if (GApp.sInstance.getUserSettings().isNewArticleView() && !mItem.isRightToLeft() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	    {
	    	ViewStub viewStub = (ViewStub) findViewById(R.id.viewStubArticleHtmlWebViewRoot);
	    	if (viewStub != null)
	    	{
	    		viewStub.inflate();
	    	}

	    	articleViewHTML = (ArticleHtmlWebViewRoot)getFragmentManager().findFragmentById(R.id.articleViewHTMLRoot);
	    	
	    	if (articleViewHTML != null)
	    		articleViewHTML.getView().setVisibility(View.INVISIBLE);
	    }
	}
	
	/**
	 * Order matters here: the PDF controller must exist before initNewspaperView reads it, the
	 * slider stays hidden until the layout arrives, and the layout load is started last. The load
	 * callback then sets the page, builds the slider, wires the slider listener and picks the page
	 * mode.
	 */
	private void initView() {
		
		paperview_tbbtn_next = findViewById(R.id.paperview_tbbtn_next);
		paperview_tbbtn_prev = findViewById(R.id.paperview_tbbtn_prev);
		
		paperview_tbbtn_actions = findViewById(R.id.paperview_tbbtn_actions);
		
		if (paperview_tbbtn_actions != null) {
		    paperview_tbbtn_actions.setOnClickListener(new View.OnClickListener() {

		        public void onClick(View v) {
		            showActionsMenu(v);
		        }
		    });

		    // The actions button is hidden when offline. It is also hidden when neither the HTML
		    // view would be usable (new article view on a left-to-right issue) nor listening is
		    // available (smart mode, supported language, layout version above 0, sound not
		    // disabled).
		    if (!NetworkConnectionChecker.isNetworkAvailable() 
		    	|| (!(GApp.sInstance.getUserSettings().isNewArticleView() && !mItem.isRightToLeft())
		        		&& !(mItem.getEnableSmart() 
		        			&& mItem.getIsLanguageSupported() == 1 
		        		    && mItem.getLayoutVersion() > 0
		        		    && mItem.getSoundDisabled() == 0))) {
		        paperview_tbbtn_actions.setVisibility(View.GONE);
		    } 
		}
		
		if (GApp.sInstance.getUserSettings().isNewArticleView() && !mItem.isRightToLeft()){
			loadArticleViewHTML();
		}

		// A non-empty previous_activity_string extra relabels the close button with the
		// back-to-recent text.
		if (getIntent().getExtras()!= null&&!TextUtils.isEmpty(getIntent().getExtras().getString("previous_activity_string")))
		{
			((TextView)findViewById(R.id.paperview_tbbtn_close)).setText(R.string.btn_back_recent);
		}
		
		findViewById(R.id.paperview_tbbtn_close).setOnClickListener(new View.OnClickListener() {
			public void onClick( View btn) {
				onBtnCloseClicked(btn);
			}
		});
        mIsRightToLeftNewspaper = mItem.isRightToLeft();
    	// The null check keeps a second call from opening the PDF again; the file is opened with
    	// the item's certificate string, the client number and the device id.
    	if (mController == null && GApp.sInstance.isPDFSupported() && mItem.checkPdfFileConsistency())
        {
            mController = new PDFController(this);

            mController.openUri(Uri.fromFile(mItem.getPdfFile()), mItem.getCertificateString(), GeneralInfo.getClientNumber(), GeneralInfo.getDeviceId());

        }
        
        // The slider stays hidden until onLayoutLoaded builds it from the loaded item.
        pageSliderView = (PageSliderView)findViewById(R.id.pageSlider);
        pageSliderView.setVisibility(View.GONE);
        
        initNewspaperView();
		
		initToolbar();
		((TextView)findViewById(R.id.paperview_title)).setText(mItem.getTitle());
		updateSubtitle();

		// Reads the tips flag under PREF_POPUP_TOOLS_INVISIBILITY; setPopupTipsVisibility acts on
		// it at once.
		mIsPopupTipsVisible = GApp.sInstance.getUserSettings().isShowTips(PREF_POPUP_TOOLS_INVISIBILITY);
		setPopupTipsVisibility();

		// Start loading layout
		if (mItem.getLayout() == null)
		{
			// A progress dialog is shown only when the layout is not already in memory;
			// onLayoutLoaded or onPause dismisses it and clears the field.
			mProgressDialog = GApp.sInstance.getUserNotification().showProgressDialog(this, "", getString(R.string.dlg_processing), false, false, null);
		}
		mItem.loadLayout(new MyLibraryItem.OnLayoutLoadedListener() {
			public void onLayoutLoaded() {
			    
			    // onPause may already have dismissed the dialog and set it to null, which this
			    // check tolerates.
			    if (mProgressDialog != null)
			    {
			        if (mProgressDialog.isShowing() && !isFinishing())
		            {
			            mProgressDialog.dismiss();
		            }
			        mProgressDialog = null;
			    }
			    
			    // A missing layout or an empty page list ends the reader with
			    // RESULT_NO_PAGES_INFORMATION_FOUND.
			    if (mItem.getLayout() == null || mItem.getLayout().getPages().isEmpty())
                {
			        setResult(RESULT_NO_PAGES_INFORMATION_FOUND);
	                finish();
	                return;
                }
				// Loading layout - done
				if (!isFinishing()) {
					// The reading direction is set on the layout before the subtitle and the first
					// page, so both use it; the HTML preview is set up before the slider is built,
					// because it writes into the slider's preview.
					loadDynamicInfo(mItem);
					mItem.getLayout().setRightToLeft(mIsRightToLeftNewspaper);
					updateSubtitle();
					mNewspaperView.setCurrentPage(mItem.getLayout().getPage(mPageNumber));
					loadHTMLPreview();
			        pageSliderView.setVisibility(View.VISIBLE);
			        pageSliderView.build(mItem);
			        // The slider has already stored the new page on the item, so this reads it
			        // back. The render view's page-changed listener is detached while the page is
			        // set, so this programmatic move does not call back into the slider or log
			        // analytics. The finally block puts it back even on the early return, which
			        // skips updateSubtitle.
			        pageSliderView.listener = new PageSliderView.Listener()
                    {
                        public void onPageChanged()
                        {
                            NewspaperViewCommon.OnPageChangedListener pcl = mNewspaperView.mOnPageChangedListener;
                            mNewspaperView.mOnPageChangedListener = null;
                            try
                            {
                            	mPageNumber = mItem.getCurrentPageNumber();
                                if (mItem.getLayout() == null)
                                {
                                    return;
                                }
                                mNewspaperView.setCurrentPage(mItem.getLayout().getPage(mPageNumber));
                                
                                if (articleViewHTML != null)
                                {
                                	articleViewHTML.updatePage(false);
                                	articleViewHTML.onPageChanged();
                                }
                            }
                            finally
                            {
                                mNewspaperView.mOnPageChangedListener = pcl;
                            }
                            updateSubtitle();
                        }
                    };

					// With the layout loaded, the single- or double-page mode is chosen from
					// orientation and the user's setting.
					configView();
					
				}
			}

		});
	}

	/**
	 * Does nothing when offline. Item 0 (Listen) starts the radio activity for the current issue.
	 * Item 1 (Translate) opens the translate menu in the HTML view and shows that view with no
	 * article. Before Honeycomb the list is a single-choice dialog; from Honeycomb on it is a
	 * ListPopupWindow anchored to the button.
	 */
	private void showActionsMenu(View anchor) 
	{
		if (NetworkConnectionChecker.isNetworkAvailable()) {
	        final MyLibraryItem item = MyLibraryItem.getCurrent();
	        
	        // Translate is offered only with the HTML article view loaded, on left-to-right issues.
	        // Listen is always item 0.
	        final String aitems[] = GApp.sInstance.getUserSettings().isNewArticleView() && !mItem.isRightToLeft() && articleViewHTML != null
	        		?new String[] { GApp.sInstance.getString(R.string.menu_issue_listen),
	                GApp.sInstance.getString(R.string.translate)}
	                :new String[] { GApp.sInstance.getString(R.string.menu_issue_listen)};

	        int layout;
	        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	            layout = android.R.layout.select_dialog_singlechoice;
	        }
	        else {
	            layout = android.R.layout.simple_selectable_list_item;
	        }
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, layout , aitems ) {
	            
	            // Listen is enabled only when online and the issue allows speech; unlike the check
	            // in initView, an advice item also qualifies without a layout version. Translate
	            // needs only a connection.
	            @Override
	            public boolean isEnabled(int position) {
	                switch (position) {
	                case 0: {
	                    return NetworkConnectionChecker.isNetworkAvailable()
	                            && item.getEnableSmart() 
	                            && item.getIsLanguageSupported() == 1 
	                            && (item.getLayoutVersion() > 0 || item.isAdvice())
	                            && item.getSoundDisabled() == 0;
	                }
                    case 1: {
                        return NetworkConnectionChecker.isNetworkAvailable();
                    }
	                default:
	                    return super.isEnabled(position);
	                }
	            }
	        };
	        
	        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	            new AlertDialog.Builder(this)
	            .setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
	                
	                public void onClick(DialogInterface dialog, int which) {
	                    if (!isFinishing()) {
	                        dialog.dismiss();

	                        switch (which) {
	                        case 0: {
	                            
	                            Intent i = GApp.sInstance.getPageController().getRadio(
	                                    item.getTitle(), item.getCid(),
	                                    item.getIssueDateString());
	                            startActivity(i);
	                            break;
	                        }
	                        case 1: {
	                        	articleViewHTML.getArticleController().showTranslateMenu();
	                        	
	                        	showArticle(null);
	                        	
	                        	break;
	                        }
	                        default:
	                            break;
	                        }
	                    }
	                }
	            })
	            .show();
	        } else {
	            final ListPopupWindow select = new ListPopupWindow(this);
	            select.setAnchorView(anchor);
	            select.setAdapter(adapter);
	            select.setModal(true);
	            // 200 dp turned into pixels by the display density, so a density of 2.0 gives 400
	            // px.
	            select.setWidth((int)( 200 * GApp.sInstance.getResources().getDisplayMetrics().density));
	            select.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
	                    if (!isFinishing()) {
	                        select.dismiss();

	                        switch (pos) {
	                        case 0: {
	                            
	                            Intent i = GApp.sInstance.getPageController().getRadio(
	                                    item.getTitle(), item.getCid(),
	                                    item.getIssueDateString());
	                            startActivity(i);
	                            break;
	                        }
	                        case 1: {
	                        	
	                        	articleViewHTML.getArticleController().showTranslateMenu();
	                        	
	                        	showArticle(null);
	                        	
	                        	break;
	                        }
	                        default:
	                            break;
	                        }
	                    }
	                }
	            });
	            select.show();
	        }
		}
	            }

	/**
	 * Prev is enabled when a previous page exists. In double-page mode Next needs the page two
	 * ahead, because the spread already shows the left page and the one after it. With 10 pages,
	 * left page 8 shows 8-9 and 9 has a next page, so Next is enabled; with 9 pages it is
	 * disabled.
	 */
	private void updateNavigationButtons() {
	    if (mItem == null || mItem.getLayout() == null)
            return;

        Page page = mItem.getLayout().getPage(mPageNumber);
        boolean enabled;
        
        enabled = page.getPrevPage() != null;
        paperview_tbbtn_prev.setEnabled(enabled);
        paperview_tbbtn_prev.setClickable(enabled);
        
        enabled = page.getNextPage() != null;
        enabled = enabled && mNewspaperView != null && !mNewspaperView.isSinglePageMode() ? page.getNextPage().getNextPage() != null : enabled;
        paperview_tbbtn_next.setEnabled(enabled);
        paperview_tbbtn_next.setClickable(enabled);
    }

    /**
     * Sets up the HTML article view only when the setting is on, the layout has articles, the
     * fragment exists and the issue is left-to-right. It routes preview bitmaps into the slider,
     * returns to the page view when the HTML view hides, and opens the HTML view from a preview
     * tap.
     */
    private void loadHTMLPreview()
	{
    	if (GApp.sInstance.getUserSettings().isNewArticleView() && mItem.getLayout().containsArticles() && articleViewHTML != null && !mItem.isRightToLeft())
    	{
    		articleViewHTML.init((ViewGroup)findViewById(R.id.newspaperview_window_content), mItem, mItem.getLayout());
    		articleViewHTML.listener = new ArticleHtmlWebViewRoot.Listener() {
				
				// The preview image is applied on the UI thread, offset by the
				// slider_html_preview_webcontent_top dimension.
				@Override
				public void onPreviewLoaded(final Bitmap bitmap) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							pageSliderView.sliderHTMLPreview.updateImage(bitmap, getResources().getDimensionPixelOffset(R.dimen.slider_html_preview_webcontent_top));
							
						}
					});
				}
				
				// Moves to the page of the article that was shown, rounded to its spread in
				// double-page mode, and stores it on the item. It then shows the page view again
				// and can zoom to the article. When there is no page to show or finish is true,
				// the activity finishes.
				@Override
				public void onHide(final Article article, boolean finish, boolean zoomArticle) 
				{
					if (article != null)
					{
						int pnum = article.getPage().getNumber();
						if (pnum > 1 && !isSinglePageView())
						{
							// Rounds down to the even left page of the spread: 7 becomes 6, 6
							// stays 6, and page 1 is never changed, so the first page is shown on
							// its own.
							pnum -= pnum%2;
						}
						if (pnum != mPageNumber)
						{
						    mPageNumber = pnum;
	                        mItem.setCurrentPageNumber(pnum); 
							updateSubtitle();
						}
					}
					
					Page page = getLeftPage();
					if  (page != null && !finish)
					{
						if(mToolbarIsEnabled) mToolbar.setVisibility(View.VISIBLE);
						mNewspaperView.setCurrentPage(page);
						if (zoomArticle && article != null)
						{
			                // The zoom runs 100 ms later on the render view's handler, after
			                // setCurrentPage above has been called.
			                mNewspaperView.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                
                                    mNewspaperView.zoomArticle(article);
                                }
                            },100);
						}
					}
					else
					{
						finish();
					}
				}
			};
			
			pageSliderView.sliderHTMLPreview.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showArticle(null);
							
				}
			});
			
			pageSliderView.showHTMLPreview();
    	}
	}
	
	/**
	 * Clearing mProgressDialog here makes a later onLayoutLoaded skip its dismissal. The storage
	 * listener is removed to match its registration in onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }
        DataStorageHelper.removeOnExternalStorageStateChangedListener(this);
	}

	/**
	 * Each resume checks again that an item exists and its files are consistent, finishing with
	 * the matching result code otherwise; only then is the storage listener registered.
	 */
	@Override
	protected void onResume() {
		
		super.onResume();

		if (PDFDocument.IS_SUPPORTED)
        {
            PDFDocument.setPressReaderMapFileDir();
        }
		
		if (mItem == null) {
			setResult(RESULT_NO_MY_LIBRARY_ITEM_SELECTED);
			finish();
            return;
		}
		if (!mItem.checkFilesConsistency())
        {
            setResult(RESULT_FILES_CONSISTENCY_CHECK_FAILED);
            finish();
            return;
        }

		DataStorageHelper.addOnExternalStorageStateChangedListener(this, mOnExternalStorageStateChangedListener);

	}

	/**
	 * Both request codes end by showing a page again, because the render view was recycled when
	 * the child activity started. Failure codes from either child are passed up to this activity's
	 * caller.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

		case ARTICLE_VIEW_REQUEST_CODE: {
			switch (resultCode) {
			// RESULT_CANCELED is the result the article view returns when the user goes back.
			// The page it reports is aligned and shown.
			case RESULT_CANCELED:
				// The returned page is rounded to its left page in double-page mode; for example 9
				// becomes 8.
				if (data != null) {
					int pnum = data.getIntExtra(EXTRA_PAGE_NUMBER, mPageNumber);
					if (pnum > 1 && !isSinglePageView())
					{
						pnum -= pnum%2;
					}
					if (pnum != mPageNumber)
					{
					    mPageNumber = pnum;
	                    mItem.setCurrentPageNumber(pnum); 
						updateSubtitle();
					}
				}
				// getLeftPage reads the item's stored page rather than mPageNumber, so without
				// data it shows whatever page the item holds; no page (no layout) finishes the
				// reader.
				Page page = getLeftPage();
				if (page == null)
				{
					finish();
				}
				else 
				{
					if(mToolbarIsEnabled) mToolbar.setVisibility(View.VISIBLE);
					mNewspaperView.setCurrentPage(page);
				}
				break;
			case RESULT_NO_MY_LIBRARY_ITEM_SELECTED:
            case RESULT_FILES_CONSISTENCY_CHECK_FAILED:
                setResult(resultCode);
                finish();
                break;
			}

		}
		break;

		// A TOC result of OK with data moves to the chosen page; any other non-failure result
		// re-reads the page from the item, which the TOC may have changed.
		case TOC_VIEW_REQUEST_CODE: {
			if (resultCode == RESULT_FILES_CONSISTENCY_CHECK_FAILED || resultCode == RESULT_NO_MY_LIBRARY_ITEM_SELECTED || resultCode == RESULT_NO_PAGES_INFORMATION_FOUND)
			{
                setResult(resultCode);
                finish();
			}
			else
			{
			
				if (resultCode == RESULT_OK && data != null) {
					int pnum = data.getIntExtra(EXTRA_PAGE_NUMBER, mPageNumber);
					if (pnum > 1 && !isSinglePageView())
					{
						pnum -= pnum%2;
					}
					if (pnum != mPageNumber)
					{
					    mPageNumber = pnum;
	                    mItem.setCurrentPageNumber(pnum); 
						updateSubtitle();
					}
				}
				else
				{
				    mPageNumber = mItem.getCurrentPageNumber();
				}
				if(mToolbarIsEnabled) mToolbar.setVisibility(View.VISIBLE);
				mNewspaperView.setCurrentPage(getLeftPage());
			}
		}; break;
		}
	}

	/**
	 * The saved issue id lets onCreate find the item again when the activity is recreated without
	 * a current library item.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		outState.putString(STATE_CURRENT_ISSUE_KEY, mItem.getIssueId());
	}

	/**
	 * The tips popup is closed and rebuilt through setPopupTipsVisibility if it is still wanted,
	 * then configView picks the page mode for the new orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (mPopupReadingTips != null && mPopupReadingTips.isShowing())
		{
			mPopupReadingTips.dismiss();
		}
		
		setPopupTipsVisibility();

		configView();

	}

	/**
	 * Only the double-page layout contains the switcher, so its presence means both modes are
	 * possible.
	 */
	private boolean supportDoublePage()
	{
		return mNewspaperViewSwitch != null;
	}
	
	/**
	 * In landscape with a switcher the stored user setting picks the mode. In portrait, or without
	 * a switcher, single-page mode is forced and the mode buttons are hidden, with the stored
	 * setting left as it is.
	 */
	private void configView()
	{
		boolean onlySingle = false;
		
		Configuration config = getResources().getConfiguration();
		
		if (config.orientation != Configuration.ORIENTATION_PORTRAIT && supportDoublePage())
		{
			if (!GApp.sInstance.getUserSettings().isNewspaperViewSinglePageMode())
			{
				switchToDoublePageMode();
			}
			else
			{
				switchToSinglePageMode();
			}
		}
		else
		{
			switchToSinglePageMode();
			onlySingle = true;
		}

		if (mToolbar_double_btn == null || mToolbar_single_btn == null) 
			return;

		mToolbar_double_btn.setVisibility(onlySingle ? View.GONE : View.VISIBLE);
		mToolbar_single_btn.setVisibility(onlySingle ? View.GONE : View.VISIBLE);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, ZOOM_ID, 0, R.string.btn_zoom).setIcon(R.drawable.menu_zoomin);	
		menu.add(0, TOC_ID, 0, R.string.btn_toc).setIcon(R.drawable.menu_toc);
	
		return super.onCreateOptionsMenu(menu);
	}

	private boolean isZoomMode() {

	    return mNewspaperView.isInZoomMode();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Shows the zoom-out icon while zoomed, so the same item reads as undo.
		menu.getItem(0).setIcon(isZoomMode() ? R.drawable.menu_zoomout : R.drawable.menu_zoomin);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = true;
		switch (item.getItemId()) {
		case ZOOM_ID:
			toggleZoom();
			break;
		case TOC_ID:
			onTOCBtnClicked(null);
			break;
		default:
			rc = super.onOptionsItemSelected(item);
			break;
		}
		return rc;
	}

	/**
	 * Inflates the page layout once, takes the switcher's current child or the plain render view,
	 * and configures PDF mode, direction, controller and listeners on it. Mode switches call it
	 * again after flipping the switcher, so the newly shown child gets its listeners and settings.
	 */
	private void initNewspaperView() 
	{
        ViewStub viewStub = (ViewStub) findViewById(R.id.viewStub);
        if (viewStub != null) {
        	// SCREEN_SIZE_LARGE and above selects the layout with the page-mode switcher, and smaller
        	// screens get single page only. The stub disappears after its first inflate, so repeat
        	// calls skip this.
        	if (GlobalConfiguration.SCREEN_SIZE >= GlobalConfiguration.SCREEN_SIZE_LARGE)
        	{
        		// The same viewStub id is used for both layouts; only the double-page one contains
        		// newspaper_view_switcher.
        		viewStub.setLayoutResource(R.layout.newspaper_view_doublepage);
        	}
        	else
        	{
        		viewStub.setLayoutResource(R.layout.newspaper_view_singlepage);
        	}
        	viewStub.inflate();
        }

		mNewspaperViewSwitch = (ViewSwitcher) findViewById(R.id.newspaper_view_switcher);
		
		mNewspaperView = mNewspaperViewSwitch != null?(BaseRenderView)mNewspaperViewSwitch.getCurrentView():(BaseRenderView)findViewById(R.id.newspaper_view);
		
		mNewspaperView.setPdf(mController != null);
		mNewspaperView.initPageDisplay();
		mNewspaperView.setRightToLeftOrientation(mIsRightToLeftNewspaper);
		mNewspaperView.setController(mController);
        
		// A single tap toggles the toolbar only when the single-tap setting is on; hiding is
		// skipped while the page slider is open.
		mNewspaperView.setOnPageClickedListener(new NewspaperViewCommon.OnPageClickedListener() {
			public void onPageClicked(Page p) {
				if (GApp.sInstance.getUserSettings().isSingleTapToggleZoom()) {
					if(mToolbarIsEnabled){
						if (!pageSliderView.isPageSliderViewVisible()) {
							hideToolbar(true, mNewspaperView);
						}
					}
					else {
						showToolbar(true, mNewspaperView);
					}
				}
			}

            @Override
            public void onLinkClicked(Object link) {

                NewspaperView.this.linkClicked(link);
            }

		});
		
		// Leave room for the toolbar and the page slider if the toolbar is visible
        mNewspaperView.post(new Runnable() {
            @Override
            public void run() {
                // Posted so toolbar heights are read after layout, since getHeight() is 0 before
                // that. The bottom padding is the slider's section height when the toolbar or the
                // slider is visible, and 0 otherwise.
                int toolbarHeight = mToolbar.getVisibility() == View.VISIBLE ? mToolbar.getHeight() : 0;
                mNewspaperView.setPaddingTop(toolbarHeight, toolbarHeight > 0 || pageSliderView.isPageSliderViewVisible() ? pageSliderView.getSectionDefaultHeight() : 0);
            }
        });
		mNewspaperView.setOnArticleClickedListener(new NewspaperViewCommon.OnArticleClickedListener() {

			@Override
			public void onArticleClicked(Article article) {

				showArticle(article);
			}

			@Override
			public void onArticleLongTap(final Article article, PointF point, float scale) {
				showArticlePopupMenu(article, point, scale);
			}
		});

		// Every page change made by the render view stores the page on the item and refreshes the
		// subtitle, the analytics page view, the slider and the HTML view.
		mNewspaperView.setOnPageChangedListener(new NewspaperViewCommon.OnPageChangedListener() {
			
			@Override
			public void onPageChanged(Page page) {
				mPageNumber = page.getNumber();
				page.setAsCurrent();
				
				updateSubtitle();
				
				GoogleAnalytics.view("/pressreader/read/page");
				
				if (pageSliderView != null){
					pageSliderView.onPageChanged();
				}
				
				if (articleViewHTML != null)
				{
					articleViewHTML.updatePage(true);
				}
			}
		});

        mNewspaperView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * While the toolbar is enabled, touches below its height also go to the slider's outside-click
	 * handling; each event is then dispatched normally as well.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		if(mToolbarIsEnabled)
		{
			if(ev.getY()>mToolbar.getHeight())
			pageSliderView.handleOutsideClick(ev);
		}
		
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Replaces any open article popup with a new one at the long-tap point, truncated to whole
	 * pixels. The article stays highlighted until the popup reports onDismiss.
	 */
	private void showArticlePopupMenu(final Article article, PointF point, float scale) {

        if (mArticlePopupWindow != null) {
            mArticlePopupWindow.dismiss();
        }
        mArticlePopupWindow = new ArticlePopupWindow(getApplicationContext(),
                article);
        mArticlePopupWindow.setSmartViewSupported(GApp.sInstance.getUserSettings().isNewArticleView()
        		&& articleViewHTML != null && !mItem.isRightToLeft());
            
        mArticlePopupWindow.setArticlePopupListener(new ArticlePopupWindow.ArticlePopupListener() {
            
            @Override
            public void onTextViewClicked() {
            	showArticle(article);
            }
            
            @Override
            public void onShareClicked() {
                Sharing sharing = new Sharing(NewspaperView.this, article);
                // Boolean.parseBoolean is true only for "true" in any case, so any other value of
                // hide_sharing leaves sharing options shown.
                boolean hideSharing = Boolean.parseBoolean(getString(R.string.hide_sharing));
                sharing.showSelectorDialog(!hideSharing);
            }
            
            @Override
            public void onListenClicked() {

                
                // The same radio intent as the actions menu, plus the tapped article's id under
                // issue_article_id.
                Intent i = GApp.sInstance.getPageController().getRadio(mItem.getTitle(), mItem.getCid(), mItem.getIssueDateString());
                i.putExtra("issue_article_id", article.getArticleId());
                startActivity(i);
            }

            @Override
            public void onDismiss() {
                mNewspaperView.setHighlightCurrentArticle(false, article);
            }

            @Override
            public void onCopyClicked() {
                ArticleUtils.copyClipDataArticle(article);
            }
        });
        mNewspaperView.setHighlightCurrentArticle(true, article);
        mArticlePopupWindow.showAtLocation(mNewspaperView, Gravity.NO_GRAVITY, (int) point.x,(int) point.y);
    }
	
	/**
	 * Handles links by runtime type. A Link type is matched without case: Phone opens the dialer,
	 * Email opens a mail composer, Url opens the in-app web viewer and Page jumps to a page
	 * number. CrossArticleLink and CrossPageLink jump to their page. Any exception, such as a
	 * non-numeric page or no activity to handle an intent, is printed and ignored.
	 */
	private void linkClicked(Object olink) {

		if (olink instanceof com.evsanor.pressreader.android.core.layout.Link)
		{
			Link link = (Link) olink;
			if (link.getType().equalsIgnoreCase("Phone"))
			{
				// Phone
				try {
					Intent dial = new Intent(android.content.Intent.ACTION_DIAL, Uri.fromParts("tel", link.getTarget(), null));
					startActivity(dial);
				}
				catch (Exception exc)
				{
					exc.printStackTrace();
				}
			}
			else if (link.getType().equalsIgnoreCase("Email"))
			{

				// Email
				try {
					Intent email = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto", link.getTarget(), null));
					startActivity(email);
				}
				catch (Exception exc)
				{
					exc.printStackTrace();
				}
			}
			else if (link.getType().equalsIgnoreCase("Url"))
			{

				// Url
				try {
					Intent url = GApp.sInstance.getPageController().getWebViewer(String.format("http://%s", link.getTarget()));
					startActivity(url);
				}
				catch (Exception exc)
				{
					exc.printStackTrace();
				}
			}
			else if (link.getType().equalsIgnoreCase("Page"))
			{
				try {
					// A non-numeric target throws NumberFormatException and lands in the catch; in
					// double-page mode a target of 7 becomes 6.
					int pnum =Integer.parseInt(link.getTarget()); 
					
					if (pnum > 1 && !isSinglePageView())
					{
						pnum -= pnum%2;
					}
					if (pnum != mPageNumber)
					{
					    mPageNumber = pnum;
	                    mItem.setCurrentPageNumber(pnum); 
						updateSubtitle();
						// The toolbar is made visible again only if it is still enabled, undoing a
						// temporary hide.
						if(mToolbarIsEnabled) mToolbar.setVisibility(View.VISIBLE);
						mNewspaperView.setCurrentPage(getLeftPage());
					}
				}
				catch (Exception exc)
				{
					exc.printStackTrace();
				}
			}
		}

		if (olink instanceof CrossArticleLink){
			try{
				Article article = ((CrossArticleLink)olink).getArticle();
				int pnum = article.getPage().getNumber();
				if (pnum > 1 && !isSinglePageView())
				{
					pnum -= pnum%2;
				}
				if (pnum != mPageNumber)
				{
				    mPageNumber = pnum;
                    mItem.setCurrentPageNumber(pnum); 
					updateSubtitle();
					
					GoogleAnalytics.view("/pressreader/read/page");
					
					if(mToolbarIsEnabled) mToolbar.setVisibility(View.VISIBLE);
					mNewspaperView.setCurrentPage(getLeftPage());
					
					// The zoom sits inside the page-change branch, so tapping a link to an article
					// on the page already shown does nothing.
					mNewspaperView.zoomArticle(article);
				}			
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (olink instanceof CrossPageLink){
			CrossPageLink link = (CrossPageLink) olink;
			try{
				
				int pnum = link.getPageNumber(); 
				if (pnum > 1 && !isSinglePageView())
				{
					pnum -= pnum%2;
				}
				if (pnum != mPageNumber)
				{
				    mPageNumber = pnum;
                    mItem.setCurrentPageNumber(pnum); 
					updateSubtitle();
					
					GoogleAnalytics.view("/pressreader/read/page");
                    
                    if(mToolbarIsEnabled) mToolbar.setVisibility(View.VISIBLE);
                    
                    mNewspaperView.setCurrentPage(getLeftPage());
				}				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Collapses the slider items and title highlighting, then, unless the toolbar is already gone,
	 * fades it out and slides it up by its height over 300 ms before setting it GONE. A permanent
	 * hide clears mToolbarIsEnabled and shrinks the top padding with the toolbar; a temporary hide
	 * leaves the flag as it was.
	 */
	private void hideToolbar(final boolean permanently,  final NewspaperViewCommon viewContainer) {
		if (pageSliderView != null) {
            pageSliderView.showItems(false, true);
        }
		viewContainer.setHighlightTitles(false);
		if (mToolbar.getVisibility() != View.GONE) {
		    mToolbarIsEnabled = !permanently && mToolbarIsEnabled;
		    
			Animation anim = new Animation() {
				@Override
				protected void applyTransformation(
						float interpolatedTime, Transformation t) {
					super.applyTransformation(interpolatedTime, t);
					t.setAlpha(1 - interpolatedTime);
					// Halfway through with an 80 px toolbar, alpha is 0.5, the toolbar sits 40 px
					// higher and a permanent hide leaves 40 px of top padding.
					t.getMatrix().setTranslate(0, -mToolbar.getHeight() * interpolatedTime);
					if (permanently){
						viewContainer.setPaddingTop((int) ((1 - interpolatedTime) * mToolbar.getHeight()),0);
					}
				}
			};
			
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mToolbar.setVisibility(View.GONE);
					if (permanently){
						viewContainer.setPaddingTop(0,0);
					}
				}
			});
			anim.setDuration(300);
			mToolbar.startAnimation(anim);
		}
	}

	/**
	 * Mirrors hideToolbar: it fades and slides the toolbar in from one height above over 300 ms. A
	 * persistent show sets mToolbarIsEnabled and grows the top and bottom padding to the toolbar
	 * and slider heights; a non-persistent show leaves the flag unchanged.
	 */
	private void showToolbar(final boolean persistent,final NewspaperViewCommon viewContainer) {
		
		if (pageSliderView != null)
		{
			pageSliderView.showItems(true, true);
		}
		
		viewContainer.setHighlightTitles(true);
		
		if (mToolbar.getVisibility() != View.VISIBLE) {
		    mToolbarIsEnabled = persistent || mToolbarIsEnabled;

			Animation anim = new Animation() {
				@Override
				protected void applyTransformation(
						float interpolatedTime, Transformation t) {
					super.applyTransformation(interpolatedTime, t);
					t.setAlpha(interpolatedTime);
					t.getMatrix().setTranslate(0, mToolbar.getHeight() * (interpolatedTime - 1));
					if (persistent)
					{
						viewContainer.setPaddingTop((int) (mToolbar.getHeight() * interpolatedTime), (int) (interpolatedTime * pageSliderView.getSectionDefaultHeight()));
					}
				}
			};
			
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					// Made VISIBLE when the animation starts so the toolbar is drawn while it
					// slides in.
					mToolbar.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) 
				{
					if (persistent)
					{
						// Sets the final padding to the full heights, whatever the last animated
						// frame produced.
						viewContainer.setPaddingTop(mToolbar.getHeight(), pageSliderView.getSectionDefaultHeight());
					}
				}
			});
			anim.setDuration(300);
			mToolbar.startAnimation(anim);
		}
	}

	/**
	 * Without zooms on the current item, shows a tip whose dismissal restores the view. Otherwise
	 * the page's first zoom scale is a percentage, so 150 gives 1.5f. Padding follows the toolbar
	 * state before scaling, and touch is turned off for 250 ms afterwards.
	 */
	private void zoomInMax(final Page page, final BaseRenderView.ScaleParams sp) {

		MyLibraryItem current = MyLibraryItem.getCurrent();
		if (!current.hasZooms())
        {
            showNoZoomsTip();
        }
        else
        {
            sp.scale = page.getZoomScales()[0] / 100.0f;
            
            mNewspaperView.setPaddingTop(mToolbarIsEnabled?mToolbar.getHeight():0,mToolbarIsEnabled?pageSliderView.getSectionDefaultHeight():0);
            
            mNewspaperView.setScale(sp);
            mNewspaperView.disableOnTouchEvents(250);
        }
	}

	/**
	 * Does nothing until the layout exists; when zoomed it restores the normal view, and otherwise
	 * it zooms the left page.
	 */
	private void toggleZoom() {
		if(mItem.getLayout() == null) {
			return;
		}
		if (isZoomMode()) {
			mNewspaperView.restore();
			return;
		}
		Page currentPage = getLeftPage();
		BaseRenderView.ScaleParams sp = new BaseRenderView.ScaleParams();

		zoomInMax(currentPage, sp);
		
	}

	/**
	 * Builds "section page info" for the subtitle. For a middle spread in double-page mode the
	 * pages read "4 - 5", or "5 - 4" for right-to-left issues, formatted with the page count. When
	 * the section text equals one of those page numbers, only the page info is shown. Single-page
	 * mode and first or last pages use the single number. It ends by refreshing the navigation
	 * buttons.
	 */
	private void updateSubtitle() {
		String finalString = "";
		if (mItem.getLayout() != null)
		{
			Page page = mItem.getLayout().getPages().get(mPageNumber - 1);
			finalString = page.getSection();
			if (!isSinglePageView() && page.isLastPage() == false && page.isFirstPage() == false) {
				String pageNumberString = String.format(getResources().getString(R.string.title_doublepage),
						mIsRightToLeftNewspaper ? (mPageNumber + 1) + " - " + mPageNumber : mPageNumber + " - " + (mPageNumber + 1), mItem.getPagesCount());
				if (("" + mPageNumber).equals(page.getSection())
						|| (String.valueOf(mPageNumber + 1).equals(page.getSection()))) {
				    finalString = pageNumberString;
				}
				else {
				    finalString = finalString + " " + pageNumberString;
				}
			} else {
				String pageNumberString = String.format(getResources().getString(R.string.title_doublepage),
						mPageNumber, mItem.getPagesCount());
				if (("" + mPageNumber).equals(page.getSection())) {
				    finalString = pageNumberString;
				}
				else {
				    finalString = finalString + " " + pageNumberString;
				}
			}
		}
		((TextView)findViewById(R.id.paperview_subtitle)).setText(finalString);
	    
	    updateNavigationButtons();
	}

	private void initToolbar() {
		mToolbar = findViewById(R.id.paperview_toolbar);

		Drawable[] layers = new Drawable[3];

        // Corner radii in x,y pairs for top-left, top-right, bottom-right and bottom-left: only
        // the top corners are rounded, by 4 px.
        final float outerR[] = new float[] {4, 4, 4, 4, 0, 0, 0, 0};

        final ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        shapeDrawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int w, int h) {
                // A vertical gradient from light to darker gray across the drawable's full height,
                // rebuilt whenever the shape is resized.
                return new LinearGradient(0f, 0f, 0f, h, 0xffd4d4d4, 0xffababab, Shader.TileMode.CLAMP);
            }
        });

        layers[0] = shapeDrawable;

        // An inset of 1 px at the top and 0.1 px elsewhere leaves a 1 px light band along the top
        // edge; the next layer does the same with a dark band along the bottom.
        final RoundRectShape rShape1 = new RoundRectShape(
                outerR, new RectF(0.1f, 1, 0.1f, 0.1f), outerR);
        final ShapeDrawable topRect = new ShapeDrawable(rShape1);
        Paint p = topRect.getPaint();
        p.setColor(0xfff2f2f2);
        layers[1] = topRect;
        
        final RoundRectShape rShape2 = new RoundRectShape(outerR, new RectF(0.1f, 0.1f, 0.1f, 1), outerR);
        final ShapeDrawable bottomRect = new ShapeDrawable(rShape2);
        Paint p1 = bottomRect.getPaint();
        p1.setColor(0xff939393);
        layers[2] = bottomRect;
        
        mToolbar.setBackgroundDrawable(new LayerDrawable(layers));
	    
		setPageModeButtonsSelected();
	    
	    // The mode buttons exist only in the double-page layout; in portrait they start hidden,
	    // and configView updates them later.
	    mToolbar_double_btn = mToolbar.findViewById(R.id.paperview_tbbtn_double);
        mToolbar_single_btn = mToolbar.findViewById(R.id.paperview_tbbtn_single);
        if (mToolbar_double_btn != null && mToolbar_single_btn != null) 
        {
            Configuration config = getResources().getConfiguration();
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) 
            {
                mToolbar_double_btn.setVisibility(View.GONE);
                mToolbar_single_btn.setVisibility(View.GONE);
            }
            else
            {
                mToolbar_double_btn.setVisibility(View.VISIBLE);
                mToolbar_single_btn.setVisibility(View.VISIBLE);
            }
        }
	}

	/**
	 * Returns the page at the item's stored 1-based page number, not mPageNumber, or null when
	 * there is no item or layout.
	 */
	private Page getLeftPage() {
		Page page = null;

		if (mItem != null) 
		{
			Issue layout = mItem.getLayout();
			if (layout != null && layout.getPages() != null)
			{
				page = layout.getPages().get(mItem.getCurrentPageNumber() - 1);
			}
		}
		return page;
	}

	/**
	 * A missing render view counts as not single-page, so the page-rounding code then rounds as in
	 * double-page mode.
	 */
	private boolean isSinglePageView()
	{
		return mNewspaperView != null && mNewspaperView.isSinglePageMode();
	}

	/**
	 * Recycles the render view before leaving; with mForceMylibrary set, My Library is started
	 * before this activity finishes.
	 */
	public void onBtnCloseClicked(View btn)
	{
		if (mNewspaperView != null)
		{
			mNewspaperView.recycle();
		}
		
		if(mForceMylibrary){
            Intent library = GApp.sInstance.getPageController().getMyLibrary();
            startActivity(library);
		}
		
		finish();
	}

	public void onShowNextPageBtnClicked(View btn) {

		showNext();
	}

	public void onShowPrevPageBtnClicked(View btn) {

		showPrev();

	}

	/**
	 * Stores mPageNumber on the item before asking the render view to advance; the render view's
	 * page-changed listener then updates mPageNumber. Nothing happens before the layout loads.
	 */
	private void showNext() {

		if (mItem.getLayout() != null)
		{
			mItem.setCurrentPageNumber(mPageNumber); 
			updateSubtitle();
			mNewspaperView.showNext();
		}
		
		
	}

	private void showPrev() {

		if (mItem.getLayout() != null)
		{
			mItem.setCurrentPageNumber(mPageNumber); 
			updateSubtitle();
			mNewspaperView.showPrev();
		}
	}

	/**
	 * The render view is recycled before the TOC opens; the TOC case in onActivityResult sets a
	 * page again on return.
	 */
	public void onTOCBtnClicked(View btn)
	{
		if (mItem.getLayout() != null)
		{
			mNewspaperView.recycle();
			
			Intent intent = GApp.sInstance.getPageController().getTOCView();
			startActivityForResult(intent, TOC_VIEW_REQUEST_CODE);
		}
	}
	
	/**
	 * Needs a loaded layout and consistent files, and only logs otherwise. The HTML article view
	 * is used when available and accepts a null article, as sent by the translate action and
	 * preview taps. Otherwise the native article activity opens only for a real article. The
	 * render view is recycled only when something was opened.
	 */
	private void showArticle(Article article) {

		if (mItem.getLayout() == null) return;
    
		if (!mItem.checkFilesConsistency())
        {
			
            Log.e("NewspaperView", "checkFilesConsistency failed");
            return;
		}
        
		boolean viewArticle = false;
		
		if (GApp.sInstance.getUserSettings().isNewArticleView() && articleViewHTML != null && !mItem.isRightToLeft())
		{
			articleViewHTML.show(article);
			
			viewArticle = true;			
		}
		else if (article != null)
		{
			Intent intent = GApp.sInstance.getPageController().getArticleView(article.getArticleId());
			startActivityForResult(intent, ARTICLE_VIEW_REQUEST_CODE);
			
			viewArticle = true;
		}
		
		if (viewArticle)
			mNewspaperView.recycle();
	}

	/**
	 * When tips are wanted, each call builds a new focusable popup and posts showing it centered
	 * over newspaper_view once that view can take it. Touching the tips saves the flag through
	 * setShowTips and calls this method again, which now takes the dismiss branch.
	 */
	private void setPopupTipsVisibility() {
        if (mIsPopupTipsVisible) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.paperview_tips, null, false);
            mPopupReadingTips = new PopupWindow(view,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mPopupReadingTips.setOutsideTouchable(false);
            mPopupReadingTips.setTouchable(true);
            mPopupReadingTips.setFocusable(true);
            if (!mPopupReadingTips.isShowing() && !isFinishing())
            {
            	findViewById(R.id.newspaper_view).post(new Runnable() {
					@Override
					public void run() {
						mPopupReadingTips.showAtLocation((View) findViewById(R.id.newspaper_view), Gravity.CENTER, 0, 0);
					}
				});
            }
            view.setOnTouchListener(new View.OnTouchListener() {
                
                @Override
                public boolean onTouch(View v, MotionEvent evt) {
                    
                    mIsPopupTipsVisible = false;
                    GApp.sInstance.getUserSettings().setShowTips(PREF_POPUP_TOOLS_INVISIBILITY, true);
                    setPopupTipsVisibility();

                    return true;
                }
            });
    
        }
        else {
            if (mPopupReadingTips != null && mPopupReadingTips.isShowing()) {
                mPopupReadingTips.dismiss();
            }
        }
    }
	
	/**
	 * Shows the no-zooms tip. Its dismiss listener restores the render view however the dialog
	 * closes.
	 */
	private void showNoZoomsTip()
    {
        if (!isFinishing())
        {
            // A mutable box, since a local captured by an anonymous class must be final; it makes
            // the OK handler dismiss only once.
            final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);
            
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(NewspaperView.this).setTitle(R.string.dlg_title_tip).setMessage(R.string.dlg_no_zooms_available_yet);
            dialogBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()        
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (!flag.value)
                    {
                        flag.value = true;
                        if (!isFinishing()) dialog.dismiss();
                    }
                }
            });
            
            AlertDialog dialog = dialogBuilder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    if (mNewspaperView != null && !isFinishing())
                    {
                        mNewspaperView.restore();
                    }
                }
            });
            dialog.show();
        }
    }

	/**
	 * Rounds page numbers above 1 down to an even left page: 7 gives 6, 6 stays 6 and 1 stays 1.
	 */
	public int getLeftPageNumber() {
        int pageNumber = mPageNumber;
        if (pageNumber > 1)
        {
            pageNumber = pageNumber/2*2;
        }
        return pageNumber;
    }

	/**
	 * Saves single-page mode as the user's setting before switching; does nothing when already
	 * single-page.
	 */
	public void onSinglePageViewBtnClicked(View btn) {

	    if (!isSinglePageView()) {
	        GApp.sInstance.getUserSettings().setNewspaperViewSinglePageMode(true);
	        switchToSinglePageMode();
	    }
    }

    /**
     * Flips the switcher only when it shows the double-page child, recycling the old view first.
     * The view is then re-initialised and shown at mPageNumber unchanged, since any page can start
     * a single-page view. Without a switcher it only re-initialises.
     */
    private void switchToSinglePageMode() 
	{
		if (!isFinishing())
		{
			if (mNewspaperViewSwitch != null && !(mNewspaperViewSwitch.getCurrentView() instanceof SinglePageNewspaperView))
			{
				mNewspaperView.recycle();
				mNewspaperViewSwitch.showNext();
			}
		
			initNewspaperView();
			if(mItem.getLayout() != null) {
				mNewspaperView.setCurrentPage(mItem.getLayout().getPage(mPageNumber));
			}
			setPageModeButtonsSelected();
		}
	}

    /**
     * Marks the button for the active mode as selected; it checks only for the double button and
     * expects the single one alongside it.
     */
    private void setPageModeButtonsSelected() {
        View doublePage = findViewById(R.id.paperview_tbbtn_double);
        if (doublePage != null) {

            doublePage.setSelected(!isSinglePageView());
            findViewById(R.id.paperview_tbbtn_single).setSelected(isSinglePageView());
        }
    }

    public void onDoublePageViewBtnClicked(View btn) 
	{
		if (isSinglePageView())
		{
			GApp.sInstance.getUserSettings().setNewspaperViewSinglePageMode(false);
			
			switchToDoublePageMode();
		}
	}

	/**
	 * Needs the switcher. It flips away from the single-page child, re-initialises, then snaps
	 * mPageNumber to its left page before showing it, so page 5 becomes spread 4-5.
	 */
	private void switchToDoublePageMode() {
		if (mNewspaperViewSwitch != null && !isFinishing())
		{
			NewspaperViewCommon newspaperViewCommon = ((NewspaperViewCommon)mNewspaperViewSwitch.getCurrentView());
			if (newspaperViewCommon != null && newspaperViewCommon.isSinglePageMode())
			{
				mNewspaperView.recycle();
				mNewspaperViewSwitch.showNext();
			}
			 
			initNewspaperView();
			mPageNumber = getLeftPageNumber();
			if(mItem.getLayout() != null) {
				mNewspaperView.setCurrentPage(mItem.getLayout().getPage(mPageNumber));
			}
			setPageModeButtonsSelected();
		}
	}

	/**
	 * A null view is accepted; the page-changed listener is not cleared here.
	 */
	private void recycleView(BaseRenderView view) {
	    
	    if (view != null) {
			view.recycle();
			view.setOnTouchListener(null);
			view.setOnPageClickedListener(null);
			view.setOnArticleClickedListener(null);
			
		}
	}
	
	/**
	 * Tears down in order: the render view, the view tree under newspaperview_window, the item's
	 * layout and the PDF controller, then super. With the layout cleared, a later opening of this
	 * item finds getLayout() null and shows the progress dialog in initView.
	 */
	@Override
	protected void onDestroy()
	{
		recycleView(mNewspaperView);
		mNewspaperView = null;
		
		View root = findViewById(R.id.newspaperview_window);
		
		ViewUtils.destroy(root);
		
		if (mItem != null)
		{
			mItem.setLayout(null);
		}
		if (mController != null)
	    {
	        mController.release();
	    }
		mController = null;
		super.onDestroy();
	}
}
