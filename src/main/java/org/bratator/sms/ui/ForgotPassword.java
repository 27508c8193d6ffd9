/*
 * Form that asks the configured server to start a password reset for an email address. The email
 * can be filled in from an intent extra. Submitting runs a FormTask, and a "message" value in the
 * JSON response is shown as a success note.
 */
package org.bratator.sms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nortator.sms.R;

import org.apache.http.message.BasicNameValuePair;
import org.bratator.sms.App;
import org.bratator.sms.JsonUtils;
import org.json.JSONObject;

public class ForgotPassword extends FormActivity
{        
    /**
     * Used both as the intent extra name for prefilling and as the request parameter name sent to
     * the server.
     */
    public static final String PARAM_EMAIL = "email";
    
    private EditText emailField;
    private TextView goodMessage;
    
    /**
     * Posts the email to the server's forgot_password path, and on success shows the response's
     * "message" text in the success view.
     */
    public class ForgotPasswordTask extends FormTask
    {        
        public ForgotPasswordTask(App app, String email)
        {            
            super(app, app.getConfigureServer() + "/app/forgot_password",
                new BasicNameValuePair(PARAM_EMAIL, email)
            );
        }
        
        @Override
        protected void handleJsonResponse(JSONObject response) throws Exception 
        {
            String message = JsonUtils.optString(response, "message");
            
            // When the response has no message, the success view is left as it was.
            if (message != null)
            {
                goodMessage.setVisibility(View.VISIBLE);
                goodMessage.setText(message);
            }
        }        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {    
        super.onCreate(savedInstanceState);        
       
        setTitle(getString(R.string.forgot_password_title));
        
        setContentView(R.layout.forgot_password);
   
        emailField = findViewById(R.id.email);

        goodMessage = findViewById(R.id.good_message);
        
        Intent intent = getIntent();
        
        String email = intent.getStringExtra(ForgotPassword.PARAM_EMAIL);

        if (email != null)
        {
            emailField.setText(email);
        }
    }      
    
    public void submitClicked(View view)
    {
        // Unlike forgotPasswordClicked, this sends the field's text without checking for an empty
        // value and without hiding an earlier success note.
        startTask(new ForgotPasswordTask(app, emailField.getText().toString()));
    }
    
    @Override
    protected String getDialogMessage()
    {
        return getString(R.string.processing);
    }
    
    public void forgotPasswordClicked(View view)
    {
        String email = emailField.getText().toString();
        
        if (TextUtils.isEmpty(email))
        {
            showError(getString(R.string.email_empty));            
            emailField.requestFocus();
            return;
        }        

        // A success note from an earlier request is hidden before the new request starts.
        goodMessage.setVisibility(View.GONE);
        
        startTask(new ForgotPasswordTask(app, email));
    }    
}
