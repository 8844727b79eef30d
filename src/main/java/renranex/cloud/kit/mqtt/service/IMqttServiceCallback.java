/*
 * Lets an implementer handle a Context and Intent passed to onReceive.
 */
package renranex.cloud.kit.mqtt.service;

import android.content.Context;
import android.content.Intent;

public interface IMqttServiceCallback {
    void onReceive(Context context, Intent intent);
}
