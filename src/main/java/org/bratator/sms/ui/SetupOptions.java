/*
 * Links this phone to a server project. If launched with a projects list (after registration), the
 * user either picks an existing project, whose code is used, or names a new one, and the
 * secret-code field is hidden. Without a list, the user must type a secret code. The phone number
 * is prefilled from the saved setting, or else from the SIM. LinkTask posts the choices and, on a
 * response, processes the returned events, sets the WiFi sleep policy, clears the code field, and
 * restarts into Main on a fresh task.
 */
package org.bratator.sms.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.nortator.sms.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.message.BasicNameValuePair;
import org.bratator.sms.App;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupOptions extends FormActivity {

    /**
     * Intent extra keys that Register fills in before starting this activity.
     */
    public static String PARAM_PROJECTS_JSON = "projects_json";
    public static String PARAM_PROJECT_NAME = "project_name";
    private EditText phoneNumberField;
    private EditText secretCodeField;
    private EditText projectNameField;
    private Spinner projectSpinner;
    private Spinner incomingCallSpinner;
    private Spinner emailAlertSpinner;
    private View projectNameContainer;
    /**
     * Null means no list was passed, which selects secret-code mode. When a list was passed this
     * is non-null, even if it is empty.
     */
    private List<Project> projects;

    @Override
    protected String getDialogMessage() {
        return getString(R.string.processing);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.setup));
        setContentView(R.layout.setup_options);
        ((TextView) findViewById(R.id.configure_instructions)).setText(getString(R.string.configure_instructions)
                .replace("{url}", app.getConfigureServer() + "/dashboard/projectcode"));
        ((TextView) findViewById(R.id.data_usage)).setMovementMethod(LinkMovementMethod.getInstance());

        phoneNumberField = findViewById(R.id.phone_number);
        secretCodeField = findViewById(R.id.secret_code);
        projectNameField = findViewById(R.id.projectName);
        projectSpinner = findViewById(R.id.projectSpinner);
        projectNameContainer = findViewById(R.id.projectNameContainer);
        incomingCallSpinner = findViewById(R.id.incomingCallSpinner);
        emailAlertSpinner = findViewById(R.id.emailAlertSpinner);
        View secretCodeContainer = findViewById(R.id.secretCodeContainer);
        View projectContainer = findViewById(R.id.projectContainer);

        String phoneNumber = app.getPhoneNumber();

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        // getLine1Number can throw SecurityException without the phone-state permission. In that
        // case the saved number, possibly empty, is kept. The SIM number is used only when no
        // number is saved.
        try {
            String simPhoneNumber = tm.getLine1Number();

            if (TextUtils.isEmpty(phoneNumber)) {
                phoneNumber = simPhoneNumber;
            }
        } catch (SecurityException e) {
            app.logError("App does not have permission to access phone state", e);
        }

        phoneNumberField.setText(phoneNumber);
        // Position 1 means call notifications are on, with a default of true. linkPhoneClicked
        // saves the setting with the same mapping.
        incomingCallSpinner.setSelection(app.tryGetBooleanSetting("call_notifications", true) ? 1 : 0);

        String projectsJson = getIntent().getStringExtra(PARAM_PROJECTS_JSON);
        if (projectsJson != null) {
            projects = new ArrayList<Project>();
            try {
                JSONArray projectArray = new JSONArray(projectsJson);
                int numProjects = projectArray.length();

                for (int i = 0; i < numProjects; i++) {
                    JSONObject projectJson = projectArray.getJSONObject(i);
                    // getString throws when name or code is missing. The catch stops parsing but
                    // keeps the projects added so far; for example, if the third entry lacks a
                    // code, two projects remain.
                    projects.add(new Project(projectJson.getString("name"), projectJson.getString("code")));
                }
            } catch (JSONException e) {
                showError("Error retrieving list of projects from server: " + e.getMessage());
            }

            int numProjects = projects.size();
            // The picker is hidden for zero or one project. linkPhoneClicked then uses position 0,
            // which with no project means a new one, so its name field is shown.
            if (numProjects <= 1) {
                // no need to pick a project
                projectContainer.setVisibility(View.GONE);
                projectNameContainer.setVisibility(numProjects == 0 ? View.VISIBLE : View.GONE);
            } else {
                // The options are the project names followed by a trailing "new project" entry at
                // index numProjects. For example, three projects give four options, and choosing
                // index 3 reveals the name field.
                String[] options = new String[numProjects + 1];
                for (int i = 0; i < numProjects; i++) {
                    options[i] = projects.get(i).name;
                }
                options[numProjects] = getString(R.string.new_project);

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                        android.R.layout.simple_spinner_item, options);

                projectSpinner.setAdapter(adapter);
                projectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
                        projectNameContainer.setVisibility(
                                pos < numProjects ? View.GONE : View.VISIBLE);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                projectNameContainer.setVisibility(View.GONE);
            }
            // Whenever a project list is passed, a project's code comes from the list, so the
            // manual code field is never needed.
            secretCodeContainer.setVisibility(View.GONE);
        } else {
            projectContainer.setVisibility(View.GONE);
            projectNameContainer.setVisibility(View.GONE);
        }
    }

    public void linkPhoneClicked(View view) {
        String phoneNumber = phoneNumberField.getText().toString();
        String secretCode = null;
        String projectName = null;

        // Numbers shorter than six characters are rejected. A valid number is saved before the
        // project checks run, so it persists even if a later check fails.
        if (phoneNumber.length() < 6) {
            showError(getString(R.string.invalid_phone_number));
            phoneNumberField.requestFocus();
            return;
        }

        app.saveStringSetting("phone_number", phoneNumber);

        if (projects != null) {
            int numProjects = projects.size();

            // The spinner is read only when it was shown, that is, with more than one project.
            // Otherwise position 0 is used: with one project it selects that project's code, and
            // with none 0 >= 0 leads to the new-project name path.
            int projectPos = numProjects > 1 ? projectSpinner.getSelectedItemPosition() : 0;

            if (projectPos >= numProjects) {
                projectName = projectNameField.getText().toString();
                if (TextUtils.isEmpty(projectName)) {
                    showError(getString(R.string.project_name_empty));
                    projectNameField.requestFocus();
                    return;
                }
            } else {
                secretCode = projects.get(projectPos).code;
            }
        } else {
            // A manually typed code must be at least 20 characters long.
            secretCode = secretCodeField.getText().toString();
            if (secretCode.length() < 20) {
                showError(getString(R.string.invalid_secret_code));
                secretCodeField.requestFocus();
                return;
            }
        }

        app.saveBooleanSetting("call_notifications", incomingCallSpinner.getSelectedItemPosition() == 1);

        // Here position 0 means enabled, the opposite of the incoming-call spinner's mapping.
        boolean isEmailAlertsEnabled = (emailAlertSpinner.getSelectedItemPosition() == 0);

        startTask(new LinkTask(app, phoneNumber, secretCode, projectName, isEmailAlertsEnabled));
    }

    class Project {

        public String name;
        public String code;

        public Project(String name, String code) {
            this.name = name;
            this.code = code;
        }
    }

    public class LinkTask extends FormTask {

        /**
         * Exactly one of secretCode and projectName is non-null, depending on which path
         * linkPhoneClicked took.
         */
        public LinkTask(App app, String phoneNumber, String secretCode, String projectName, boolean isEmailAlertsEnabled) {
            super(
                    app,
                    app.getConfigureServer() + "/app/link",
                    new BasicNameValuePair("timezone_id", TimeZone.getDefault().getID()),
                    new BasicNameValuePair("phone_number", phoneNumber),
                    new BasicNameValuePair("secret_code", secretCode),
                    new BasicNameValuePair("project_name", projectName),
                    new BasicNameValuePair("email_alerts", isEmailAlertsEnabled ? "1" : "0"));
        }

        @Override
        protected void handleJsonResponse(JSONObject json) throws Exception {
            app.getJsonUtils().processEventsWithAck(json);

            // keep WiFi on while the screen is off
            Settings.System.putInt(app.getContentResolver(),
                    Settings.Global.WIFI_SLEEP_POLICY,
                    Settings.System.WIFI_SLEEP_POLICY_NEVER);

            // post queues the clearing on the view's UI thread, so the field is changed on that
            // thread whichever thread handleJsonResponse runs on.
            secretCodeField.post(new Runnable() {
                @Override
                public void run() {
                    secretCodeField.setText("");
                }
            });

            Intent nextActivity = new Intent(app, Main.class);
            // NEW_TASK with CLEAR_TASK drops the registration and setup screens from the back
            // stack, so Back from Main cannot return to them.
            nextActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            nextActivity.putExtra("configured", true);
            startActivity(nextActivity);
            finish();
        }
    }
}
