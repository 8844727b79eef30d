/*
 * Runs the real MQTT connections for bound MqttAndroidClients, one Paho MqttAsyncClient per
 * handle, and reports back by building Intents and calling the handle's IMqttServiceCallback
 * directly. A client first calls getClient to get a handle and register its callback, then
 * connect, which also installs an Events listener; publish, subscribe and the other operations
 * take that handle and a token. Each Paho action ends in a Result, which sends the action's Intent
 * with OK or ERROR and the token. Arrived messages are written to the message store first, sent
 * with their store id, and kept until acknowledgeMessageArrival or a clean-session connect removes
 * them; each connectComplete sends the stored ones again.
 */
package renranex.cloud.kit.mqtt.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Hosts the broker connections of the MqttAndroidClients bound to it: one Paho MqttAsyncClient per
 * client handle. Every result and event goes back to the handle's IMqttServiceCallback as an
 * Intent with a Status: OK or ERROR for an operation, NO_RESULT for an event.
 */
public class MqttService extends Service {
    private static final String TAG = "MqttService";

    /**
     * Serves both as the Intent's action and as the extra that names the real action, such as
     * publish or messageArrived.
     */
    static final String CALLBACK_ACTION = "MqttService.callbackAction";
    static final String CALLBACK_STATUS = "MqttService.callbackStatus";
    static final String CALLBACK_TOKEN = "MqttService.activityToken";
    static final String CALLBACK_EXCEPTION = "MqttService.exception";
    static final String CALLBACK_MESSAGE_ID = "MqttService.messageId";
    static final String CALLBACK_TOPIC = "MqttService.destinationName";
    static final String CALLBACK_PAYLOAD = "MqttService.payload";
    static final String CALLBACK_QOS = "MqttService.qos";
    static final String CALLBACK_RETAINED = "MqttService.retained";
    static final String CALLBACK_RECONNECT = "MqttService.reconnect";
    static final String CALLBACK_SERVER_URI = "MqttService.serverURI";
    static final String CALLBACK_TRACE_SEVERITY = "MqttService.traceSeverity";
    static final String CALLBACK_TRACE_TAG = "MqttService.traceTag";
    static final String CALLBACK_TRACE_MESSAGE = "MqttService.traceMessage";

    /**
     * Values of CALLBACK_ACTION: the first five name operation results, the others name events.
     */
    static final String CONNECT_ACTION = "connect";
    static final String DISCONNECT_ACTION = "disconnect";
    static final String PUBLISH_ACTION = "publish";
    static final String SUBSCRIBE_ACTION = "subscribe";
    static final String UNSUBSCRIBE_ACTION = "unsubscribe";
    static final String MESSAGE_ARRIVED_ACTION = "messageArrived";
    static final String CONNECTION_LOST_ACTION = "connectionLost";
    static final String CONNECT_EXTENDED_ACTION = "connectExtended";
    static final String TRACE_ACTION = "trace";

    static final String TRACE_DEBUG = "debug";
    static final String TRACE_ERROR = "error";

    /**
     * Keyed by handle, which is the server URI and the client id joined by a colon.
     */
    private final Map<String, MqttAsyncClient> clients = new ConcurrentHashMap<>();
    /**
     * One callback per handle; the latest getClient for a handle replaces the earlier one.
     */
    private final Map<String, IMqttServiceCallback> callbacks = new ConcurrentHashMap<>();
    /**
     * Made in onCreate and closed in onDestroy.
     */
    MessageStore messageStore;

    @Override
    public void onCreate() {
        super.onCreate();
        messageStore = new DatabaseMessageStore(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder for every bind, each handing out this same service object, which the client
        // reaches by a cast.
        return new MqttServiceBinder(this);
    }

    @Override
    public void onDestroy() {
        // Connected clients get a forced disconnect that waits at most 100 ms before close; an
        // MqttException from either ends the cleanup of that client only.
        for (MqttAsyncClient client : clients.values()) {
            try {
                if (client.isConnected()) {
                    // A timeout of 0 would wait for good: Paho does not end this wait by itself.
                    client.disconnectForcibly(0, 100);
                }
                client.close();
            } catch (MqttException e) {
                // the connection is gone with the service either way
            }
        }
        clients.clear();
        callbacks.clear();
        messageStore.close();
        super.onDestroy();
    }

    /**
     * Returns the handle of the connection to serverURI as clientId, made on first use; the
     * callback gets all that handle's results and events from now on.
     */
    public String getClient(String serverURI, String clientId, IMqttServiceCallback callback)
            throws MqttException {
        String handle = serverURI + ":" + clientId;
        if (!clients.containsKey(handle)) {
            // MemoryPersistence keeps Paho's in-flight state in memory only; arrived messages are
            // kept in messageStore instead.
            clients.put(handle, new MqttAsyncClient(serverURI, clientId, new MemoryPersistence()));
        }
        callbacks.put(handle, callback);
        return handle;
    }

    public void connect(String handle, MqttConnectOptions options, String token) {
        MqttAsyncClient client = clients.get(handle);
        trace(handle, TRACE_DEBUG, "connect to " + client.getServerURI(), null);
        // A clean session starts with nothing from before, so messages stored for this handle by
        // an earlier session are dropped.
        if (options.isCleanSession()) {
            messageStore.clearArrivedMessages(handle);
        }
        // Set before connect so that connectComplete and the first messages of this connection are
        // not missed; every connect installs a new Events.
        client.setCallback(new Events(handle));
        try {
            client.connect(options, null, new Result(handle, CONNECT_ACTION, token));
        } catch (Exception e) {
            result(handle, CONNECT_ACTION, token, e);
        }
    }

    public boolean isConnected(String handle) {
        MqttAsyncClient client = clients.get(handle);
        return client != null && client.isConnected();
    }

    public void disconnect(String handle, String token) {
        try {
            // A handle with no client makes get return null; the NullPointerException is caught
            // and reported as an ERROR result like any other failure.
            clients.get(handle).disconnect(null, new Result(handle, DISCONNECT_ACTION, token));
        } catch (Exception e) {
            result(handle, DISCONNECT_ACTION, token, e);
        }
    }

    public void publish(String handle, String topic, byte[] payload, int qos, boolean retained,
                        String token) {
        try {
            clients.get(handle).publish(topic, payload, qos, retained, null,
                    new Result(handle, PUBLISH_ACTION, token));
        } catch (Exception e) {
            result(handle, PUBLISH_ACTION, token, e);
        }
    }

    public void subscribe(String handle, String[] topics, int[] qos, String token) {
        try {
            clients.get(handle).subscribe(topics, qos, null,
                    new Result(handle, SUBSCRIBE_ACTION, token));
        } catch (Exception e) {
            result(handle, SUBSCRIBE_ACTION, token, e);
        }
    }

    public void unsubscribe(String handle, String[] topics, String token) {
        try {
            clients.get(handle).unsubscribe(topics, null,
                    new Result(handle, UNSUBSCRIBE_ACTION, token));
        } catch (Exception e) {
            result(handle, UNSUBSCRIBE_ACTION, token, e);
        }
    }

    /**
     * The client has given the message to its MqttCallback: it leaves the store.
     */
    public void acknowledgeMessageArrival(String handle, String messageId) {
        // The id must belong to this handle, else nothing is removed.
        messageStore.discardArrived(handle, messageId);
    }

    /**
     * Hands the handle's stored messages to its client, oldest first.
     */
    private void deliverBacklog(String handle) {
        // Ordered by message id, so messages go out in arrival order, including ones already sent
        // but never acknowledged.
        Iterator<MessageStore.StoredMessage> backlog = messageStore.getAllArrivedMessages(handle);
        while (backlog.hasNext()) {
            MessageStore.StoredMessage stored = backlog.next();
            messageArrived(handle, stored.getMessageId(), stored.getTopic(), stored.getMessage());
        }
    }

    private void messageArrived(String handle, String messageId, String topic, MqttMessage message) {
        // The store id travels with the message so the client can acknowledge it.
        Intent intent = intent(MESSAGE_ARRIVED_ACTION, Status.NO_RESULT, null)
                .putExtra(CALLBACK_MESSAGE_ID, messageId)
                .putExtra(CALLBACK_TOPIC, topic)
                .putExtra(CALLBACK_PAYLOAD, message.getPayload())
                .putExtra(CALLBACK_QOS, message.getQos())
                .putExtra(CALLBACK_RETAINED, message.isRetained());
        send(handle, intent);
    }

    private void result(String handle, String action, String token, Throwable error) {
        // The error is traced first, so the client's trace handler sees it before the listener
        // does.
        if (error != null) {
            trace(handle, TRACE_ERROR, action + " failed: " + error.getMessage(), error);
        }
        // The token goes back unchanged, null included.
        send(handle, intent(action, error == null ? Status.OK : Status.ERROR, error)
                .putExtra(CALLBACK_TOKEN, token));
    }

    private void trace(String handle, String severity, String message, Throwable error) {
        send(handle, intent(TRACE_ACTION, Status.NO_RESULT, error)
                .putExtra(CALLBACK_TRACE_SEVERITY, severity)
                .putExtra(CALLBACK_TRACE_TAG, TAG)
                .putExtra(CALLBACK_TRACE_MESSAGE, message));
    }

    /**
     * error may be null; the client then reads the exception extra as null.
     */
    private static Intent intent(String action, Status status, Throwable error) {
        return new Intent(CALLBACK_ACTION)
                .putExtra(CALLBACK_ACTION, action)
                .putExtra(CALLBACK_STATUS, status)
                .putExtra(CALLBACK_EXCEPTION, error);
    }

    /**
     * A direct call in the current thread; with no callback for the handle, the Intent is dropped.
     */
    private void send(String handle, Intent intent) {
        IMqttServiceCallback callback = callbacks.get(handle);
        if (callback != null) {
            callback.onReceive(this, intent);
        }
    }

    /**
     * What onBind gives a client: the service itself, in this process.
     */
    public static class MqttServiceBinder extends Binder {
        private final MqttService service;

        MqttServiceBinder(MqttService service) {
            this.service = service;
        }

        public MqttService getService() {
            return service;
        }
    }

    /**
     * Turns the outcome of one operation into its result Intent.
     */
    private class Result implements IMqttActionListener {
        private final String handle;
        private final String action;
        /**
         * Null when the caller gave no listener; it is passed back as it is.
         */
        private final String token;

        Result(String handle, String action, String token) {
            this.handle = handle;
            this.action = action;
            this.token = token;
        }

        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            result(handle, action, token, null);
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            result(handle, action, token, exception);
        }
    }

    /**
     * The connection's events: arrived messages are stored before they are handed on.
     */
    private class Events implements MqttCallbackExtended {
        private final String handle;

        Events(String handle) {
            this.handle = handle;
        }

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            send(handle, intent(CONNECT_EXTENDED_ACTION, Status.NO_RESULT, null)
                    .putExtra(CALLBACK_RECONNECT, reconnect)
                    .putExtra(CALLBACK_SERVER_URI, serverURI));
            // The client hears of the connection before the stored backlog arrives.
            deliverBacklog(handle);
        }

        @Override
        public void connectionLost(Throwable cause) {
            trace(handle, TRACE_DEBUG, "connection lost", null);
            // cause goes as the Intent's exception extra, which MqttAndroidClient hands to
            // connectionLost.
            send(handle, intent(CONNECTION_LOST_ACTION, Status.NO_RESULT, cause));
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            // Stored before it is handed on, so a message the client never acknowledges survives
            // until the next connectComplete or a clean-session connect.
            String messageId = messageStore.storeArrived(handle, topic, message);
            MqttService.this.messageArrived(handle, messageId, topic, message);
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }
}
