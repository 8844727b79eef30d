/*
 * Lets app code run MQTT operations through the bound MqttService instead of holding a connection
 * itself. connect binds the service on first use and parks the options until onServiceConnected
 * runs them; the first connect also fetches a client handle that every later call passes to the
 * service. Each listener is stored under a new numeric token that travels with the request, and
 * onReceive, which the service calls for every result and event, looks the token up to call that
 * listener once. Arrived messages go to the MqttCallback and are then acknowledged so the service
 * drops them from its store.
 */
package renranex.cloud.kit.mqtt.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * The app's side of one broker connection. It binds the MqttService that the app's manifest
 * declares (renranex.cloud.kit.msg.MessagerService), which does the MQTT work, and turns the
 * service's Intents back into listener results, MqttCallback events and trace lines.
 */
public class MqttAndroidClient implements IMqttServiceCallback {
    /**
     * Bound by class name within this app's own package, since setClassName is given the context.
     */
    private static final String SERVICE_CLASS = "renranex.cloud.kit.msg.MessagerService";
    private static final String TAG = "MqttAndroidClient";

    private final Context context;
    private final String serverURI;
    private final String clientId;
    /**
     * Listeners waiting for a result, by token; an entry is removed when its result comes or when
     * the call fails early.
     */
    private final Map<String, IMqttActionListener> listeners = new ConcurrentHashMap<>();
    private final AtomicInteger tokenNumber = new AtomicInteger();
    private volatile MqttService service;
    /**
     * Set by the first doConnect and reused for every later connect and operation.
     */
    private volatile String clientHandle;
    private volatile MqttCallback callback;
    private volatile MqttTraceHandler traceHandler;
    /**
     * Stops a second bindService while one bind is outstanding; unregisterResources clears it.
     */
    private boolean bindRequested;
    /**
     * A connect waiting for the bind; a later connect before the bind replaces it, so only the
     * last one runs.
     */
    private MqttConnectOptions pendingOptions;
    private String pendingToken;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            synchronized (MqttAndroidClient.this) {
                service = ((MqttService.MqttServiceBinder) binder).getService();
                if (pendingOptions != null) {
                    doConnect();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public MqttAndroidClient(Context context, String serverURI, String clientId) {
        this.context = context;
        this.serverURI = serverURI;
        this.clientId = clientId;
    }

    public void setCallback(MqttCallback callback) {
        this.callback = callback;
    }

    public void setTraceCallback(MqttTraceHandler traceHandler) {
        this.traceHandler = traceHandler;
    }

    /**
     * Binds the service first if need be; the connect then runs once it is bound.
     */
    public synchronized void connect(MqttConnectOptions options, Object userContext,
                                     IMqttActionListener listener) {
        pendingOptions = options;
        pendingToken = keep(listener);
        if (service != null) {
            doConnect();
        } else if (!bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE starts the service if it is not running; the parked connect then
            // runs from onServiceConnected.
            context.bindService(new Intent().setClassName(context, SERVICE_CLASS),
                    serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Called only with the lock held and the service set; the pending fields are cleared first so
     * the same connect never runs twice.
     */
    private void doConnect() {
        MqttConnectOptions options = pendingOptions;
        String token = pendingToken;
        pendingOptions = null;
        pendingToken = null;
        try {
            if (clientHandle == null) {
                // getClient also registers this object to receive the Intents for this handle.
                clientHandle = service.getClient(serverURI, clientId, this);
            }
            service.connect(clientHandle, options, token);
        } catch (MqttException e) {
            fail(token, e);
        }
    }

    public boolean isConnected() {
        return service != null && clientHandle != null && service.isConnected(clientHandle);
    }

    public void disconnect(Object userContext, IMqttActionListener listener) {
        String token = keep(listener);
        if (ready(token)) {
            service.disconnect(clientHandle, token);
        }
    }

    public void publish(String topic, byte[] payload, int qos, boolean retained, Object userContext,
                        IMqttActionListener listener) {
        String token = keep(listener);
        if (ready(token)) {
            service.publish(clientHandle, topic, payload, qos, retained, token);
        }
    }

    public void subscribe(String[] topics, int[] qos, Object userContext,
                          IMqttActionListener listener) {
        String token = keep(listener);
        if (ready(token)) {
            service.subscribe(clientHandle, topics, qos, token);
        }
    }

    /**
     * No listener and so a null token: a failure here or in the service reaches no one.
     */
    public void unsubscribe(String[] topics) {
        if (ready(null)) {
            service.unsubscribe(clientHandle, topics, null);
        }
    }

    /**
     * Unbinds the service once this client is no longer used.
     */
    public synchronized void unregisterResources() {
        if (bindRequested) {
            bindRequested = false;
            context.unbindService(serviceConnection);
        }
    }

    /**
     * Runs in whatever thread the service calls from, often a Paho thread, so listener and
     * callback code must not assume the main thread.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra(MqttService.CALLBACK_ACTION);
        Throwable error = (Throwable) intent.getSerializableExtra(MqttService.CALLBACK_EXCEPTION);
        MqttCallback callback = this.callback;
        switch (action) {
            case MqttService.MESSAGE_ARRIVED_ACTION:
                messageArrived(intent);
                break;
            case MqttService.CONNECTION_LOST_ACTION:
                if (callback != null) {
                    callback.connectionLost(error);
                }
                break;
            case MqttService.CONNECT_EXTENDED_ACTION:
                if (callback instanceof MqttCallbackExtended) {
                    ((MqttCallbackExtended) callback).connectComplete(
                            intent.getBooleanExtra(MqttService.CALLBACK_RECONNECT, false),
                            intent.getStringExtra(MqttService.CALLBACK_SERVER_URI));
                }
                break;
            case MqttService.TRACE_ACTION:
                trace(intent, error);
                break;
            // Everything else is an operation result: connect, disconnect, publish, subscribe or
            // unsubscribe.
            default:
                String token = intent.getStringExtra(MqttService.CALLBACK_TOKEN);
                // remove makes each listener fire at most once, and a result without a token, as
                // from unsubscribe, is ignored.
                IMqttActionListener listener = token == null ? null : listeners.remove(token);
                if (listener == null) {
                    break;
                }
                // Any status other than OK, a missing one included, counts as a failure.
                if (intent.getSerializableExtra(MqttService.CALLBACK_STATUS) == Status.OK) {
                    listener.onSuccess(null);
                } else {
                    listener.onFailure(null, error);
                }
        }
    }

    /**
     * Gives the message to the MqttCallback, then lets the service drop it from its store.
     */
    private void messageArrived(Intent intent) {
        MqttMessage message = new MqttMessage(intent.getByteArrayExtra(MqttService.CALLBACK_PAYLOAD));
        message.setQos(intent.getIntExtra(MqttService.CALLBACK_QOS, 0));
        message.setRetained(intent.getBooleanExtra(MqttService.CALLBACK_RETAINED, false));
        MqttCallback callback = this.callback;
        // Without a callback the message is not acknowledged, so it stays in the service's store
        // and is sent again with the backlog after the next connectComplete.
        if (callback == null) {
            return;
        }
        try {
            callback.messageArrived(intent.getStringExtra(MqttService.CALLBACK_TOPIC), message);
            // Acknowledged only after messageArrived returns normally; if it throws, the message
            // stays stored and comes again after a reconnect.
            service.acknowledgeMessageArrival(clientHandle,
                    intent.getStringExtra(MqttService.CALLBACK_MESSAGE_ID));
        } catch (Exception e) {
            MqttTraceHandler traceHandler = this.traceHandler;
            if (traceHandler != null) {
                traceHandler.traceException(TAG, "messageArrived failed", e);
            }
        }
    }

    private void trace(Intent intent, Throwable error) {
        MqttTraceHandler traceHandler = this.traceHandler;
        if (traceHandler == null) {
            return;
        }
        String tag = intent.getStringExtra(MqttService.CALLBACK_TRACE_TAG);
        String message = intent.getStringExtra(MqttService.CALLBACK_TRACE_MESSAGE);
        // Debug lines go to traceDebug; other severities go to traceException when an Exception
        // came with them, and to traceError otherwise.
        if (MqttService.TRACE_DEBUG.equals(intent.getStringExtra(MqttService.CALLBACK_TRACE_SEVERITY))) {
            traceHandler.traceDebug(tag, message);
        } else if (error instanceof Exception) {
            traceHandler.traceException(tag, message, (Exception) error);
        } else {
            traceHandler.traceError(tag, message);
        }
    }

    /**
     * Tokens are "1", "2" and so on from one counter; a null listener gets a null token and no map
     * entry.
     */
    private String keep(IMqttActionListener listener) {
        if (listener == null) {
            return null;
        }
        String token = String.valueOf(tokenNumber.incrementAndGet());
        listeners.put(token, listener);
        return token;
    }

    /**
     * False, with the listener told, while no broker connection has been set up in the service.
     */
    private boolean ready(String token) {
        if (service != null && clientHandle != null) {
            return true;
        }
        fail(token, new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED));
        return false;
    }

    private void fail(String token, Throwable error) {
        // remove ensures that a listener failed here cannot also get a later result.
        IMqttActionListener listener = token == null ? null : listeners.remove(token);
        if (listener != null) {
            listener.onFailure(null, error);
        }
    }
}
