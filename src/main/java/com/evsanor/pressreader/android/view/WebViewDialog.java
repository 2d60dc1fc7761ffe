/*
 * A full-screen translucent dialog that hosts a WebViewDialogLayout driven by a
 * WebViewDialogController. The controller calls back through a listener to load a page or
 * resource, show progress, cancel, or hide, which releases the layout and then dismisses. The
 * constructors set everything up first and then choose what to load. Back steps through web
 * history before it reaches the dialog.
 */
package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;

import com.evsanor.pressreader.android.core.HandlerHolder;

public class WebViewDialog extends Dialog {

    private WebViewDialogController webViewController;
    private WebViewDialogLayout webViewDialogLayout;
    private final Activity activity;

    private boolean canceledOnTouchOutside;

    public WebViewDialog(Activity activity) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.activity = activity;
        // It starts non-cancelable, so back alone does not cancel it unless a caller changes this.
        setCancelable(false);
        init();
    }

    public WebViewDialog(Activity activity, String page) {
        // The delegated constructor runs init first, so the controller exists before a page is
        // loaded.
        this(activity);
        loadPage(page);
    }

    public WebViewDialog(Activity activity, int resourceId) {
        this(activity);
        loadResource(resourceId);
    }

    private void loadPage(String page) {
        // A null or empty page starts the controller's check instead of loading a page.
        if (page == null || page.length() == 0) {
            webViewController.startCheck();
        } else {
            webViewController.loadPage(page);
        }
    }

    private void loadResource(int resourceId) {
        webViewController.loadPage(resourceId);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back navigates inside the web view first
            return !webViewDialogLayout.goBack() && super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setCanceledOnTouchOutside(boolean flag) {
        super.setCanceledOnTouchOutside(flag);
        // The flag is kept here because the layout root's click listener reads it.
        this.canceledOnTouchOutside = flag;
    }

    private void init() {
        webViewController = new WebViewDialogController(activity);
        webViewDialogLayout = new WebViewDialogLayout(getContext(), null);

        webViewController.setListener(new WebViewDialogController.WebViewDialogControllerListener() {
            public void loadPage(String page) {
                webViewDialogLayout.loadPage(page);
            }

            public void loadPage(int resourceId) {
                webViewDialogLayout.loadPage(resourceId);
            }

            public void hide() {
                webViewDialogLayout.release();
                // The layout is released right away, while dismiss is posted to the handler and
                // runs in a later message, not inside this callback.
                HandlerHolder.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        dismiss();
                    }
                });
            }

            public void startProgress(boolean flag) {
                webViewDialogLayout.showProgress(flag);
            }

            @Override
            public void cancelDialog() {
                cancel();
            }
        });

        setContentView(webViewDialogLayout);
        // The controller is handed to the layout only after the layout is the content view.
        webViewDialogLayout.setWebViewDialogController(webViewController);
        webViewDialogLayout.mWebviewDialogLayoutRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (canceledOnTouchOutside) {
                    cancel();
                }
            }
        });
    }
}
