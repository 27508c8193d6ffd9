package org.bratator.sms.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nortator.sms.R;

import java.util.List;

import org.bratator.sms.task.RefreshTask;

/**
 * The app's log, newest lines last; older lines stay hidden until asked for.
 */
public class LogView extends BaseActivity
{
    private static final int SHOWN_LINES = 50;

    private boolean showOlder = false;

    private ScrollView scrollView;
    private TextView logText;
    private View olderButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.log_view);
        setTitle(getString(R.string.status_log));

        scrollView = findViewById(R.id.log_scroll);
        logText = findViewById(R.id.log);
        olderButton = findViewById(R.id.older_logs);
        olderButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showOlder = true;
                updateLog();
            }
        });
    }

    @Override
    public BaseBehavior initBaseBehavior()
    {
        return new BaseBehavior(app, this, getDelegate())
        {
            @Override
            public void onLogMessage(String message, int level)
            {
                super.onLogMessage(message, level);
                updateLog();
            }
        };
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        updateLog();
    }

    private void updateLog()
    {
        List<String> lines = app.getLogLines();
        int first = showOlder ? 0 : Math.max(0, lines.size() - SHOWN_LINES);

        olderButton.setVisibility(first > 0 ? View.VISIBLE : View.GONE);
        logText.setText(TextUtils.join("\n", lines.subList(first, lines.size())));

        scrollView.post(new Runnable()
        {
            public void run()
            {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.log_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.refresh)
        {
            // the outcome of asking the server shows up in the log
            new RefreshTask(app).execute();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
