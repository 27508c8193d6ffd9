/*
 * Login screen that serves both the platform account manager and the app's own setup flow.
 * onCreate prefills the fields from intent extras, from the current account, or from the first
 * Google account. handleLogin checks the input and starts a UserLoginTask, whose JSON reply comes
 * back through onAuthenticationResult. That method stores the credentials or completes the login,
 * records a result bundle, and then stays open, moves on to SetupOptions, or finishes. finish()
 * reports to any waiting AccountAuthenticatorResponse, sending the stored bundle if one was set
 * and a cancellation otherwise.
 */
package org.bratator.sms.ui;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.nortator.sms.R;

import org.apache.http.message.BasicNameValuePair;
import org.bratator.sms.App;
import org.bratator.sms.JsonUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticatorActivity extends FormActivity {

    private boolean confirmCredentials = false;
    private boolean fillCurrentAccount = false;

    private EditText usernameEdit;
    private EditText passwordEdit;
    public final static String PARAM_CONFIRM_CREDENTIALS = "confirmCredentials";
    public final static String PARAM_USERNAME = "username";
    public final static String PARAM_PASSWORD = "password";
    public final static String PARAM_FILL_CURRENT_ACCOUNT = "fillCurrentAccount";
    public final static String PARAM_SETUP = "setup";
    private boolean setup = false;
    /**
     * Set only when the account manager launched this screen; finish() clears it after reporting,
     * so the response is answered once.
     */
    private AccountAuthenticatorResponse accountAuthenticatorResponse = null;
    /**
     * Extras of a successful result. It stays null on failure or back-out, and finish() turns that
     * into a cancel error.
     */
    private Bundle resultBundle = null;

    public final void setAccountAuthenticatorResult(Bundle result) {
        resultBundle = result;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Tells the caller that this UI is now handling the request, so the real answer arrives
        // later through finish().
        accountAuthenticatorResponse =
                getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

        if (accountAuthenticatorResponse != null) {
            accountAuthenticatorResponse.onRequestContinued();
        }

        Intent intent = getIntent();
        String username = intent.getStringExtra(PARAM_USERNAME);
        String password = intent.getStringExtra(PARAM_PASSWORD);
        fillCurrentAccount = intent.getBooleanExtra(PARAM_FILL_CURRENT_ACCOUNT, false);
        setup = intent.getBooleanExtra(PARAM_SETUP,false);
        confirmCredentials = intent.getBooleanExtra(PARAM_CONFIRM_CREDENTIALS, false);        
        
        // With fillCurrentAccount, blanks left by the extras are filled from the app's current
        // account and its stored password; non-empty extras always take priority.
        if (fillCurrentAccount)
        {
            Account account = app.getCurrentAccount();
        
            if (account != null)
            {
                if (TextUtils.isEmpty(username))
                {
                    username = account.name;
                }
                if (TextUtils.isEmpty(password))
                {
                    password = app.getAccountManager().getPassword(account);
                }
            }
        }
        
        // As a last fallback the username becomes the name of the first "com.google" account on
        // the device, if there is one; the password stays empty.
        if (TextUtils.isEmpty(username))
        {
            Account[] googleAccounts = app.getAccountManager().getAccountsByType("com.google");
            if (googleAccounts.length > 0)
            {
                username = googleAccounts[0].name;
            }
        }

        this.setTitle(getString(R.string.login_title));

        setContentView(R.layout.login);
        
        // The secret code button shows only in setup mode; pressing it opens SetupOptions through
        // secretCodeClicked.
        if (setup)
        {
            View btnSecretCode = findViewById(R.id.secretCodeButton);

            btnSecretCode.setVisibility(View.VISIBLE);
        }        
        
        usernameEdit = findViewById(R.id.username_edit);
        passwordEdit = findViewById(R.id.password_edit);

        if (!TextUtils.isEmpty(username))
        {
            usernameEdit.setText(username);
        }
        
        if (!TextUtils.isEmpty(password))
        {
            passwordEdit.setText(password);
        }
    }

    @Override
    protected String getDialogMessage()
    {
        return getString(R.string.authenticating);
    }

    @Override
    public void finish() {
        if (accountAuthenticatorResponse != null) {
            // send the result bundle back if set, otherwise send an error.
            if (resultBundle != null) {
                accountAuthenticatorResponse.onResult(resultBundle);
            } else {
                accountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            accountAuthenticatorResponse = null;
        }
        super.finish();
    }

    private String getUsername() {
        return usernameEdit.getText().toString();
    }

    private String getPassword() {
        return passwordEdit.getText().toString();
    }

    public void forgotPasswordClicked(View v) {
        Intent intent = new Intent(this, ForgotPassword.class);
        intent.putExtra("email", getUsername());
        startActivity(intent);
    }

    public void secretCodeClicked(View v) {
        startActivity(new Intent(this, SetupOptions.class));
    }
    
    /**
     * Empty fields stop the login before any request is made, showing an error and focusing that
     * field. The username is checked first, so when both fields are empty only the email message
     * appears.
     */
    public void handleLogin(View v) {
        String username = getUsername();
        
        String password = getPassword();

        if (TextUtils.isEmpty(username))
        {
            showError(getString(R.string.email_empty));
            usernameEdit.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(password))
        {
            showError(getString(R.string.password_empty));
            passwordEdit.requestFocus();
            return;
        }        
        
        startTask(new UserLoginTask(app, username,password));
    }

    /**
     * Success depends only on a non-empty session_id in the reply. For example, a reply with
     * "session_id":"" counts as an incorrect login.
     */
    public void onAuthenticationResult(String email, String password, JSONObject result)
        throws JSONException
    {                
        String authtoken = JsonUtils.optString(result,"session_id");        
        boolean success = !TextUtils.isEmpty(authtoken);
        
        formTask = null;
        hideProgress();

        if (!success) 
        {
            showError(getText(R.string.login_incorrect));
        } 
        else 
        {
            hideError();
            
            Intent res = new Intent();
            // In confirm mode only the stored password of the existing account is replaced and a
            // boolean result is returned. Otherwise the app completes the login and returns the
            // account name and type.
            if (confirmCredentials) {
                Account account = new Account(email, "com.nortator.sms");
                app.getAccountManager().setPassword(account, password);                
                res.putExtra(AccountManager.KEY_BOOLEAN_RESULT, success);
            } else {
                Account account = app.loginComplete(email, password, authtoken);

                // A login switches the app's current account and logs the email only when the
                // screen was asked to fill the current account.
                if (fillCurrentAccount)
                {
                    app.log(getString(R.string.logged_in_email).replace("{email}",email), 0);
                    app.setCurrentAccount(account);
                }

                res.putExtra(AccountManager.KEY_ACCOUNT_NAME, email);
                res.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.nortator.sms");
            }
            // The result is recorded before any early return, so a later finish() still reports
            // success to the account manager.
            setAccountAuthenticatorResult(res.getExtras());
            
            setResult(RESULT_OK, res);
            
            // When the reply asks for a TOTP step, the activity stays open and neither finishes
            // nor opens setup.
            if (result.optBoolean("needs_totp"))
            {
                return;
            }
            
            // In setup mode this screen stays underneath while SetupOptions receives the project
            // list. getJSONArray throws JSONException if "projects" is missing, and that exception
            // passes up to the caller.
            if (setup)
            {
                Intent intent = new Intent(AuthenticatorActivity.this, SetupOptions.class);
                JSONArray projectsJson = result.getJSONArray("projects");
                intent.putExtra(SetupOptions.PARAM_PROJECTS_JSON, projectsJson.toString());
                startActivity(intent);
            }            
            else
            {
                finish();
            }
        }
    }

    /**
     * Counts as the home screen until the app is configured, which keeps the up arrow hidden in
     * BaseActivity.
     */
    @Override
    protected boolean isHome()
    {
        return !app.isConfigured();
    }

    /**
     * Declared as an inner class so it can read setup and call back into this activity. It posts
     * setup as "1" or "0", plus the credentials, to the configured server's /app/login path.
     */
    public class UserLoginTask extends FormTask
    {
        private String username;
        private String password;

        public UserLoginTask(App app, String username, String password)
        {
            super(app, app.getConfigureServer() + "/app/login",
                    new BasicNameValuePair("setup", setup ? "1":"0"),
                    new BasicNameValuePair("username", username),
                    new BasicNameValuePair("password", password)
            );

            this.username = username;
            this.password = password;
        }
        
        /**
         * The parent's handling runs first; then the reply and the credentials typed for this
         * attempt go to onAuthenticationResult.
         */
        @Override
        protected void handleJsonResponse(JSONObject json)
            throws Exception
        {
            super.handleJsonResponse(json);        
            onAuthenticationResult(username,password,json);
        }
    }
}
