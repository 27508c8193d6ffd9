/*
 * Walks the account and project setup screen by screen. It covers the first-start welcome with its
 * language switch and hidden server dialog, registration and login validation, password reset, the
 * account authenticator service, linking a phone by secret code or project, and ChangeProject
 * opened from settings. Each step builds the next activity from the intent the previous screen
 * launched, using next and then start. So clicks and next calls must follow the order in which
 * launches happen. Form submissions go through submit, which waits for the form task before errors
 * are read.
 */
package org.bratator.sms.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nortator.sms.R;

import java.util.Locale;

import org.bratator.sms.App;
import org.bratator.sms.service.AuthenticatorService;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SetupTest extends UiTest
{
    @Test
    public void firstStartWelcomesSwitchesLanguageAndSetsServer()
    {
        // welcome() relies on Main finishing on first start and launching ChangeProject; only the
        // welcome part is expected to be visible.
        ChangeProject welcome = welcome();
        assertTrue(welcome.findViewById(R.id.welcomeContainer).isShown());
        assertFalse(welcome.findViewById(R.id.changeProjectContainer).isShown());

        // The default locale is saved and put back because the language switch changes the JVM
        // default, which would otherwise carry into later tests.
        Locale before = Locale.getDefault();
        ((Spinner) welcome.findViewById(R.id.language_spinner)).setSelection(2);
        waitFor(welcome::isFinishing);
        assertEquals("fr", Locale.getDefault().getLanguage());
        next(ChangeProject.class);
        Locale.setDefault(before);

        // The welcome container's first child is the logo. Ten clicks show no dialog, and the
        // eleventh opens the server URL dialog.
        View logo = ((ViewGroup) welcome.findViewById(R.id.welcomeContainer)).getChildAt(0);
        for (int i = 0; i < 10; i++)
        {
            logo.performClick();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        logo.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is an EditText prefilled with the server URL currently in use.
        EditText url = (EditText) shadowOf(dialog).getView();
        assertEquals(server.url(), url.getText().toString());
        // Port 1 on the local host is set as the server, so the login attempt below cannot
        // connect.
        url.setText("http://localhost:1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("http://localhost:1", app.getConfigureServer());

        click(welcome, R.string.login_existing_account);
        // The click launches the login screen, and it is built from that launch intent.
        AuthenticatorActivity login = start(AuthenticatorActivity.class, next(AuthenticatorActivity.class));
        type(login, R.id.username_edit, "x@example.com");
        type(login, R.id.password_edit, "x");
        submit(login, R.string.login);
        assertTrue(error(login).startsWith(app.getString(R.string.cant_connect)));
    }

    @Test
    public void registerChecksTheFormThenLogsInAndOpensSetup() throws Exception
    {
        ChangeProject welcome = welcome();
        click(welcome, R.string.register_new_account);
        Register form = start(Register.class, next(Register.class));

        // The form reports only the first failed check on each submit: name, then email, then
        // matching passwords.
        type(form, R.id.password, "pw1");
        submit(form, R.string.register_title);
        assertEquals(form.getString(R.string.name_empty), error(form));
        type(form, R.id.name, "Ann");
        submit(form, R.string.register_title);
        assertEquals(form.getString(R.string.email_empty), error(form));

        type(form, R.id.email, "ann@example.com");
        type(form, R.id.organization, "Ann Org");
        // The use-case field opens a list dialog. Items 0 and 7 are picked, and item 7 is expected
        // to reveal the free-text "other" field.
        form.findViewById(R.id.use_case).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 7, 7);
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertTrue(form.findViewById(R.id.other_use_case_container).isShown());
        type(form, R.id.other_use_case, "alerts");
        submit(form, R.string.register_title);
        assertEquals(form.getString(R.string.passwords_not_same), error(form));

        type(form, R.id.password2, "pw1");
        form.findViewById(R.id.tos_confirm).performClick();
        submit(form, R.string.register_title);
        Intent setup = next(SetupOptions.class);
        assertTrue(setup.getStringExtra(SetupOptions.PARAM_PROJECTS_JSON).contains("Ann Org"));
        // The register post's use_case is expected to end with the typed text in parentheses after
        // the "Other" item.
        assertTrue(server.posts("register").get(0).params.get("use_case").endsWith(", Other (alerts)"));
        assertEquals("ann@example.com", app.getCurrentAccount().name);
        assertTrue(app.isLoggedIn());

        // Registering again with the same email is expected to fail with an "already exists"
        // error.
        submit(form, R.string.register_title);
        assertTrue(error(form).contains("already exists"));
    }

    @Test
    public void loginRefusesBadInputThenOpensSetupWithProjects()
    {
        server.addAccount("bo@example.com", "pw2", "Bo's shop");
        click(welcome(), R.string.login_existing_account);
        AuthenticatorActivity login = start(AuthenticatorActivity.class, next(AuthenticatorActivity.class));
        // The login screen opened from the welcome offers the secret code button.
        assertTrue(login.findViewById(R.id.secretCodeButton).isShown());

        submit(login, R.string.login);
        assertEquals(login.getString(R.string.email_empty), error(login));
        type(login, R.id.username_edit, "bo@example.com");
        type(login, R.id.password_edit, "wrong");
        submit(login, R.string.login);
        assertEquals(login.getString(R.string.login_incorrect), error(login));
        // A wrong password must leave the app logged out.
        assertFalse(app.isLoggedIn());

        type(login, R.id.password_edit, "pw2");
        submit(login, R.string.login);
        // A successful login passes the account's project list as JSON to SetupOptions.
        assertTrue(next(SetupOptions.class).getStringExtra(SetupOptions.PARAM_PROJECTS_JSON).contains("Bo's shop"));
        assertEquals("bo@example.com", app.getCurrentAccount().name);
        assertTrue(app.isLoggedIn());

        click(login, R.string.forgot_password);
        ForgotPassword forgot = start(ForgotPassword.class, next(ForgotPassword.class));
        int posts = server.posts("forgot_password").size();
        // An empty email is refused by the form. The unchanged post count proves no request was
        // sent.
        type(forgot, R.id.email, "");
        submit(forgot, R.string.forgot_password_title);
        assertEquals(forgot.getString(R.string.email_empty), error(forgot));
        assertEquals(posts, server.posts("forgot_password").size());
        type(forgot, R.id.email, "bo@example.com");
        submit(forgot, R.string.forgot_password_title);
        assertTrue(((TextView) forgot.findViewById(R.id.good_message)).getText().toString().contains("bo@example.com"));
    }

    @Test
    public void authenticatorRequestsAreAnsweredByTheLoginForm() throws Exception
    {
        server.addAccount("cy@example.com", "pw3", "Cy");
        // A one-element array lets the anonymous stub store the latest answer. onError stores an
        // empty Bundle, so a read after an error sees no intent.
        final Bundle[] answer = new Bundle[1];
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub()
        {
            public void onResult(Bundle result)
            {
                answer[0] = result;
            }

            public void onRequestContinued()
            {
            }

            public void onError(int code, String message)
            {
                answer[0] = new Bundle();
            }
        };
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        AuthenticatorService service = Robolectric.setupService(AuthenticatorService.class);
        // Binding with the authenticator action yields the authenticator binder, which is wrapped
        // here for direct calls.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
            service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));

        // addAccount answers with an intent for the login screen, and the activity is built from
        // that intent.
        authenticator.addAccount(response, App.ACCOUNT_TYPE, null, null, new Bundle());
        AuthenticatorActivity login = start(AuthenticatorActivity.class,
            answer[0].getParcelable(AccountManager.KEY_INTENT));
        type(login, R.id.username_edit, "cy@example.com");
        type(login, R.id.password_edit, "pw3");
        submit(login, R.string.login);
        // A login requested through the authenticator finishes the activity and reports the
        // account name through the response.
        assertTrue(login.isFinishing());
        assertEquals("cy@example.com", answer[0].getString(AccountManager.KEY_ACCOUNT_NAME));

        // confirmCredentials opens the login with the account name filled in; a correct password
        // answers with a true boolean result.
        authenticator.confirmCredentials(response, new Account("cy@example.com", App.ACCOUNT_TYPE), null);
        login = start(AuthenticatorActivity.class, answer[0].getParcelable(AccountManager.KEY_INTENT));
        assertEquals("cy@example.com", ((EditText) login.findViewById(R.id.username_edit)).getText().toString());
        type(login, R.id.password_edit, "pw3");
        submit(login, R.string.login);
        assertTrue(answer[0].getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
    }

    @Test
    public void linkTakesASecretCodeOrAProjectThenMainSaysConfigured() throws Exception
    {
        // addAccount returns the project's secret code; the second call adds another project to
        // the same account.
        String code = server.addAccount("di@example.com", "pw4", "Di one");
        server.addAccount("di@example.com", "pw4", "Di two");
        SetupOptions setup = start(SetupOptions.class, null);
        // Without a projects extra, the project chooser is hidden and the secret code field is
        // used.
        assertFalse(setup.findViewById(R.id.projectContainer).isShown());
        type(setup, R.id.phone_number, "+15550002222");
        // The first 19 characters of the code alone are rejected as invalid.
        type(setup, R.id.secret_code, code.substring(0, 19));
        submit(setup, R.string.continue_button);
        assertEquals(setup.getString(R.string.invalid_secret_code), error(setup));
        type(setup, R.id.secret_code, code);
        submit(setup, R.string.continue_button);
        next(Main.class);
        assertEquals("Di one", app.getProjectName());

        // A login post with the setup flag returns the account's projects, which are passed on as
        // the extra.
        JSONObject login = post("/app/login", "setup", "1", "username", "di@example.com", "password", "pw4");
        setup = start(SetupOptions.class, new Intent(app, SetupOptions.class)
            .putExtra(SetupOptions.PARAM_PROJECTS_JSON, login.getJSONArray("projects").toString()));
        assertFalse(setup.findViewById(R.id.secretCodeContainer).isShown());
        Spinner projects = setup.findViewById(R.id.projectSpinner);
        // Position 2, after the two listed projects, takes a new project name; submitting it with
        // no name is refused.
        projects.setSelection(2);
        // Idling lets the spinner selection take effect before the form is submitted.
        idle();
        submit(setup, R.string.continue_button);
        assertEquals(setup.getString(R.string.project_name_empty), error(setup));
        projects.setSelection(1);
        idle();
        submit(setup, R.string.continue_button);
        Intent main = next(Main.class);
        assertEquals("Di two", app.getProjectName());
        assertTrue(app.isConfigured());
        // After the phone is linked, an ack_events post is expected to reach the server.
        waitFor(() -> !posts("ack_events").isEmpty());

        // Starting Main from the intent SetupOptions launched shows the configured_ok dialog.
        start(Main.class, main);
        assertEquals(app.getString(R.string.configured_ok),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // a new project by name, made for the user whose login session the app keeps
        setup = start(SetupOptions.class, setup.getIntent());
        ((Spinner) setup.findViewById(R.id.projectSpinner)).setSelection(2);
        idle();
        type(setup, R.id.projectName, "Di three");
        submit(setup, R.string.continue_button);
        next(Main.class);
        assertEquals("Di three", app.getProjectName());

        // with no project listed, a new one is named
        setup = start(SetupOptions.class, new Intent(app, SetupOptions.class)
            .putExtra(SetupOptions.PARAM_PROJECTS_JSON, "[]"));
        // An empty project list shows the name field directly, so a new project is named without
        // using the spinner.
        assertTrue(setup.findViewById(R.id.projectName).isShown());
        type(setup, R.id.projectName, "Di four");
        submit(setup, R.string.continue_button);
        next(Main.class);
        assertEquals("Di four", app.getProjectName());
    }

    @Test
    public void changeProjectOpensFromSettingsShowsTheProjectAndLeadsToRenameRegisterAndLogin() throws Exception
    {
        configure();
        grant();
        ListView settings = start(Prefs.class, null).getListView();
        // The last item of the Prefs list is expected to open ChangeProject; the third argument is
        // the item id.
        settings.performItemClick(null, settings.getCount() - 1, 0);
        ChangeProject change = start(ChangeProject.class, next(ChangeProject.class));
        // Once configured, ChangeProject hides the welcome part and shows the current project's
        // name.
        assertFalse(change.findViewById(R.id.welcomeContainer).isShown());
        assertEquals(app.getProjectName(), ((TextView) change.findViewById(R.id.currentProject)).getText().toString());
        click(change, R.string.rename_project);
        assertEquals(app.getProjectUrl() + "/settings", next(WebApp.class).getDataString());
        click(change, R.string.register_new_account);
        next(Register.class);
        click(change, R.string.login_existing_account);
        // Login opened from ChangeProject is expected to carry the setup flag as true.
        assertTrue(next(AuthenticatorActivity.class).getBooleanExtra(AuthenticatorActivity.PARAM_SETUP, false));
    }
}
