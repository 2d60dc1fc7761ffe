/*
 * Runs a two-step registration screen: a third-party terms page, then a partner account import
 * page, kept as consecutive ViewFlipper pages. onCreate reads the launch extras and moves the
 * flipper to the page for the starting state. It then uses the cached SSO account or loads one
 * through SSOAuthorizationChecker, whose positive result calls updateState again. updateState sets
 * up the buttons for the current state; accepting the terms runs create3rd in the background and
 * moves on to the partner state. There the user can skip, which registers a trial or just
 * finishes, or import credentials through DeviceAuthorizationChecker. The result stays
 * RESULT_CANCELED unless an authorization callback reports success.
 */
package com.evsanor.pressreader.android.samsung;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.DeviceAuthorizationChecker;
import com.evsanor.pressreader.android.core.GeneralInfo;

public class SSORegistrationActivity extends Activity {
    private View sso_registration_root;
    private DeviceAuthorizationChecker mChecker;
    private SSOAuthorizationChecker authorizationChecker;
    /**
     * Current step; its ordinal doubles as the index of the flipper page being shown.
     */
    private StateEnum state;
    private ViewFlipper registration_switcher;
    private Button btn1, btn2, btn3;
    /**
     * Kept in a field so onDestroy can cancel a terms request that is still running.
     */
    private AsyncTask<Void, Void, Boolean> asyncTask;
    private ProgressDialog progress;
    /**
     * When true, Skip on the partner page just finishes with the default cancelled result instead
     * of starting trial registration.
     */
    private boolean doNothingOnSkipImport;
    
    /**
     * Same as the four-argument form with forceSkipTC false, so the terms page is shown unless the
     * account already accepted it.
     */
    static public Intent create(StateEnum state, boolean reloadAccount, boolean doNothingOnSkipImport){
        return create(state, reloadAccount, doNothingOnSkipImport, false);
    }
    
    /**
     * The state is stored as its ordinal; a null state leaves the extra out, and onCreate then
     * falls back to third_part_condition.
     */
    static public Intent create(StateEnum state, boolean reloadAccount, boolean doNothingOnSkipImport, boolean forceSkipTC){
        Intent intent = new Intent(GApp.sInstance, SSORegistrationActivity.class);
        if(state != null){
            intent.putExtra("state", state.ordinal());
        }
        intent.putExtra("reloadAccount", reloadAccount);
        intent.putExtra("doNothingOnSkipImport", doNothingOnSkipImport);
        intent.putExtra("forceSkipTC", forceSkipTC);
        return intent;
    }

    /**
     * Read from the launch intent; when true the terms page is always skipped.
     */
    private boolean forceSkipTC;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelled is the default, so leaving by back or finish() without a successful
        // authorization reports RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        setContentView(R.layout.samsung_sso_registration);
        sso_registration_root = findViewById(R.id.sso_registration_root);
        authorizationChecker = new SSOAuthorizationChecker(this);
        
        forceSkipTC = getIntent().getBooleanExtra("forceSkipTC", false);
        // The stored ordinal indexes values() directly, so a value sent from create maps back to
        // the same constant.
        state = StateEnum.values()[getIntent().getIntExtra("state", StateEnum.third_part_condition.ordinal())];
        doNothingOnSkipImport = getIntent().getBooleanExtra("doNothingOnSkipImport", false);
        registration_switcher = (ViewFlipper) findViewById(R.id.registration_switcher);
        btn1 = (Button) findViewById(R.id.btn1);
        btn2 = (Button) findViewById(R.id.btn2);
        btn3 = (Button) findViewById(R.id.btn3);
        
        // Advance the flipper to the page of the initial state
        for (int i=state.ordinal(); i>0; --i) {
            registration_switcher.showNext();
        }
        // Runs before any account is loaded; when the root is hidden the positive-result callback
        // runs it again once the account is ready.
        updateState();
        
        // Called after loadSSOAccount succeeds; it shows the hidden root and rebuilds the step, so
        // the terms check can see the loaded account's email.
        authorizationChecker.setPositiveResult(new BaseChecker.OnPositiveResult() {
            @Override
            public void onPositiveResult() {
                sso_registration_root.setVisibility(View.VISIBLE);
                updateState();
            }
        });
        // The cached account is reused only if both the access token and the authorization code
        // are non-empty and the caller asked not to reload; a missing reloadAccount extra counts
        // as a reload.
        if(SSOAccount.sInstance != null && SSOAccount.sInstance.getAccessToken() != null && SSOAccount.sInstance.getAccessToken().length() != 0 && 
                SSOAccount.sInstance.getAuthorizationCode() != null && SSOAccount.sInstance.getAuthorizationCode().length() != 0 &&
                !getIntent().getBooleanExtra("reloadAccount", true))
        {
            authorizationChecker.setAccount(SSOAccount.sInstance);
            updateState();
        }else{
            // Kept invisible until the positive-result callback, so the user can't act on a step
            // built without an account.
            sso_registration_root.setVisibility(View.INVISIBLE);
            authorizationChecker.loadSSOAccount();
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Every result goes to the authorization checker; requestCode is not filtered here.
        authorizationChecker.onActivityResult( requestCode,  resultCode,  data);
    }
    
    @Override
    protected void onDestroy() {
        // Cancelling on destroy means onPostExecute is not called, so the flipper and buttons of a
        // destroyed activity are not touched; its progress dialog is dismissed here instead.
        if(asyncTask != null) asyncTask.cancel(true);
        if(progress != null) progress.dismiss();
        asyncTask = null;
        super.onDestroy();
    }
    
    private void updateState(){
        // All three buttons are hidden first, so each state handler only turns on the buttons it
        // uses.
        btn1.setVisibility(View.GONE);
        btn2.setVisibility(View.GONE);
        btn3.setVisibility(View.GONE);
        if(state.equals(StateEnum.third_part_condition)){
            updateStateThirdPartCondition();
        }else if(state.equals(StateEnum.partner)){
            updateStatePartner();
        }
    }
    
    /**
     * Builds the partner page: Skip on btn2, and a two-stage Import on btn1 that first reveals the
     * credential fields and then validates them.
     */
    private void updateStatePartner() {
        final View layout_partner_details = findViewById(R.id.layout_partner_details);
        
        final TextView partner_info = (TextView)findViewById(R.id.partner_info);
        partner_info.setText(getString(R.string.samsung_sso_partners, getString(R.string.service_name)));
        // The details block starts hidden on each call; the first Import tap reveals it.
        layout_partner_details.setVisibility(View.GONE);
        btn2.setVisibility(View.VISIBLE);
        btn2.setText(R.string.skip);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With doNothingOnSkipImport the activity finishes with the default cancelled
                // result; otherwise it falls back to device trial registration.
                if(doNothingOnSkipImport){
                    finish();
                }else{
                    registerTrial();
                }
            }
        });
        btn1.setVisibility(View.VISIBLE);
        btn1.setText(R.string.import_now);
        EditText clientNameView = (EditText) findViewById(R.id.authorization_client_name);
        // Pre-fills the client name with the device model and puts the cursor at its end so the
        // user can edit it.
        clientNameView.setText(GeneralInfo.getSystemModel());
        clientNameView.setSelection(clientNameView.getText().length());
        
        final EditText authorization_user_name = (EditText) findViewById(R.id.authorization_user_name);
        // Typing in a field clears the error that validatePartner put on it.
        authorization_user_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                authorization_user_name.setError(null);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) { }
        });
        final EditText authorization_password = (EditText) findViewById(R.id.authorization_password);
        authorization_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                authorization_password.setError(null);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) { }
        });
        final EditText authorization_client_name = (EditText) findViewById(R.id.authorization_client_name);
        authorization_client_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                authorization_client_name.setError(null);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) { }
        });
        
        // The first tap only relabels the button and shows the fields, then replaces this
        // listener, so later taps run validatePartner.
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn1.setText(R.string.import_);
                layout_partner_details.setVisibility(View.VISIBLE);
                btn1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        validatePartner();
                    }
                });
            }
        });
    }
    
    /**
     * Runs a device authorization check for a trial; success finishes with RESULT_OK, and failure
     * or refusal finishes as cancelled.
     */
    private void registerTrial(){
        DeviceAuthorizationChecker deviceAuthorizationChecker = new DeviceAuthorizationChecker(this);
        deviceAuthorizationChecker.setAuthorization(new DeviceAuthorizationChecker.OnAuthorization() {
            @Override
            public void onAuthorization(boolean success) {
                // Ignores a callback that arrives after the activity has already begun finishing.
                if(isFinishing()) return;
                if(success){
                    setResult(RESULT_OK);
                    finish();
                }else{
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        });
        // A negative result finishes without calling setResult, so the cancelled result set in
        // onCreate is what the caller gets.
        deviceAuthorizationChecker.setNegativeResult(new BaseChecker.OnNegativeResult(){
            @Override
            public void onNegativeResult() {
                finish();
            }
        }).setNegativeResultMessage(getResources().getString(R.string.dlg_authorization_required)).check();
    }
    
    /**
     * Checks username, password and client name in that order; the first empty field gets an error
     * and focus, and the fields after it are not checked.
     */
    private void validatePartner() {
        final EditText authorization_user_name = (EditText) findViewById(R.id.authorization_user_name);
        final EditText authorization_password = (EditText) findViewById(R.id.authorization_password);
        final EditText authorization_client_name = (EditText) findViewById(R.id.authorization_client_name);
        // Values are trimmed, so input made only of spaces counts as empty.
        String username = authorization_user_name.getText().toString().trim();
        if (TextUtils.isEmpty(username)) {
            authorization_user_name.setError(getString(R.string.error_empty_username)); 
            authorization_user_name.requestFocus();
        }else{
            String password = authorization_password.getText().toString().trim();
            if (TextUtils.isEmpty(password)) {
                authorization_password.setError(getString(R.string.error_empty_password)); 
                authorization_password.requestFocus();
            }else{
                String clientname = authorization_client_name.getText().toString().trim();
                if (TextUtils.isEmpty(clientname)) {
                    authorization_client_name.setError(getString(R.string.error_empty_clientname)); 
                    authorization_client_name.requestFocus();
                }else{
                    // The checker is kept in mChecker while authorize runs; success finishes with
                    // RESULT_OK and failure with RESULT_CANCELED.
                    mChecker = new DeviceAuthorizationChecker(this).setAuthorization(new DeviceAuthorizationChecker.OnAuthorization() {
                        @Override
                        public void onAuthorization(boolean success) {
                            if(success){
                                setResult(RESULT_OK);
                                finish();
                            }else{
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        }
                    });
                    // A negative result from the checker finishes with RESULT_CANCELED.
                    mChecker.setNegativeResult(new BaseChecker.OnNegativeResult(){
                        @Override
                        public void onNegativeResult() {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });
                    mChecker.authorize(username, password, clientname, null);
                }
            }
        }
    }
    
    private void updateStateThirdPartCondition() {
        String last3rd = SSOAccount.getLastCreate3rd();
        if(forceSkipTC || (last3rd != null && last3rd.length() != 0 && SSOAccount.sInstance != null && last3rd.equals(SSOAccount.sInstance.email))){
            // Moves the flipper from page 0 to page 1 so the visible page matches the partner
            // ordinal before updateState is called again.
            registration_switcher.showNext();
            state = StateEnum.partner;
            updateState();
        }else{
            final CheckBox chkTerms = (CheckBox) findViewById(R.id.chkTerms);
            // The checkbox and web view stay invisible until the terms page has loaded, so the
            // terms can't be accepted before they are shown.
            chkTerms.setVisibility(View.INVISIBLE);
            chkTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Agree is enabled exactly while the box is ticked.
                    btn1.setEnabled(isChecked);
                }
            });
            WebView webview = (WebView) findViewById(R.id.webviewTerms);
            webview.setVisibility(View.INVISIBLE);
            webview.loadUrl(getString(R.string.samsung_tnc_url));
            webview.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    chkTerms.setVisibility(View.VISIBLE);;
                    view.setVisibility(View.VISIBLE);
                    super.onPageFinished(view, url);
                }
            });
            
            btn1.setVisibility(View.VISIBLE);
            // Starts with Agree matching the current checkbox state, which is normally unticked.
            btn1.setEnabled(chkTerms.isChecked());
            btn1.setText(R.string.agree);
            btn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The task is stored in asyncTask so onDestroy can cancel it.
                    asyncTask = new AsyncTask<Void, Void, Boolean>(){
                        private Throwable error;
                        @Override
                        protected void onPreExecute() {
                            progress = new ProgressDialog(SSORegistrationActivity.this);
                            // The non-cancelable dialog blocks input while create3rd runs.
                            progress.setCancelable(false);
                            progress.show();
                        }
                        @Override
                        protected Boolean doInBackground(Void... params) {
                            try {
                                SSORequest ssoRequest = new SSORequest();
                                ssoRequest.create3rd(SSOAccount.sInstance);
                                return true;
                            } catch (Throwable e) {
                                e.printStackTrace();
                                error = e;
                                return false;
                            }
                        }
                        @Override
                        protected void onPostExecute(Boolean result) {
                            // On success the flipper moves to the partner page; on failure the
                            // terms page stays so Agree can be tapped again.
                            progress.dismiss();
                            if(result){
                                registration_switcher.showNext();
                                state = StateEnum.partner;
                                updateState();
                            }else{
                                // If the exception has no message, displayError shows the generic
                                // connection error.
                                displayError(error.getMessage());
                            }
                        }
                        
                    };
                    asyncTask.execute();
                }
            });
        }
    }
    
    /**
     * Shows a dismissible alert; a null or empty message falls back to the connection error
     * string.
     */
    private void displayError(String error) {
        if(error == null || error.length() == 0){
            error = GApp.sInstance.getString(R.string.error_connection);
        }
        
        new AlertDialog.Builder(this).setMessage(error)
                .setCancelable(true).setPositiveButton(GApp.sInstance.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).show();
    }
    
    /**
     * Constant order must match the flipper's child order, because onCreate uses the ordinal as
     * the number of showNext calls.
     */
    public enum StateEnum{
        third_part_condition,
        partner;
    }
}
