package org.bratator.sms.service;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.bratator.sms.ui.AuthenticatorActivity;

/**
 * Account authenticator for the account type com.nortator.sms: adding an account or confirming its
 * credentials opens the login form, which answers the request when it finishes.
 */
public class AuthenticatorService extends Service
{
    private Authenticator authenticator;

    @Override
    public void onCreate()
    {
        super.onCreate();
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return authenticator.getIBinder();
    }

    private static class Authenticator extends AbstractAccountAuthenticator
    {
        private Context context;

        public Authenticator(Context context)
        {
            super(context);
            this.context = context;
        }

        private Bundle loginIntent(AccountAuthenticatorResponse response, Intent intent)
        {
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            Bundle bundle = new Bundle();
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options)
        {
            return loginIntent(response, new Intent(context, AuthenticatorActivity.class));
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
        {
            Intent intent = new Intent(context, AuthenticatorActivity.class);
            intent.putExtra(AuthenticatorActivity.PARAM_CONFIRM_CREDENTIALS, true);
            intent.putExtra(AuthenticatorActivity.PARAM_USERNAME, account.name);
            return loginIntent(response, intent);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options)
        {
            // the session token is stored at login (App.loginComplete) and read with peekAuthToken
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType)
        {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
        {
            Bundle result = new Bundle();
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }
    }
}
