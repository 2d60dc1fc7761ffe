/*
 * A fragment that shows one article as HTML under a toolbar and cross-fades between itself and an
 * underlying page view group. init hands the group, library item and issue to the inner
 * ArticleHtmlWebView, whose controller reports back through the Listener methods here. Content
 * clicks show or hide the toolbar, preview clicks hide the article, and preview bitmaps are
 * forwarded to this fragment's own listener. show and hide pause or resume the controller, switch
 * its preview mode and fade the two views, with startedHandleHide blocking overlapping hides.
 */
package com.evsanor.pressreader.android.view;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.ResourceUrl;
import com.evsanor.pressreader.android.ResourceUrlDownloader;
import com.evsanor.pressreader.android.core.MyLibraryItem;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.Sharing;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Issue;

public class ArticleHtmlWebViewRoot extends Fragment implements ArticleHtmlController.Listener {

    /**
     * Length in milliseconds of each fade. The preview reload is delayed by one length after a
     * hide and by two (1000 ms) after a page change while hidden.
     */
    private final static int ANIMATION_DURATION = 500;

    /**
     * The page view group passed to init. It is shown while the article fades out and hidden once
     * the article has faded in.
     */
    private ViewGroup viewGroup;
    private ArticleHtmlWebView mArticleHTMLWebView;
    private TextView textview_title;
    /**
     * Created with the fragment, so work posted to it runs on the thread that created the
     * fragment.
     */
    private final Handler mHandler = new Handler();
    /**
     * Receives preview bitmaps and hide events. It is cleared in onDestroy.
     */
    public Listener listener;
    private View mToolbar;

    /**
     * Callbacks to the fragment's owner. onHide fires when a hide starts, before any animation,
     * and onPreviewLoaded relays the controller's preview bitmap.
     */
    public static interface Listener {
        void onPreviewLoaded(Bitmap previewBitmap);

        void onHide(Article article, boolean finish, boolean zoomArticle);
    }

    public ArticleHtmlController getArticleController() {
        return mArticleHTMLWebView.getArticleController();
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View view = layoutInflater.inflate(R.layout.article_view_html, viewGroup, false);
        // The whole article view is drawn in software rather than on a hardware layer.
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        this.mToolbar = view.findViewById(R.id.textview_toolbar);

        // The library button hides with finish set, so no fade runs and the owner receives finish
        // as true.
        view.findViewById(R.id.textview_tbbtn_page_my_library).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hide(true, false);
            }
        });

        textview_title = (TextView) view.findViewById(R.id.textview_title);

        mArticleHTMLWebView = (ArticleHtmlWebView) view.findViewById(R.id.articleHtmlWebView);

        view.findViewById(R.id.textview_tbbtn_page).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hide();
            }
        });

        view.findViewById(R.id.textview_tbbtn_font).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mArticleHTMLWebView.getArticleController().showFontMenu();
            }
        });

        view.findViewById(R.id.textview_tbbtn_actions).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showActionMenu(v);
            }
        });

        // The reload button stays visible only in debug mode, but its listener is set either way.
        if (!GApp.sInstance.getUserSettings().isDebugMode()) {
            view.findViewById(R.id.textview_tbbtn_reload).setVisibility(View.GONE);
        }
        view.findViewById(R.id.textview_tbbtn_reload).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mArticleHTMLWebView.getArticleController().full_reload();
            }
        });

        // Uses mToolbar, so it must run after the toolbar has been found.
        setBackgrounds();
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    public void onDestroy() {
        // Dropping the listener and the group stops later callbacks from reaching an owner that is
        // gone.
        this.listener = null;
        this.viewGroup = null;
        super.onDestroy();
    }

    /**
     * Must be called after onCreateView, since it uses getView and the child views found there.
     */
    public void init(final ViewGroup viewGroup, final MyLibraryItem item, final Issue layout)
    {
        this.viewGroup = viewGroup;
        // Both the page group and this fragment's view keep their animation drawing caches between
        // cross-fades.
        this.viewGroup.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
        ((ViewGroup) getView()).setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
        textview_title.setText(item.getTitle());
        // In debug mode the title shows the downloaded version of the article HTML resource
        // instead of the item title.
        if (GApp.sInstance.getUserSettings().isDebugMode()) {
            textview_title.setText(ResourceUrlDownloader.getDownloadedVersion(ResourceUrl.ARTICLE_HTML));
        }

        // Passes this fragment as the controller's listener, and setting up the controller also
        // starts the article load.
        mArticleHTMLWebView.init(item, layout, this);
    }

    /**
     * True from the start of a hide until its fade ends, and while it is set, further hide calls
     * do nothing. show clears it.
     */
    private boolean startedHandleHide;

    public void hide() {
        hide(false, false);
    }

    public void hide(final boolean finish, final boolean zoomArticle) {
        // Ignored until a controller exists, and ignored while another hide is still fading.
        if (mArticleHTMLWebView != null && mArticleHTMLWebView.getArticleController() != null && !startedHandleHide) {
            // Pauses the controller and switches it to preview mode, then reads its current
            // article to pass to onHide.
            mArticleHTMLWebView.getArticleController().pause(true);
            startedHandleHide = true;
            mArticleHTMLWebView.getArticleController().setPreview(true);
            final Article article = mArticleHTMLWebView.getArticleController().getArticle();

            if (listener != null) {
                listener.onHide(article, finish, zoomArticle);
            }

            // Without finish, the page group is made visible underneath, and this view fades from
            // opaque to clear over 500 ms.
            if (!finish) {
                viewGroup.setVisibility(View.VISIBLE);

                final AlphaAnimation animation = new AlphaAnimation(1, 0);
                animation.setDuration(ANIMATION_DURATION);
                animation.setInterpolator(new LinearInterpolator());
                animation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(final Animation animation) {
                    }

                    public void onAnimationRepeat(final Animation animation) {
                    }

                    // After the fade, the preview is reloaded another 500 ms later, hides are
                    // allowed again, and this view is left invisible rather than gone.
                    public void onAnimationEnd(final Animation animation) {
                        mArticleHTMLWebView.getArticleController().schedulePreviewLoaded(ANIMATION_DURATION);
                        startedHandleHide = false;
                        getView().setVisibility(View.INVISIBLE);
                    }
                });
                // Clearing first drops any fade still running, such as a show that has not
                // finished.
                getView().clearAnimation();
                getView().startAnimation(animation);
            } else {
                // With finish set there is no fade, so hides are allowed again at once.
                startedHandleHide = false;
            }
        }
    }

    /**
     * The reverse of hide. The controller leaves preview mode, resumes and takes the new article
     * before this view fades in over the page group, which is hidden when the fade ends.
     */
    public void show(final Article article) {
        startedHandleHide = false;
        mArticleHTMLWebView.getArticleController().setPreview(false);
        mArticleHTMLWebView.getArticleController().pause(false);
        mArticleHTMLWebView.getArticleController().setArticle(article);
        getView().setVisibility(View.VISIBLE);

        final AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setDuration(ANIMATION_DURATION);
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(final Animation animation) {
            }

            public void onAnimationRepeat(final Animation animation) {
            }

            public void onAnimationEnd(final Animation animation) {
                viewGroup.setVisibility(View.INVISIBLE);
            }
        });
        getView().clearAnimation();
        getView().startAnimation(animation);
    }

    /**
     * Passes the request on to the controller. Does nothing before a controller exists or after it
     * has been recycled.
     */
    public void updatePage(final boolean recreate) {
        if (mArticleHTMLWebView != null && mArticleHTMLWebView.getArticleController() != null)
            mArticleHTMLWebView.getArticleController().updatePage(recreate);

    }


    /**
     * Builds a three-layer toolbar background: a vertical gray gradient, then a light line and a
     * dark line drawn as thin rings over it.
     */
    private void setBackgrounds() {
        final float z = 4;
        // Radii for the top-left, top-right, bottom-right and bottom-left corners in that order,
        // so only the top corners are rounded by 4 pixels.
        final float[] outerR = {z, z, z, z, 0, 0, 0, 0};

        final Drawable[] toolbarBg = new Drawable[3];
        final ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(outerR, null, null));

        // The gradient is rebuilt for each size and runs top to bottom over the drawable's full
        // height.
        shape.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            public Shader resize(final int width, final int height) {
                return new LinearGradient(0, 0, 0, height,
                        0xffd4d4d4, 0xffababab, Shader.TileMode.CLAMP);
            }
        });
        toolbarBg[0] = shape;

        // The inner rectangle is cut out, so an inset of 1 on top and 0.1 elsewhere leaves a
        // one-pixel light band along the top edge.
        final ShapeDrawable topShape = new ShapeDrawable(new RoundRectShape(outerR, new RectF(.1f, 1, .1f, .1f), outerR));
        topShape.getPaint().setColor(0xfff2f2f2);
        toolbarBg[1] = topShape;

        // The same ring with the thick inset at the bottom gives a darker one-pixel band along the
        // bottom edge.
        final ShapeDrawable bottomShape = new ShapeDrawable(new RoundRectShape(outerR, new RectF(.1f, .1f, .1f, 1), outerR));
        bottomShape.getPaint().setColor(0xff939393);
        toolbarBg[2] = bottomShape;

        mToolbar.setBackgroundDrawable(new LayerDrawable(toolbarBg));
    }

    public void onPreviewLoaded(final Bitmap previewBitmap) {
        if (listener != null)
            listener.onPreviewLoaded(previewBitmap);
    }

    public void onShareClick(final Article article) {
        final Sharing share = new Sharing(getActivity(), article);
        // Boolean.parseBoolean yields true only for "true" in any letter case, so any other value
        // of hide_sharing passes true to showSelectorDialog.
        final boolean hideSharing = Boolean.parseBoolean(getString(R.string.hide_sharing));
        share.showSelectorDialog(!hideSharing);
    }

    public void onContentClick(final boolean show) {
        // The toolbar change is posted through mHandler, so it runs on the handler's thread and
        // not the caller's.
        mHandler.post(new Runnable() {
            public void run() {
                if (show) {
                    showToolbar();
                } else {
                    hideToolbar();
                }
            }
        });
    }

    public void onPageChanged() {
        // A preview reload is scheduled 1000 ms later only while this view is not visible, that
        // is, after a hide.
        if (mArticleHTMLWebView != null && mArticleHTMLWebView.getArticleController() != null && getView() != null && getView().getVisibility() != View.VISIBLE)
            mArticleHTMLWebView.getArticleController().schedulePreviewLoaded(ANIMATION_DURATION * 2);
    }

    public void onPreviewClick(final boolean zoomArticle) {
        // The hide is moved onto the activity's UI thread because it changes views and starts
        // animations.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                hide(false, zoomArticle);
            }
        });
    }

    private void showActionMenu(View anchor) {
        // Shows nothing when the network is down. Otherwise it opens a modal popup 200 dp wide,
        // anchored to the button, listing Listen and Translate.
        if (NetworkConnectionChecker.isNetworkAvailable()) {
            final MyLibraryItem item = MyLibraryItem.getCurrent();

            final String menuItems[] = {GApp.sInstance.getString(R.string.menu_issue_listen), GApp.sInstance.getString(R.string.translate)};

            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_selectable_list_item, menuItems) {
                @Override public boolean isEnabled(final int position)
                {
                    switch (position)
                    {
                        // Listen is enabled only when the network is up, getEnableSmart is true,
                        // the language is supported, the layout version is positive or isAdvice is
                        // true, and sound is not disabled. For example, a layout version of 0
                        // without advice disables it.
                        case 0:
                            return NetworkConnectionChecker.isNetworkAvailable()
                                    && item.getEnableSmart()
                                    && item.getIsLanguageSupported() == 1
                                    && (item.getLayoutVersion() > 0 || item.isAdvice())
                                    && item.getSoundDisabled() == 0;
                        case 1:
                            return NetworkConnectionChecker.isNetworkAvailable();
                        default:
                            return super.isEnabled(position);
                    }
                }};

            final ListPopupWindow select = new ListPopupWindow(getActivity());
            select.setAnchorView(anchor);
            select.setAdapter(adapter);
            select.setModal(true);
            select.setWidth((int) (200 * GApp.sInstance.getResources().getDisplayMetrics().density));

            select.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // The popup is dismissed before acting. Position 0 opens the radio intent for
                    // the current issue, and position 1 opens the controller's translate menu.
                    select.dismiss();
                    switch (pos) {
                        case 0:
                            final Intent radio = GApp.sInstance.getPageController().getRadio(item.getTitle(), item.getCid(), item.getIssueDateString());
                            startActivity(radio);
                            break;
                        case 1:
                            mArticleHTMLWebView.getArticleController().showTranslateMenu();
                            break;
                    }
                }
            });

            // The controller's own menus are closed before the popup appears.
            mArticleHTMLWebView.getArticleController().hideAllMenus();
            select.show();
        }
    }

    /**
     * Like the Listen menu entry, but uses the article's own issue and adds the article id as the
     * issue_article_id extra.
     */
    public void onListenClick(Article article) {
        final MyLibraryItem item = article.getIssue().getMyLibraryItem();
        final Intent radio = GApp.sInstance.getPageController().getRadio(item.getTitle(), item.getCid(), item.getIssueDateString());
        radio.putExtra("issue_article_id", article.getArticleId());
        startActivity(radio);
    }

    private void hideToolbar() {
        // The preview control is collapsed to zero width at once, before the toolbar animation
        // starts.
        mArticleHTMLWebView.article_html_preview.getLayoutParams().width = 0;
        if (mToolbar.getVisibility() != View.GONE) {
            final Animation anim = new Animation() {
                @Override protected void applyTransformation(final float interpolatedTime, final Transformation t) {
                    super.applyTransformation(interpolatedTime, t);
                    // Over 300 ms the toolbar fades out while sliding up by its own height. When
                    // interpolatedTime is 0.5, a 48-pixel toolbar is 24 pixels up and half
                    // transparent.
                    t.setAlpha(1 - interpolatedTime);
                    final Matrix matrix = t.getMatrix();
                    matrix.setTranslate(0, -mToolbar.getHeight() * interpolatedTime);
                }
            };
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(final Animation animation)
                {
                }

                @Override public void onAnimationRepeat(final Animation animation)
                {
                }

                @Override public void onAnimationEnd(final Animation animation)
                {
                    // Set to GONE only at the end, so the toolbar stays laid out while it
                    // animates.
                    mToolbar.setVisibility(View.GONE);
                }});
            anim.setDuration(300);
            mToolbar.startAnimation(anim);
        }
    }

    private void showToolbar() {
        // The preview control gets its natural width back immediately.
        mArticleHTMLWebView.article_html_preview.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
        if (mToolbar.getVisibility() != View.VISIBLE) {
            final Animation anim = new Animation() {
                @Override protected void applyTransformation(final float interpolatedTime, final Transformation t) {
                    super.applyTransformation(interpolatedTime, t);
                    t.setAlpha(interpolatedTime);
                    final Matrix matrix = t.getMatrix();
                    // The translation runs from minus the toolbar height to zero, sliding the
                    // toolbar down into place as it fades in.
                    matrix.setTranslate(0, mToolbar.getHeight() * (interpolatedTime - 1));
                }
            };
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(final Animation animation)
                {
                    // Made visible at the start so the fade-in can be seen. The visibility check
                    // above skips the animation when the toolbar is already visible.
                    mToolbar.setVisibility(View.VISIBLE);
                }

                @Override public void onAnimationRepeat(final Animation animation)
                {
                }

                @Override public void onAnimationEnd(final Animation animation)
                {
                }});
            anim.setDuration(300);
            mToolbar.startAnimation(anim);
        }
    }
}
