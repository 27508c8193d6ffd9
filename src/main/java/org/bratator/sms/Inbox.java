/*
 * Holds incoming items in arrival order and forwards them to the server one at a time.
 * maybeDequeueItem starts the first item that is not waiting for a retry. The forwarding task
 * reports back through itemForwarded or itemFailed, which clear forwardingItem and start the next
 * item. Items are saved to the database when added and deleted when removed.
 */
package org.bratator.sms;

import java.util.ArrayList;
import java.util.List;

/**
 * Items waiting to be forwarded to the server, forwarded one at a time in order. A failed item
 * waits for its retry, and is dropped when it has none left.
 */
public class Inbox
{
    private App app;

    private final List<IncomingItem> items = new ArrayList<IncomingItem>();
    /**
     * The item being forwarded, or null; it is package-visible so IncomingItem can show its
     * status.
     */
    IncomingItem forwardingItem;

    public Inbox(App app)
    {
        this.app = app;
    }

    public synchronized void addItem(IncomingItem item)
    {
        items.add(item);
        // Restored items already carry their row id, so they are not saved twice.
        if (item.allowPersist() && !item.isPersisted())
        {
            app.getDatabaseHelper().insertItem(item);
        }
        app.log("Queued " + item.getDescription(), 0);

        maybeDequeueItem();
    }

    public void enqueueItem(IncomingItem item)
    {
        addItem(item);
    }

    public synchronized void maybeDequeueItem()
    {
        if (forwardingItem != null || app.isInboxPaused())
        {
            return;
        }

        // Iterates over a copy because expired items are removed during the loop.
        for (IncomingItem item : new ArrayList<IncomingItem>(items))
        {
            if (item.isExpired())
            {
                removeItem(item);
            }
            else if (item.nextRetryTime == 0 || item.canRetryNow())
            {
                forwardingItem = item;
                item.forwardToServer();
                return;
            }
        }
    }

    public synchronized void itemForwarded(IncomingItem item)
    {
        forwardFinished(item);
        removeItem(item);
        app.log("Forwarded " + item.getDescription(), 0);
        maybeDequeueItem();
    }

    public synchronized void itemFailed(IncomingItem item)
    {
        forwardFinished(item);
        // The contains check skips items that were removed while forwarding, such as by deleteAll.
        if (items.contains(item) && !item.scheduleRetry())
        {
            app.log("Gave up forwarding " + item.getDescription());
            removeItem(item);
        }
        maybeDequeueItem();
    }

    private void forwardFinished(IncomingItem item)
    {
        // Only the current item clears the slot, so a late report for an older item cannot release
        // a newer one.
        if (item == forwardingItem)
        {
            forwardingItem = null;
        }
    }

    private void removeItem(IncomingItem item)
    {
        items.remove(item);
        app.getDatabaseHelper().deleteItem(item);
    }

    public synchronized List<IncomingItem> getItems()
    {
        return new ArrayList<IncomingItem>(items);
    }

    public synchronized void retryAll()
    {
        for (IncomingItem item : items)
        {
            item.nextRetryTime = 0;
        }
        maybeDequeueItem();
    }

    public synchronized void deleteAll()
    {
        for (IncomingItem item : new ArrayList<IncomingItem>(items))
        {
            removeItem(item);
        }
        forwardingItem = null;
        app.log("Deleted all items waiting to be forwarded", 0);
    }
}
