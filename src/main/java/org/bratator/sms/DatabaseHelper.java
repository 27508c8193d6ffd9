/*
 * Persists queued items in one SQLite table so they survive a restart; each row holds the item's
 * type id, creation time and its own values as JSON text. The queues save an item when it is added
 * and delete it when it is done, with the row id kept on the item. restorePendingItems rebuilds
 * items from the rows after a restart and hands each back to the right queue.
 */
package org.bratator.sms;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the queued items in one table, so that they survive a restart.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
    private App app;

    public DatabaseHelper(App app)
    {
        super(app, "queue.db", null, 1);
        this.app = app;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE items (id INTEGER PRIMARY KEY AUTOINCREMENT, type_id TEXT NOT NULL, "
                + "time_created INTEGER NOT NULL, data TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Upgrading drops the table, so items queued under the old schema are lost rather than
        // migrated.
        db.execSQL("DROP TABLE IF EXISTS items");
        onCreate(db);
    }

    public void insertItem(QueuedItem item)
    {
        try
        {
            ContentValues values = new ContentValues();
            values.put("type_id", item.getTypeId());
            values.put("time_created", item.getTimeCreated());
            values.put("data", item.getPersistedValues().toString());
            // The row id returned by insert is kept on the item, so deleteItem and
            // restorePendingItems can match the item to its row.
            item.setPersistedId(getWritableDatabase().insert("items", null, values));
        }
        catch (JSONException ex)
        {
            // If the item's values can't be turned into JSON, nothing is written and the item
            // stays queued in memory only.
            app.logError("Error saving " + item.getDescription(), ex);
        }
    }

    public void deleteItem(QueuedItem item)
    {
        // Items that were never saved have no row to delete; after the delete the item's id goes
        // back to 0.
        if (item.isPersisted())
        {
            getWritableDatabase().delete("items", "id = ?", new String[] { "" + item.getPersistedId() });
            item.setPersistedId(0);
        }
    }

    /**
     * Queues again the saved items that are not queued already.
     */
    public void restorePendingItems()
    {
        // Ids of items still in memory, so rows already restored by an earlier call are not queued
        // a second time.
        Set<Long> queuedIds = new HashSet<Long>();
        for (QueuedItem item : app.inbox.getItems())
        {
            queuedIds.add(item.getPersistedId());
        }
        for (QueuedItem item : app.outbox.getItems())
        {
            queuedIds.add(item.getPersistedId());
        }

        int numRestored = 0;
        Cursor cursor = getReadableDatabase().query("items",
                new String[] { "id", "type_id", "time_created", "data" }, null, null, null, null, "id");
        try
        {
            while (cursor.moveToNext())
            {
                long id = cursor.getLong(0);
                if (queuedIds.contains(id))
                {
                    continue;
                }

                QueuedItem item = QueuedItem.newFromTypeId(app, cursor.getString(1));
                try
                {
                    if (item == null)
                    {
                        // An unknown type id is handled like unreadable data: it is logged and the
                        // row is deleted instead of failing again on every restore.
                        throw new JSONException("Unknown type " + cursor.getString(1));
                    }
                    item.reload(new JSONObject(cursor.getString(3)));
                }
                catch (JSONException ex)
                {
                    app.logError("Error restoring queued item", ex);
                    getWritableDatabase().delete("items", "id = ?", new String[] { "" + id });
                    continue;
                }

                // The row's id and creation time are put back on the item before it is queued, so
                // the queue sees it with its existing row and its age comes from the row.
                item.setPersistedId(id);
                item.setTimeCreated(cursor.getLong(2));

                // Outgoing messages go to the outbox to be sent; every other type is an incoming
                // item for the inbox.
                if (item instanceof OutgoingMessage)
                {
                    app.outbox.sendMessage((OutgoingMessage) item);
                }
                else
                {
                    app.inbox.addItem((IncomingItem) item);
                }
                numRestored++;
            }
        }
        finally
        {
            cursor.close();
        }

        if (numRestored > 0)
        {
            app.log("Restored " + numRestored + " queued items", 0);
        }
    }
}
