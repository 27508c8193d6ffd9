/*
 * Base for screens that send one form request and show its progress and errors. startTask saves
 * the task, shows a cancelable progress dialog and runs it. When the task finishes, FormTask calls
 * onTaskComplete, which clears the task and hides the dialog. Cancelling the dialog cancels the
 * running task. Errors from the task are sent to showError, which adds an error view to the top of
 * the screen's scroll view.
 */
package org.bratator.sms.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nortator.sms.R;

import org.apache.http.message.BasicNameValuePair;
import org.bratator.sms.App;
import org.bratator.sms.task.AuthTask;

public abstract class FormActivity extends BaseActivity
{    
    public static final int PROGRESS_DIALOG = 99;
    
    /**
     * Holds the task that is running so the cancel listener can stop it; it is null when no task
     * is running.
     */
    protected AuthTask formTask;
    protected ProgressDialog progressDialog;
    private TextView errorMessage;
    
    public class FormTask extends AuthTask
    {        
        public FormTask(App app, String url, BasicNameValuePair... params)
        {
            super(app, url, params);
        }        
        
        @Override
        protected void onPostExecute(Boolean result)
        {
            // The task is cleared and the progress dialog hidden before the parent class handles
            // the result.
            FormActivity.this.onTaskComplete();
            super.onPostExecute(result);
        }
        
        @Override
        protected void showError(String message)
        {
            FormActivity.this.showError(message);
        }
    }
    
    protected void startTask(FormTask task)
    {
        // The task is stored before the dialog is shown and before execute runs, so a cancel at
        // any point after this can reach it.
        this.formTask = task;
        showProgress();
        task.execute();
    }
    
    abstract protected String getDialogMessage();
    
    protected void onTaskComplete()
    {
        formTask = null;
        hideProgress();        
    }
    
    protected void showProgress()
    {
        // showDialog uses the activity's managed dialogs, so onCreateDialog builds the progress
        // dialog only the first time and later calls show the same instance.
        showDialog(PROGRESS_DIALOG);
    }
    
    protected void hideProgress()
    {
        // The dialog is null if progress was never shown.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        return onCreateDialog(id, null);
    }    
    
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) 
    {
        switch (id)
        {            
            case PROGRESS_DIALOG:

                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getDialogMessage());
                progressDialog.setCanceledOnTouchOutside(true);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);

                // Cancelling by back or by a touch outside stops the running task and clears it,
                // so onTaskComplete will not find it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (formTask != null)
                        {
                            formTask.cancel(true);
                            
                            formTask = null;
                        }
                    }
                });
                
                return progressDialog;            
                
            default:
                return super.onCreateDialog(id, args);
        }
    }      
    
    /**
     * Needs a view with id scroll_view whose first child is a ViewGroup. Without the scroll view
     * the error is only logged. The error view is created once and inserted at the top with a 10dp
     * bottom margin, for example densityDpi 320 gives 320/160 × 10 = 20 px. Later calls only
     * update its text.
     */
    protected void showError(CharSequence message)
    {
        ScrollView sv = findViewById(R.id.scroll_view);
        
        if (sv == null)
        {           
            app.log("Form activity missing scroll view");
            return;
        }
        
        if (errorMessage == null)
        {
            LayoutInflater inflater = getLayoutInflater();
            errorMessage = (TextView) inflater.inflate(R.layout.error_message, null);
            
            ViewGroup layout = (ViewGroup) sv.getChildAt(0);
            
            float marginPixels = getResources().getDisplayMetrics().densityDpi/160.0f * 10.0f; // 10dp in pixels
            
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT    
            );
            lp.setMargins(0, 0, 0, (int)marginPixels);
            
            layout.addView(errorMessage, 0, lp);
        }
        
        errorMessage.setVisibility(View.VISIBLE);
        errorMessage.setText(message);
        
        // Scrolling to the top makes the newly shown error visible.
        sv.smoothScrollTo(0, 0);
    }
    
    protected void hideError()
    {
        if (errorMessage != null)
        {
            errorMessage.setVisibility(View.GONE);
        }
    }
}
