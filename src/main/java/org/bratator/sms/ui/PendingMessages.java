package org.bratator.sms.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nortator.sms.R;

import org.bratator.sms.QueuedItem;

/**
 * The queued outgoing messages and the items waiting to be forwarded, with their status.
 */
public class PendingMessages extends BaseActivity
{
    private ArrayAdapter<QueuedItem> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pending_messages);
        setTitle(getString(R.string.pending_messages_title));

        adapter = new ArrayAdapter<QueuedItem>(this, R.layout.pending_message)
        {
            @Override
            public View getView(int position, View view, ViewGroup parent)
            {
                if (view == null)
                {
                    view = getLayoutInflater().inflate(R.layout.pending_message, parent, false);
                }
                QueuedItem item = getItem(position);
                ((TextView) view.findViewById(R.id.pending_address)).setText(item.getDescription());
                ((TextView) view.findViewById(R.id.pending_content)).setText(item.getContent());
                ((TextView) view.findViewById(R.id.pending_status)).setText(item.getStatusText());
                return view;
            }
        };

        ListView list = findViewById(android.R.id.list);
        list.setEmptyView(findViewById(android.R.id.empty));
        list.setAdapter(adapter);
    }

    @Override
    public BaseBehavior initBaseBehavior()
    {
        // Every change of the queues is logged, so each log line re-reads them.
        return new BaseBehavior(app, this, getDelegate())
        {
            @Override
            public void onLogMessage(String message, int level)
            {
                super.onLogMessage(message, level);
                updateItems();
            }
        };
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        updateItems();
    }

    private void updateItems()
    {
        adapter.clear();
        adapter.addAll(app.outbox.getItems());
        adapter.addAll(app.inbox.getItems());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.pending_messages, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == R.id.retry_all)
        {
            app.outbox.retryAll();
            app.inbox.retryAll();
            updateItems();
            return true;
        }
        else if (itemId == R.id.delete_all)
        {
            new AlertDialog.Builder(this)
                .setMessage(getString(R.string.areyousure))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        app.outbox.deleteAll();
                        app.inbox.deleteAll();
                        updateItems();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
