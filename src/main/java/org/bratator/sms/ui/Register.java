/*
 * Collects registration details, checks them in a fixed order, and starts a RegisterTask that
 * posts them to the configured server's register path along with the SIM country and the default
 * time zone. The use-case field opens a multi-choice dialog whenever it gains focus. Closing that
 * dialog writes the chosen options back into the field, and shows the free-text container when the
 * last option is checked. On a response, the task logs the new account in and opens SetupOptions,
 * passing the organization name and any project list from the server. The email field is prefilled
 * from the first Google account on the device.
 */
package org.bratator.sms.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nortator.sms.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.message.BasicNameValuePair;
import org.bratator.sms.App;
import org.bratator.sms.JsonUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Register extends FormActivity
{
    /**
     * Dialog id passed to showDialog by useCaseClicked and matched in onCreateDialog; any other id
     * goes to the superclass.
     */
    public static final int USE_CASE_DIALOG = 42;
    private EditText useCaseField;
    private View otherUseCaseContainer;
    private EditText otherUseCaseField;
    private EditText nameField;
    private EditText emailField;
    private EditText organizationField;
    private EditText passwordField;
    private EditText password2Field;
    private CheckBox tosConfirm;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.register_title));

        setContentView(R.layout.register);

        nameField = findViewById(R.id.name);
        emailField = findViewById(R.id.email);
        organizationField = findViewById(R.id.organization);
        passwordField = findViewById(R.id.password);
        password2Field = findViewById(R.id.password2);
        useCaseField = findViewById(R.id.use_case);
        otherUseCaseField = findViewById(R.id.other_use_case);
        otherUseCaseContainer = findViewById(R.id.other_use_case_container);
        tosConfirm = findViewById(R.id.tos_confirm);
        
        // The terms links are built from HTML. LinkMovementMethod is what makes the anchors
        // respond to taps; without it they would render as plain styled text.
        TextView tos = findViewById(R.id.tos_link);
        
        String tosHTML = 
            "<a style='color:#069;text-decoration:underline;' href='https://smsgateway.example/terms'>Terms of Service</a> &middot; "
            + "<a style='color:#069;text-decoration:underline;white-space:nowrap' href='https://smsgateway.example/privacy'>Privacy Policy</a>";
        
        tos.setText(Html.fromHtml(tosHTML));
        tos.setMovementMethod(LinkMovementMethod.getInstance());
        
        tosConfirm.setText(Html.fromHtml("I accept and agree to the Terms of Service and Privacy Policy."));
        
        // Opening the picker on focus rather than on click means the dialog appears as soon as the
        // field is entered, whether by touch or by moving focus from another field.
        useCaseField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                {
                    useCaseClicked(v);
                }
            }
            
        });
        
        AccountManager manager = app.getAccountManager();
                           
        // Only the first account of type "com.google" is used. With no such account the array is
        // empty and the email field stays blank for the user to fill in.
        Account[] accounts = manager.getAccountsByType("com.google");

        if (accounts.length > 0)
        {
            Account googleAccount = accounts[0];
            emailField.setText(googleAccount.name);
        }
    }

    @Override
    protected String getDialogMessage() {
        return getString(R.string.processing_registration);
    }

    /**
     * The one-argument overload delegates to the two-argument one, so both entry points go through
     * the same switch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        return onCreateDialog(id, null);
    }
    
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
    
        switch (id)
        {
            case USE_CASE_DIALOG:
                return createUseCaseDialog();
            default:
                return super.onCreateDialog(id, args);
        }
    }
    
    /**
     * Android's managed dialogs call onCreateDialog once per id and then reuse the instance. The
     * same ListView, and so its checked positions, therefore survives each reopening of the
     * picker.
     */
    private Dialog createUseCaseDialog()
    {
        final Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setCancelable(true);
        
        View list = getLayoutInflater().inflate(R.layout.list_dialog, null, false);
        final ListView listView = list.findViewById(android.R.id.list);
        TextView title = list.findViewById(R.id.title);
        title.setText(getString(R.string.use_case) + " ("+getString(R.string.select_all_apply)+")");
        
        final String[] options = getResources().getStringArray(R.array.use_case_options); 
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
            android.R.layout.simple_list_item_multiple_choice,
            android.R.id.text1,
            options);
        
        // The Done button is a list footer and is added before setAdapter, which older platform
        // versions require for footers.
        Button doneButton = new Button(this);
        doneButton.setText(getString(R.string.done));
        
        listView.addFooterView(doneButton);
        listView.setAdapter(adapter);
                
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
        
            @Override
            public void onDismiss(DialogInterface dlg) {
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                List<String> checkedOptions = new ArrayList<String>();
                
                // Only indices below options.length are read, so the footer's position is never
                // treated as an option. SparseBooleanArray.get returns false for positions that
                // were never checked. For example, with options A, B, Other and positions 0 and 2
                // checked, the field becomes "A, Other" and the free-text container is shown.
                for (int i = 0; i < options.length; ++i)
                {
                    if (checked.get(i))
                    {
                        checkedOptions.add(options[i]);
                    }
                }
                useCaseField.setText(TextUtils.join(", ", checkedOptions));
                // the last option stands for "other" and reveals a free-text field
                otherUseCaseContainer.setVisibility(checked.get(options.length - 1) ? View.VISIBLE : View.GONE);
            }
        });
        
        doneButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view) 
            {
                dlg.dismiss();
            }
        });
        
        dlg.setContentView(list);
        
        return dlg;
    }
    
    /**
     * Takes a View so that it can be used as a layout click handler as well as from the focus
     * listener.
     */
    public void useCaseClicked(View view)
    {
        showDialog(USE_CASE_DIALOG);
    }
    
    /**
     * Each check below shows one error and returns at the first failure, so only the earliest
     * problem is reported. The organization is never checked and may be sent empty.
     */
    public void registerClicked(View view) 
    {
        String name = nameField.getText().toString();
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        String password2 = password2Field.getText().toString();
        String organization = organizationField.getText().toString();
        String useCase = useCaseField.getText().toString();
        
        // The free text is appended before the empty check on the use case. For example, "Other"
        // plus "Surveys" becomes "Other (Surveys)". Free text is ignored while the container is
        // hidden.
        if (otherUseCaseContainer.getVisibility() == View.VISIBLE)
        {
            String otherUseCase = otherUseCaseField.getText().toString();

            if (!TextUtils.isEmpty(otherUseCase))
            {
                useCase += " ("+otherUseCase+")";
            }
        }
        
        if (TextUtils.isEmpty(name))
        {
            showError(getString(R.string.name_empty));
            nameField.requestFocus();
            return;
        }
        
        if (TextUtils.isEmpty(email))
        {
            showError(getString(R.string.email_empty));
            emailField.requestFocus();
            return;
        }
        
        if (TextUtils.isEmpty(useCase))
        {
            showError(getString(R.string.use_case_empty));
            return;
        }
        
        if (TextUtils.isEmpty(password))
        {
            showError(getString(R.string.new_password_empty));
            return;
        }
        
        if (!password.equals(password2))
        {
            showError(getString(R.string.passwords_not_same));
            return;
        }

        if (!tosConfirm.isChecked())
        {
            showError("To register an account, you must accept the Terms of Service.");
            return;
        }
        
        startTask(new RegisterTask(app, name, email, password, organization, useCase));
    }

    /**
     * Keeps only the values needed after the response arrives. The name and use case are sent but
     * not stored.
     */
    public class RegisterTask extends FormTask
    {
        private String email;
        private String password;
        private String organization;

        public RegisterTask(App app, String name, String email, String password, String organization, String useCase) 
        {
            // The country comes from getCountryCode and the time zone id comes from the device
            // default, neither of which the user enters.
            super(
                app, 
                app.getConfigureServer()+"/app/register", 
                new BasicNameValuePair("name", name),
                new BasicNameValuePair("email", email),
                new BasicNameValuePair("password", password),
                new BasicNameValuePair("organization", organization),
                new BasicNameValuePair("country", getCountryCode()),
                new BasicNameValuePair("timezone_id", TimeZone.getDefault().getID()),
                new BasicNameValuePair("use_case", useCase),
                new BasicNameValuePair("setup", "1")
            );
            this.email = email;
            this.password = password;                    
            this.organization = organization;
        }

        @Override
        protected void handleJsonResponse(JSONObject json) throws Exception
        {
            // The session id from the response is combined with the entered email and password to
            // build the logged-in Account, which then becomes the current account.
            String sessionId = JsonUtils.optString(json, "session_id");

            Account account = app.loginComplete(email, password, sessionId);

            app.setCurrentAccount(account);

            Intent nextActivity = new Intent(app, SetupOptions.class);

            // The organization becomes the suggested name for a new project. The projects array is
            // passed as a JSON string only when present; its absence makes SetupOptions ask for a
            // secret code instead of offering a project list.
            nextActivity.putExtra(SetupOptions.PARAM_PROJECT_NAME, organization);

            JSONArray projectsJson = json.optJSONArray("projects");

            if (projectsJson != null)
            {
                nextActivity.putExtra(SetupOptions.PARAM_PROJECTS_JSON, projectsJson.toString());
            }
            startActivity(nextActivity);
        }

    }

    /**
     * Returns the SIM country ISO code as the telephony service reports it; the value is not
     * checked here before being sent.
     */
    private String getCountryCode()
    {
        TelephonyManager tm = (TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimCountryIso();
    }
    
}
