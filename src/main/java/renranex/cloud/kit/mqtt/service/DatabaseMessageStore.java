/*
 * Stores arrived MQTT messages as rows of one SQLite table, one set per client handle.
 * storeArrived returns the row id as the message id; discardArrived removes one row by that id,
 * and clearArrivedMessages removes all rows of a handle. getAllArrivedMessages reads a handle's
 * rows oldest first into a list and returns its iterator. The database opens on first use and
 * stays open until close.
 */
package renranex.cloud.kit.mqtt.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * MessageStore kept in an SQLite database of the app, so arrived messages outlive the service
 * until their client has taken them.
 */
class DatabaseMessageStore implements MessageStore {
    private static final String TABLE = "arrived_messages";
    /**
     * Every query is scoped to one handle, so rows of different connections never mix.
     */
    private static final String WHERE_HANDLE = "client_handle=?";

    private final SQLiteOpenHelper helper;

    DatabaseMessageStore(Context context) {
        // Schema version 1: onCreate runs only when the database file does not exist yet.
        helper = new SQLiteOpenHelper(context, "mqtt_message_store.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // AUTOINCREMENT keeps ids rising and never reuses one, so ordering by message_id
                // gives arrival order and an old id cannot match a newer row.
                db.execSQL("CREATE TABLE " + TABLE + " (message_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " client_handle TEXT, topic TEXT, payload BLOB, qos INTEGER, retained INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    @Override
    public String storeArrived(String clientHandle, String topic, MqttMessage message) {
        ContentValues values = new ContentValues();
        values.put("client_handle", clientHandle);
        values.put("topic", topic);
        values.put("payload", message.getPayload());
        values.put("qos", message.getQos());
        // SQLite has no boolean column, so retained is stored as 1 or 0 and read back by comparing
        // with 1.
        values.put("retained", message.isRetained() ? 1 : 0);
        // insertOrThrow throws instead of returning -1, so any id returned names a real row.
        return String.valueOf(helper.getWritableDatabase().insertOrThrow(TABLE, null, values));
    }

    @Override
    public boolean discardArrived(String clientHandle, String id) {
        // The handle must match too, so an id given with another handle deletes nothing; the
        // result is true only when a row was removed.
        return helper.getWritableDatabase().delete(TABLE, "message_id=? AND " + WHERE_HANDLE,
                new String[]{id, clientHandle}) > 0;
    }

    @Override
    public Iterator<StoredMessage> getAllArrivedMessages(String clientHandle) {
        List<StoredMessage> messages = new ArrayList<>();
        // All rows are copied into a list and try-with-resources closes the cursor, so the
        // returned iterator holds no database resources.
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE,
                new String[]{"message_id", "topic", "payload", "qos", "retained"},
                WHERE_HANDLE, new String[]{clientHandle}, null, null, "message_id")) {
            while (cursor.moveToNext()) {
                // Column indexes follow the projection: 0 id, 1 topic, 2 payload, 3 qos, 4
                // retained.
                MqttMessage message = new MqttMessage(cursor.getBlob(2));
                message.setQos(cursor.getInt(3));
                message.setRetained(cursor.getInt(4) == 1);
                messages.add(new Stored(cursor.getString(0), clientHandle, cursor.getString(1), message));
            }
        }
        return messages.iterator();
    }

    @Override
    public void clearArrivedMessages(String clientHandle) {
        helper.getWritableDatabase().delete(TABLE, WHERE_HANDLE, new String[]{clientHandle});
    }

    @Override
    public void close() {
        helper.close();
    }

    private static class Stored implements StoredMessage {
        private final String messageId;
        private final String clientHandle;
        private final String topic;
        private final MqttMessage message;

        Stored(String messageId, String clientHandle, String topic, MqttMessage message) {
            this.messageId = messageId;
            this.clientHandle = clientHandle;
            this.topic = topic;
            this.message = message;
        }

        @Override
        public String getMessageId() {
            return messageId;
        }

        @Override
        public String getClientHandle() {
            return clientHandle;
        }

        @Override
        public String getTopic() {
            return topic;
        }

        @Override
        public MqttMessage getMessage() {
            return message;
        }
    }
}
