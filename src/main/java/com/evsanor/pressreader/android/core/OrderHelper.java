/*
 * Drives the ordering of one newspaper issue from an Activity, with a dialog at each step.
 * confirmOrder fetches the account status off the main thread. onOrderComplete then picks a path:
 * error and retry, free issue, trial credits, end of trial, inactive subscription, or a straight
 * order. processOrder sends the issue request, and onProcessOrderComplete reads the server's
 * result codes, possibly asking for a paid confirmation that processAdditionalPurchase carries
 * out. The shared Result supplies cid, date and supplements flag to the requests, and mProcessing
 * marks a flow in progress and, after the response, whether it failed.
 */
package com.evsanor.pressreader.android.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.Newspaper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Each stage is a protected method called by name from the stage before, so a subclass can
 * override one stage and keep the rest of the flow.
 */
public abstract class OrderHelper {

    /**
     * Describes what is ordered; the flow here reads only the cid, the selected date and the
     * include-supplements flag, which go straight into the server requests.
     */
    public static class Result {
        
        /**
         * When set through setIssue, the first four characters of the issue string; also used to
         * look up the Newspaper for the free-issue check.
         */
        private String mCid;
        /**
         * When set through setIssue, midnight of the parsed day in the device's default time zone.
         */
        private Date mSelectedDate;
        private boolean mIsSubscription;
        private boolean mIncludeSupplements;
        private boolean mIsFavorite;        
        private List<Result> mSupplements;
        
        public String getCid() {
            return mCid;
        }

        public void setCid(String cid) {
            mCid = cid;
        }

        public Date getSelectedDate() {
            return mSelectedDate;
        }

        public void setSelectedDate(Date selectedDate) {
            mSelectedDate = selectedDate;
        }

        public boolean isSubscription() {
            return mIsSubscription;
        }

        public void setSubscription(boolean isSubscription) {
            this.mIsSubscription = isSubscription;
        }

        public boolean isIncludeSupplements() {
            return mIncludeSupplements;
        }

        public void setIncludeSupplements(boolean includeSupplements) {
            this.mIncludeSupplements = includeSupplements;
        }

        public boolean isFavorite() {
            return mIsFavorite;
        }

        public void setIsFavorite(boolean isFavorite) {
            this.mIsFavorite = isFavorite;
        }
        
        public List<Result> getSupplements() {
            return mSupplements;
        }
        
        public void setSupplements(List<Result> supplements) {
            mSupplements = supplements;
        }        
    }
    
    /**
     * Receives true only from a success code in onProcessOrderComplete or a confirmed purchase
     * that succeeded; each failure, cancel and end-of-trial choice reports false.
     */
    public interface OnOrderCompleteListener {
        void onOrderComplete(boolean succeeded);
    }
    
    /**
     * Called only from the end-of-trial dialog, after the order listener has already been told
     * false.
     */
    public interface OnAuthorizationListener {
        void onAuthorize();

        void onRegister();
    }
    
    protected static final String TAG = "OrderHelper";
    
    /**
     * Replaced wholesale by the four-argument constructor, filled field by field by setIssue.
     */
    protected Result mResult;
    /**
     * Must be set before confirmOrder, which calls isFinishing on it without a null check; it also
     * hosts each dialog the flow shows.
     */
    protected Activity mActivity;    
    protected OnOrderCompleteListener mOnOrderCompleteListener;
    protected OnAuthorizationListener mOnAuthorizationListener;

    /**
     * Guards against overlapping flows, since confirmOrder starts only while it is false. After a
     * response, onProcessOrderComplete clears it on each failure branch and reads it back to
     * decide whether to show the error alert, so there it doubles as the failure flag.
     */
    protected boolean mProcessing;
    
    /**
     * Leaves the activity and both listeners null; setActivity at least must run before
     * confirmOrder.
     */
    public OrderHelper() {
        mResult = new Result();
    }

    /**
     * Keeps the caller's Result itself, so a later setIssue writes into that same object.
     */
    public OrderHelper(Result result, Activity activity, OnOrderCompleteListener orderListener, OnAuthorizationListener authorizationListener) {
        this.mResult = result;
        this.mActivity = activity;
        this.mOnOrderCompleteListener = orderListener;
        this.mOnAuthorizationListener = authorizationListener;        
    }
    
    /**
     * Expects at least twelve characters: a four-character cid followed by an eight-digit yyyyMMdd
     * date, with anything after the twelfth character ignored. A shorter string throws
     * StringIndexOutOfBoundsException from substring before mResult is touched.
     */
    public void setIssue(String issue) {
        String cid = issue.substring(0, 4);
        // SimpleDateFormat is lenient by default, so out-of-range digits such as a thirteenth
        // month roll over into the next year instead of failing; only text that yields no date
        // reaches the catch.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
        Date date;
        try {
            date = formatter.parse(issue.substring(4, 12));
        } catch (ParseException e) {
            // The ParseException is replaced rather than chained, and mResult is left unchanged.
            throw new IllegalArgumentException("Invalid issue format");
        }
        mResult.setCid(cid);
        mResult.setSelectedDate(date);
    }

    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }

    public void setOrderCompleteListener(OnOrderCompleteListener orderListener) {
        this.mOnOrderCompleteListener = orderListener;
    }
    
    public void setAuthorizationListener(OnAuthorizationListener authorizationListener) {
        this.mOnAuthorizationListener = authorizationListener;
    }
    
    /**
     * Runs the same flow as confirmOrder, which takes the issue from mResult, so setIssue has to
     * be called first.
     */
    public void adviseOrder(String issue) {
        confirmOrder();
    }
    
    /**
     * Nothing happens while a flow is already running or the activity is closing, so repeated taps
     * start at most one status request.
     */
    public void confirmOrder() {
        if (!mProcessing && !mActivity.isFinishing()) {
            // Set before the background work starts, so a second call during the status fetch is
            // ignored.
            mProcessing = true;

            final ProgressDialog dlg = GApp.sInstance.getUserNotification()
                    .showProgressDialog(mActivity, GApp.sInstance.getText(R.string.dlg_processing));

            // The status fetch runs off the main thread; a null result is later treated as a
            // failure to reach the server.
            new AsyncTask<Void, Void, AccountStatus>() {
                @Override
                protected AccountStatus doInBackground(Void... params) {
                    return GApp.sInstance.getAccountController().getAccountStatus();
                }

                @Override
                protected void onPostExecute(AccountStatus accountStatus) {
                    try {
                        // Dismissing can throw if the dialog's window has already gone, so the
                        // exception is swallowed to keep the status from being lost.
                        dlg.dismiss();
                    } catch(Exception e) {
                    }
                    // A finishing activity cannot host the dialogs that follow, so the status is
                    // dropped, as processOrder drops its response.
                    if (!mActivity.isFinishing()) {
                        OrderHelper.this.onOrderComplete(accountStatus);
                    }
                }
            }.execute();
        }
    }
    
    protected void onOrderComplete(AccountStatus accountStatus) {
        // A cid unknown to the catalog yields null, which counts as not free.
        final Newspaper newspaper = Newspaper.getNewspaper(Service.getActive().getId(), mResult.getCid());
        final boolean isFreeIssue = newspaper != null && newspaper.isFree();
        // One-shot latch shared by every handler of whichever dialog is shown below. The first
        // button or cancel to run sets it, so a double tap or a Back after a click cannot report
        // twice or start a second order.
        final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);
        // Back closes each of these dialogs as its Cancel or OK does: the order failed.
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (!flag.value) {
                    flag.value = true;
                    mProcessing = false;
                    if (mOnOrderCompleteListener != null) {
                        mOnOrderCompleteListener.onOrderComplete(false);
                    }
                }
            }
        };
        // Branch order matters: a failed status fetch wins, then a free issue skips all account
        // checks, then an implicitly activated account outside a free trial is judged by its
        // credits, and only then is the subscription status compared with 1; everything else
        // orders directly.
        if (accountStatus == null) {
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.error_dialog_title)
                    .setMessage(R.string.error_contacting_server)
                    .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (!flag.value) {
                                flag.value = true;
                                if (!mActivity.isFinishing()) {
                                    dialog.dismiss();
                                    mProcessing = false;
                                    // mProcessing was cleared just above because confirmOrder
                                    // refuses to start while it is true; the retry shows a fresh
                                    // progress dialog and sends a fresh status request.
                                    confirmOrder();
                                }
                            }
                        }
                    }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (!flag.value) {
                                flag.value = true;
                                if (!mActivity.isFinishing()) {
                                    dialog.dismiss();
                                    mProcessing = false;
                                    if (mOnOrderCompleteListener != null) {
                                        mOnOrderCompleteListener.onOrderComplete(false);
                                    }
                                }
                            }
                        }
                    }).setOnCancelListener(cancelListener).show();
        } else if (isFreeIssue) {
            // mProcessing stays true through processOrder, whose response handler decides the
            // outcome.
            processOrder();
        } else if (Service.getActive().isImplicitlyActivated() && !accountStatus.isFreeTrial()) {
            // Any positive credit count shows the confirmation; zero or a negative count goes to
            // the end-of-trial dialog instead.
            if (accountStatus.getRemainigCredits() > 0) {
                // Two label and value rows separated by a blank line, with two tabs between label
                // and value; the credit count is inserted through the remaining_credits_format
                // string.
                String message = GApp.sInstance.getString(R.string.subscription_plan) + "\t\t"
                        + GApp.sInstance.getString(R.string.trial_subscription) + "\n\n"
                        + GApp.sInstance.getString(R.string.remaining_credits)
                        + "\t\t"
                        + GApp.sInstance.getString(R.string.remaining_credits_format,
                                accountStatus.getRemainigCredits());

                new AlertDialog.Builder(mActivity)
                        .setTitle(GApp.sInstance.getString(R.string.account_status))
                        .setMessage(message)
                        .setCancelable(true)
                        .setPositiveButton(GApp.sInstance.getString(R.string.btn_confirm),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!flag.value) {
                                            flag.value = true;
                                            dialog.dismiss();
                                            // mProcessing is left set because processOrder
                                            // continues the same flow.
                                            processOrder();
                                        }
                                    }
                                }).setNegativeButton(GApp.sInstance.getString(R.string.btn_cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!flag.value) {
                                            flag.value = true;
                                            dialog.dismiss();
                                            mProcessing = false;
                                            if (mOnOrderCompleteListener != null) {
                                                mOnOrderCompleteListener.onOrderComplete(false);
                                            }
                                        }
                                    }
                                }).setOnCancelListener(cancelListener).show();
            } else {
                showEndOfTrialDialog();
            }
        } else if (accountStatus.getSubscriptionStatus() != 1) {
            new AlertDialog.Builder(mActivity).setTitle(GApp.sInstance.getString(R.string.account_status))
                    .setMessage(GApp.sInstance.getString(R.string.dlg_inactive_subscription))
                    .setPositiveButton(GApp.sInstance.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (!flag.value) {
                                flag.value = true;
                                if (!mActivity.isFinishing()) {
                                    dialog.dismiss();
                                    mProcessing = false;
                                    if (mOnOrderCompleteListener != null) {
                                        mOnOrderCompleteListener.onOrderComplete(false);
                                    }
                                }
                            }
                        }
                    }).setOnCancelListener(cancelListener).show();
        } else {
            processOrder();
        }
    }
    
    protected void processOrder() {
        // Shown on the main thread before the task starts and dismissed in onPostExecute whatever
        // the outcome.
        final ProgressDialog dlg = GApp.sInstance.getUserNotification().showProgressDialog(
                mActivity, GApp.sInstance.getText(R.string.dlg_processing));

        new AsyncTask<Void, Void, HashMap<String, String>>() {
            @Override
            protected HashMap<String, String> doInBackground(Void... arg0) {
                HashMap<String, String> params = null;
                try {
                    // Any exception, including a network failure, is printed and becomes a null
                    // response, which onProcessOrderComplete reports with the generic ordering
                    // error.
                    params = PRRequests.requestIssue(mResult.getCid(),
                                                     mResult.getSelectedDate(),
                                                     mResult.isIncludeSupplements());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }

            @Override
            protected void onPostExecute(HashMap<String, String> response) {
                try {
                    dlg.dismiss();
                } catch(Exception e) {
                    e.printStackTrace();
                }
                
                // If the activity is closing, the response is dropped and no listener hears about
                // it.
                if (!mActivity.isFinishing()) {
                    onProcessOrderComplete(response);
                }
            };
        }.execute();        
    }
    
    /**
     * Maps the server's reply onto one of three outcomes. Success tells the listener true; a
     * priced purchase asks for the user's confirmation; failure clears mProcessing and leaves
     * errorString holding the text of the alert at the end. For example, result "7" with
     * request-access-result "410" clears mProcessing, picks the 410 message and shows it.
     */
    protected void onProcessOrderComplete(HashMap<String, String> response) {
        // Pattern comes from a string resource and the device locale, so the logged date follows
        // the user's settings.
        SimpleDateFormat formatter = new SimpleDateFormat(
                GApp.sInstance.getString(R.string.date_format_2), Locale.getDefault());
        // Used only in log messages, never shown to the user.
        String issueString = "issue " + mResult.getCid() + " for "
                + formatter.format(mResult.getSelectedDate());
        String errorString = GApp.sInstance.getString(R.string.error_ordering_issue);

        // A null response shows the generic ordering error, since errorString keeps its first
        // value.
        if (response == null) {
            Log.e(TAG, "Unable to retrieve issue " + issueString);
            mProcessing = false;
        } else if (response.get("result").equals("3")) {
            // Result code 3 means the issue
            // needs explicit purchase confirmation.
            if (response.get("price") == null) {
                // Issue is not priced. Giving up.
                mProcessing = false;
            } else {
                String priceString = response.get("price-formatted");
                // Without a server-formatted price the raw value is parsed and rounded to two
                // decimals, so "4.5" becomes "4.50". String.format uses the default locale, so the
                // separator may be a comma, and a non-numeric price throws NumberFormatException
                // here.
                if (priceString == null) {
                    priceString = String.format("%.2f",
                            Float.parseFloat(response.get("price")));
                }
                // mProcessing stays true, so the error alert below is skipped and the purchase
                // dialog takes over the flow.
                showPurchaseConfirmationRequiredDialog(String.format(
                        GApp.sInstance.getString(R.string.dlg_confirm_issue_purchase),
                        priceString));
            }
        } else if (response.get("result").equals("7")) {
            // Result code 7 means look at request-access-result
            // for an actual error code to work with.
            String requestAccessResult = response.get("request-access-result");
            if (requestAccessResult == null) {
                // Request-access-result not set? Gone wrong somewhere.
                Log.e(TAG, "Unable to get request-access-result for " + issueString);
                // errorString stays generic here.
                mProcessing = false;
            } else if (requestAccessResult.equals("102")) {
                // Code 102 gets its own message and no price handling.
                errorString = GApp.sInstance.getString(R.string.error_request_access_result_102);
                mProcessing = false;
            } else if (requestAccessResult.equals("103")) {
                // Request-access-result = 103 means the issue
                // needs explicit purchase confirmation.
                if (response.get("price") == null) {
                    // Issue is not priced. Giving up.
                    mProcessing = false;
                } else {
                    String priceString = response.get("price-formatted");
                    if (priceString == null) {
                        // Same fallback formatting as for result 3, but the archived-issue message
                        // is used.
                        priceString = String.format("%.2f", Float.parseFloat(response.get("price")));
                    }
                    showPurchaseConfirmationRequiredDialog(String.format(GApp.sInstance.getString(R.string.dlg_confirm_archived_issue_purchase), priceString));
                }
            } else {
                // request-access-result contains some other error code.
                Log.e(TAG, "Request-access-result " + requestAccessResult
                        + " when retrieving " + issueString);
                mProcessing = false;
                // Prefer the server's description over the generic message.
                if (response.containsKey("result-full-description")) {
                    errorString = response.get("result-full-description");
                }

                // The six known codes override even the server's description with fixed app text;
                // other codes keep whichever text was chosen above.
                if (requestAccessResult.equals("401")) {
                    errorString = GApp.sInstance.getString(R.string.error_request_access_result_401);
                } else if (requestAccessResult.equals("410")) {
                    errorString = GApp.sInstance.getString(R.string.error_request_access_result_410);
                } else if (requestAccessResult.equals("411")) {
                    errorString = GApp.sInstance.getString(R.string.error_request_access_result_411);
                } else if (requestAccessResult.equals("420")) {
                    errorString = GApp.sInstance.getString(R.string.error_request_access_result_420);
                } else if (requestAccessResult.equals("450")) {
                    errorString = GApp.sInstance.getString(R.string.error_request_access_result_450);
                } else if (requestAccessResult.equals("451")) {
                    errorString = GApp.sInstance.getString(R.string.error_request_access_result_451);
                }
            }
        } else {
            // Log result code to get an idea of what is going on.
            Log.i(TAG, "Result code " + response.get("result")
                    + " when retrieving " + issueString);
            // Any result other than 3 or 7 counts as success; mProcessing is left set, so no alert
            // follows.
            if (mOnOrderCompleteListener != null) {
                mOnOrderCompleteListener.onOrderComplete(true);
            }
        }

        // Show an alert message if needed
        if (!mProcessing) {
            // Every branch that cleared mProcessing relies on this alert to report failure; the
            // listener hears false only after the user taps OK or goes Back.
            new AlertDialog.Builder(mActivity)
                    .setTitle(GApp.sInstance.getString(R.string.error_dialog_title))
                    .setMessage(errorString)
                    .setPositiveButton(GApp.sInstance.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (mOnOrderCompleteListener != null) {
                                mOnOrderCompleteListener.onOrderComplete(false);
                            }
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            if (mOnOrderCompleteListener != null) {
                                mOnOrderCompleteListener.onOrderComplete(false);
                            }
                        }
                    }).show();
        }
    }
    
    /**
     * For an implicitly activated account the price is never shown; the end-of-trial dialog
     * replaces it.
     */
    protected void showPurchaseConfirmationRequiredDialog(String message) {
        if (Service.getActive().isImplicitlyActivated()) {
            showEndOfTrialDialog();
        } else {
            final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);
            // Not cancelable, so Back does nothing and only Confirm or Cancel can end the flow;
            // both buttons are ignored while the activity is closing.
            new AlertDialog.Builder(mActivity).setTitle(GApp.sInstance.getString(R.string.confirmation))
                    .setMessage(message).setCancelable(false)
                    .setPositiveButton(GApp.sInstance.getString(R.string.btn_confirm),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!flag.value && !mActivity.isFinishing()) {
                                        flag.value = true;
                                        dialog.dismiss();
                                        // mProcessing stays set until the purchase task's
                                        // onPostExecute clears it.
                                        processAdditionalPurchase();
                                    }
                                }
                            }).setNegativeButton(GApp.sInstance.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (!flag.value && !mActivity.isFinishing()) {
                                flag.value = true;
                                dialog.dismiss();
                                mProcessing = false;
                                if (mOnOrderCompleteListener != null) {
                                    mOnOrderCompleteListener.onOrderComplete(false);
                                }
                            }
                        }
                    }).show();
        }
    }
    
    private void showEndOfTrialDialog() {
        // Without an activity no dialog can be built, so the method returns without showing
        // anything or calling either listener.
        if (mActivity == null) {
            Log.w(TAG, "mActivity = null, can't show EndOfTrialDialog");
            return;
        }

        // Latch shared by the Authorize, Register and cancel handlers, so only the first of them
        // reports.
        final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);
        
        String s = "";
        if(GeneralInfo.isSmartEdition()) {
            // The smart-edition message takes the app name as both of its format arguments.
            s = GApp.sInstance.getString(R.string.dlg_smart_trial_ends, GApp.sInstance.getString(R.string.app_name), GApp.sInstance.getString(R.string.app_name));
        } else {
            s = GApp.sInstance.getString(R.string.dlg_trial_ends);
        }

        AlertDialog.Builder endTrialBuilder = new AlertDialog.Builder(mActivity)
                .setTitle(GApp.sInstance.getString(R.string.account_status))
                .setMessage(s)
                .setCancelable(true)
                .setNeutralButton(GApp.sInstance.getString(R.string.menu_authorize),
                        new DialogInterface.OnClickListener() {
                            // The order listener hears false before onAuthorize runs.
                            public void onClick(DialogInterface dialog, int which) {
                                if (!flag.value) {
                                    flag.value = true;
                                    dialog.dismiss();
                                    mProcessing = false;

                                    if (mOnOrderCompleteListener != null) {
                                        mOnOrderCompleteListener.onOrderComplete(false);
                                    }

                                    if (mOnAuthorizationListener != null) {
                                        mOnAuthorizationListener.onAuthorize();
                                    }
                                }
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (!flag.value) {
                            flag.value = true;
                            dialog.dismiss();
                            mProcessing = false;

                            if (mOnOrderCompleteListener != null) {
                                mOnOrderCompleteListener.onOrderComplete(false);
                            }
                        }
                    }
                });

        // Register mirrors Authorize: the order listener hears false first, then onRegister runs.
        endTrialBuilder.setPositiveButton(GApp.sInstance.getString(R.string.btn_register),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (!flag.value) {
                            flag.value = true;
                            dialog.dismiss();
                            mProcessing = false;

                            if (mOnOrderCompleteListener != null) {
                                mOnOrderCompleteListener.onOrderComplete(false);
                            }

                            if (mOnAuthorizationListener != null) {
                                mOnAuthorizationListener.onRegister();
                            }
                        }
                    }
                });

        endTrialBuilder.show();
    }
    
    /**
     * Sends the confirmed purchase for the same cid and date in the background, then reports its
     * Boolean result to the listener, showing an alert first when it failed.
     */
    private void processAdditionalPurchase() {
        AsyncTask<Void, Void, Boolean> t = new AsyncTask<Void, Void, Boolean>() {
            // Set only when the request throws; it selects the server-contact message over the
            // request's own message.
            private Throwable error;
            private ProgressDialog progressBar;
            // Starts with the generic cannot-process text and is handed to the request, so
            // whatever value it holds when the request returns false is what the failure alert
            // shows.
            private NDWrapper<String> message = new NDWrapper<String>(GApp.sInstance.getString(R.string.error_cannot_process_purchase));

            @Override
            protected void onPreExecute() {
                progressBar = GApp.sInstance.getUserNotification().showProgressDialog(
                        mActivity, GApp.sInstance.getText(R.string.dlg_processing));
                progressBar.show();
            };

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Catching Throwable means even errors end as false with the retry message
                    // instead of escaping the task.
                    return PRRequests.requestConfirmedBackIssue(
                                mResult.getCid(),
                                mResult.getSelectedDate(),
                                message);
                } catch (Throwable e) {
                    e.printStackTrace();
                    error = e;
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                progressBar.dismiss();
                // Cleared before any dialog or callback, so once this purchase has finished a new
                // confirmOrder can start, whatever the result.
                mProcessing = false;
                if (!result && mActivity != null && !mActivity.isFinishing()) {
                    if (error == null) {
                        // The OK button has no listener, so tapping it only closes the alert; the
                        // listener call below does not wait for it.
                        new AlertDialog.Builder(mActivity).setTitle(R.string.error_dialog_title)
                                .setMessage(message.value)
                                .setPositiveButton(R.string.btn_ok, null).show();
                    } else {
                        new AlertDialog.Builder(mActivity).setTitle(R.string.dlg_title_error)
                                .setMessage(R.string.error_contacting_server_retry)
                                .setPositiveButton(R.string.btn_ok, null).show();
                    }
                }

                // Runs right after a failure alert is shown, not after it is closed, and is
                // skipped when the activity is gone or closing.
                if (mOnOrderCompleteListener != null && mActivity != null && !mActivity.isFinishing()) {
                    mOnOrderCompleteListener.onOrderComplete(result);
                }
            };
        };
        t.execute();
    }
}
