/*
 * Returns one 16-character id for this app, made at random on the first call and read back from
 * private preferences on every later call.
 */
package renranex.cloud.kit.mqtt.connect;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * This install's id, the part of the MQTT client id after its type prefix. It is made once at
 * random and kept in the app's preferences, so it stays the same for one app and differs between
 * apps.
 */
public class ClientID {
    private static final String PREFS = "renranex_cloud_kit";
    private static final String KEY_ID = "client_id";

    public static synchronized String get(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            // A UUID without its dashes is 32 hex digits; only the first 16 are kept.
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            prefs.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }
}
