/*
 * Wraps one Paho MqttAndroidClient with its broker config, a connection status, the subscriptions
 * it has stored and a listener that is held only weakly. createConnection builds the broker URI
 * and a random handle, and the constructor attaches MqttCallbackHandler and TraceHandler to the
 * client. connect, disconnect, publish and subscribe each pass an MqttAction, which maps the
 * asynchronous outcome onto the matching IConnectionCallback method. The status is set here and by
 * the handlers: CONNECTING in connect, CONNECTED in connectComplete, and DISCONNECTED on a lost
 * connection or a successful disconnect. connectComplete subscribes all stored subscriptions
 * again, so calling subscribe before a connection exists only records them.
 */
package renranex.cloud.kit.mqtt.connect;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import renranex.cloud.kit.mqtt.modle.ReceivedMessage;
import renranex.cloud.kit.mqtt.modle.Subscription;
import renranex.cloud.kit.mqtt.service.MqttAndroidClient;
import renranex.cloud.kit.mqtt.service.MqttTraceHandler;
import renranex.cloud.kit.mqtt.utils.Logger;
import renranex.cloud.kit.msg.ConnConfig;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class Connection {
    private static final String TAG = "Connection";

    /**
     * NONE is the starting value; toString gives each value its own phrase.
     */
    public enum ConnectionStatus {
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED,
        ERROR,
        NONE
    }

    /**
     * Tells MqttAction which callback pair to call and how to read its extra arguments: PUBLISH
     * carries topic then message, and SUBSCRIBE carries the topic array.
     */
    public enum Action {
        CONNECT, DISCONNECT, SUBSCRIBE, PUBLISH
    }

    private ConnConfig connConfig = null;
    /**
     * Handle that is unique per instance: equals compares only this, and subscribe stamps it on
     * every stored Subscription.
     */
    private String clientHandle = null;
    private String clientId = null;
    /**
     * Kept separately from the client's own state; isConnected reads this field, while disconnect
     * and subscribe ask the client directly.
     */
    private ConnectionStatus status = ConnectionStatus.NONE;

    private MqttAndroidClient client = null;
    private Context context = null;
    private MqttCallback mqttCallback;
    private TraceHandler traceHandler;
    /**
     * Keyed by topic, so at most one Subscription is held per topic; unsubscribe empties it.
     */
    private final Map<String, Subscription> subscriptions = new HashMap<String, Subscription>();
    /**
     * Weak, so the connection does not keep the listener alive; the caller must hold its own
     * strong reference, or callbacks quietly stop arriving.
     */
    private WeakReference<IConnectionCallback> callbackRef = null;
    /**
     * Defaults for the two-argument publish: QoS 0, which is at most once delivery, and no
     * retained flag.
     */
    private static final int DEFAULT_QOS = 0;
    private static final boolean DEFAULT_RETAIN = false;
    /**
     * Thirty-six possible characters, drawn HANDLE_RANDOM_LENGTH (8) times to prefix each handle.
     */
    private static final String HANDLE_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final Random random = new Random();
    private static final int HANDLE_RANDOM_LENGTH = 8;

    /**
     * A null config falls back to ConnConfig.getDefault(). The handle is eight random characters,
     * then the host, then the client id; for host "h" and client id "c1" it looks like
     * "7QX2M0AB-h-c1". The random prefix keeps two connections to the same host and client id
     * distinct under equals.
     */
    public static Connection createConnection(Context context, ConnConfig config, String clientId) {
        if (config == null) {
            config = ConnConfig.getDefault();
        }
        String host = config.getHost();
        int port = config.getPort();
        ConnConfig.ConnTls tls = config.getConnTls();

        StringBuilder sb = new StringBuilder(HANDLE_RANDOM_LENGTH);
        for (int i = 0; i < HANDLE_RANDOM_LENGTH; i++) {
            sb.append(HANDLE_CHARS.charAt(random.nextInt(HANDLE_CHARS.length())));
        }
        String clientHandle = sb.toString() + '-' + host + '-' + clientId;
        String uri;
        if (tls != null) {
            uri = "ssl://" + host + ":" + port;
        } else {
            uri = "tcp://" + host + ":" + port;
        }
        Logger.info(TAG, "create connection ");
        Logger.info(TAG, "clientId: " + clientId);
        Logger.info(TAG, "clientHandle: " + clientHandle);
        Logger.info(TAG, "config: " + config.toString());
        // The client is only created here; nothing connects until connect() is called.
        MqttAndroidClient client = new MqttAndroidClient(context, uri, clientId);
        return new Connection(context, clientHandle, clientId, config, client);
    }

    /**
     * config must be non-null because it is read immediately. The URI is built exactly as in
     * createConnection.
     */
    public void updateConnection(ConnConfig config) {
        String uri;
        if (config.getConnTls() != null) {
            uri = "ssl://" + config.getHost() + ":" + config.getPort();
        } else {
            uri = "tcp://" + config.getHost() + ":" + config.getPort();
        }
        this.connConfig = config;
        // Replaces the client and re-registers the same handlers; the previous client is
        // disconnected and lets the service go, and status and stored subscriptions are kept.
        if (this.client.isConnected()) {
            // A null listener means the result of this disconnect reaches no IConnectionCallback
            // method.
            this.client.disconnect(this.context, null);
        }
        this.client.unregisterResources();
        // The new client starts unconnected, so connect() must be called again; once it connects,
        // connectComplete sends the stored subscriptions again.
        this.client = new MqttAndroidClient(this.context, uri, this.clientId);
        this.client.setCallback(mqttCallback);
        this.client.setTraceCallback(traceHandler);
    }

    /**
     * The two handlers are created once here and reused by updateConnection for every later
     * client.
     */
    private Connection(Context context, String clientHandle, String clientId,
                       ConnConfig config, MqttAndroidClient client) {
        this.clientHandle = clientHandle;
        this.clientId = clientId;
        this.connConfig = config;
        this.context = context;
        this.client = client;
        this.mqttCallback = new MqttCallbackHandler(this);
        this.traceHandler = new TraceHandler();
        this.client.setCallback(mqttCallback);
        this.client.setTraceCallback(traceHandler);
    }

    /**
     * Reflects the status field, not the socket, so it can differ from client.isConnected(), for
     * example right after updateConnection.
     */
    public boolean isConnected() {
        return status == ConnectionStatus.CONNECTED;
    }

    public void changeConnectionStatus(ConnectionStatus connectionStatus) {
        this.status = connectionStatus;
    }

    /**
     * On success, MqttAction reports onConnectSuccess and MqttCallbackHandler.connectComplete sets
     * CONNECTED and subscribes again. If building the options or calling connect throws, the
     * status stays CONNECTING and the listener gets onConnectFailure with code 9001.
     */
    public void connect() {
        try {
            changeConnectionStatus(ConnectionStatus.CONNECTING);
            MqttAction action = new MqttAction(this, Action.CONNECT);
            this.client.connect(getConnectionOptions(), this.context, action);
        } catch (Exception ex) {
            Logger.error(TAG, "connect err: " + ex.getMessage(), ex);
            if (getCallback() != null) {
                getCallback().onConnectFailure("connect error! code 9001");
            }

        }
    }

    /**
     * Returns without any callback when the client is not connected. Because unsubscribe empties
     * the stored map, a later connect has nothing to subscribe again.
     */
    public void disconnect() {
        try {
            if (!client.isConnected()) {
                return;
            }
            changeConnectionStatus(ConnectionStatus.DISCONNECTING);
            unsubscribe();
            // The outcome comes back as onDisconnectSuccess or onDisconnectFailure through
            // MqttAction, which also sets the status to DISCONNECTED on success.
            client.disconnect(context, new MqttAction(this, Action.DISCONNECT));
        } catch (Exception ex) {
            Logger.error(TAG, "disconnect err: " + ex.getMessage(), ex);
            if (getCallback() != null) {
                getCallback().onDisconnectFailure("disconnect error! code 9002");
            }
        }
    }

    /**
     * Delegates with QoS 0 and no retain; the four-argument form reports its own failures.
     */
    public void publish(String topic, String message) {
        try {
            publish(topic, message, DEFAULT_QOS, DEFAULT_RETAIN);
        } catch (Exception ex) {
            Logger.error(TAG, "publish err: " + ex.getMessage(), ex);
            if (getCallback() != null) {
                getCallback().onPublishFailure(topic, message, "publish error! code 9003");
            }
        }
    }

    /**
     * The payload is message.getBytes() in the platform default charset. Topic and message go into
     * MqttAction as args[0] and args[1], so onPublishSuccess and onPublishFailure receive them
     * back.
     */
    public void publish(String topic, String message, int qos, boolean retain) {
        try {
            MqttAction action = new MqttAction(this, Action.PUBLISH, topic, message);
            client.publish(topic, message.getBytes(), qos, retain, null, action);
        } catch (Exception ex) {
            Logger.error(TAG, "publish err: " + ex.getMessage(), ex);
            if (getCallback() != null) {
                getCallback().onPublishFailure(topic, message, "publish error! code 9004");
            }
        }
    }

    /**
     * A null or empty list returns with no callback. Worked example: the map holds "a" mapped to
     * S1, and the list is [S1, S2 for "a", S3 for "b"]. S1 passes, S2 is skipped, S3 is stored,
     * and the request covers ["a","b"].
     */
    public void subscribe(ArrayList<Subscription> subscriptions) {
        if ((subscriptions == null) || (subscriptions.size() <= 0)) return;
        String[] topics = null;
        try {
            ArrayList<String> topicArray = new ArrayList<>();
            ArrayList<Integer> qosArray = new ArrayList<>();
            for (Subscription subscription : subscriptions) {
                // A topic already in the map is skipped, so the first Subscription stored for a
                // topic is the one kept; that stored one itself is subscribed again (reconnect).
                if (this.subscriptions.containsKey(subscription.getTopic())
                        && this.subscriptions.get(subscription.getTopic()) != subscription) continue;
                subscription.setClientHandle(clientHandle);
                this.subscriptions.put(subscription.getTopic(), subscription);
                topicArray.add(subscription.getTopic());
                qosArray.add(subscription.getQos());
            }
            // When the client is not connected or no topic is left, the subscriptions are only
            // stored, and connectComplete sends them later.
            if (client != null && client.isConnected() && topicArray.size() > 0) {
                // topicArray and qosArray were filled in step, so index i pairs each topic with
                // its QoS.
                topics = new String[topicArray.size()];
                int[] qos = new int[topicArray.size()];
                for (int i = 0; i < topicArray.size(); ++i) {
                    topics[i] = topicArray.get(i);
                    qos[i] = qosArray.get(i);
                }
                // The topic array travels with the action so the subscribe callbacks learn which
                // topics the result covers.
                MqttAction action = new MqttAction(this, Action.SUBSCRIBE, topics);
                client.subscribe(topics, qos, null, action);
            }
        } catch (Exception ex) {
            Logger.error(TAG, "subscribe err: " + ex.getMessage(), ex);
            if (getCallback() != null) {
                // topics is still null here if the exception came before the array was built.
                getCallback().onSubscribeFailure(topics, "publish error! code 9004");
            }
        }
    }

    /**
     * The topics come from the stored map, and no listener is passed, so no callback reports the
     * outcome. The map is emptied as soon as the request is issued, without waiting for the
     * broker; if client.unsubscribe throws, the map is kept and the error is only logged.
     */
    public void unsubscribe() {
        try {
            ArrayList<Subscription> subscriptions = getSubscriptions();
            if (subscriptions != null && subscriptions.size() > 0) {
                String[] topics = new String[subscriptions.size()];
                for (int i = 0; i < subscriptions.size(); ++i) {
                    topics[i] = subscriptions.get(i).getTopic();
                }
                client.unsubscribe(topics);
                this.subscriptions.clear();
            }
        } catch (Exception ex) {
            Logger.error(TAG, "unsubscribe err: " + ex.getMessage(), ex);
        }
    }


    /**
     * Yields the client id, a newline, a phrase for the status, then the host, for example "c1\n
     * Connected to h".
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(clientId).append("\n ");
        switch (status) {
            case CONNECTED: {
                sb.append("Connected to");
            }
            break;

            case DISCONNECTED: {
                sb.append("Disconnected from");
            }
            break;

            case NONE: {
                sb.append("Unknown connection status to");
            }
            break;

            case CONNECTING: {
                sb.append("Connecting to");
            }
            break;

            case DISCONNECTING: {
                sb.append("Disconnecting from");
            }
            break;

            case ERROR: {
                sb.append("An error occurred connecting to");
            }
            break;
        }
        sb.append(" ").append(connConfig.getHost());
        return sb.toString();
    }

    /**
     * Two connections are equal exactly when their handles match, whatever their status or config.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Connection)) {
            return false;
        }
        Connection c = (Connection) o;
        return clientHandle.equals(c.clientHandle);
    }

    public String handle() {
        return clientHandle;
    }

    public String getId() {
        return clientId;
    }

    /**
     * A null argument is ignored, so passing null cannot remove the current listener; the previous
     * weak reference is cleared before it is replaced.
     */
    public void setCallback(IConnectionCallback callback) {
        if (callback == null) return;

        if (callbackRef != null) {
            callbackRef.clear();
        }
        callbackRef = new WeakReference<IConnectionCallback>(callback);
    }

    /**
     * Returns null when no listener was set or it has been collected, so every caller checks the
     * result.
     */
    public IConnectionCallback getCallback() {
        if ((callbackRef != null) && (callbackRef.get() != null)) {
            return callbackRef.get();
        }
        return null;
    }

    /**
     * Copies the map values into a new list, so changing the list leaves the stored map untouched;
     * the Subscription objects themselves are shared, and the order follows the HashMap.
     */
    public ArrayList<Subscription> getSubscriptions() {
        ArrayList<Subscription> subs = new ArrayList<>();
        subs.addAll(subscriptions.values());
        return subs;
    }

    /**
     * Every setting comes from connConfig.getConnOpt(). The user name and password are set only
     * when non-blank, so a value of "  " is skipped.
     */
    private MqttConnectOptions getConnectionOptions() {
        MqttConnectOptions connOpts = new MqttConnectOptions();
        connOpts.setCleanSession(connConfig.getConnOpt().cleansession);
        connOpts.setConnectionTimeout(connConfig.getConnOpt().timeout);
        connOpts.setKeepAliveInterval(connConfig.getConnOpt().keepalive);
        connOpts.setAutomaticReconnect(connConfig.getConnOpt().autoreconnect);
        if ((connConfig.getConnOpt().user != null)
                && (!"".equals(connConfig.getConnOpt().user.trim()))) {
            connOpts.setUserName(connConfig.getConnOpt().user);
        }
        if ((connConfig.getConnOpt().psw != null)
                && (!"".equals(connConfig.getConnOpt().psw.trim()))) {
            connOpts.setPassword(connConfig.getConnOpt().psw.toCharArray());
        }
        // The socket factory is set only for a TLS config; it is null when getSSLSocketFactory
        // failed, and it is passed on unchanged.
        if (connConfig.getConnTls() != null) {
            connOpts.setSocketFactory(getSSLSocketFactory(context));
        }
        return connOpts;
    }

    /**
     * Builds the client keystore and the CA truststore with the same type, algorithm and
     * certificate password from the TLS config. Any failure is logged and yields null instead of
     * an exception.
     */
    private SSLSocketFactory getSSLSocketFactory(Context context) {
        if ((connConfig == null) || (connConfig.getConnTls() == null)) {
            Logger.error(TAG, "getSSLSocketFactory return null");
            return null;
        }

        InputStream keyStore = null;
        InputStream trustStore = null;
        SSLSocketFactory factory = null;
        try {
            keyStore = connConfig.getConnTls().readClient(context);
            KeyStore ksKeyStore = KeyStore.getInstance(connConfig.getConnTls().getType());
            ksKeyStore.load(keyStore, connConfig.getConnTls().getCertPsw().toCharArray());
            KeyManagerFactory kmf =
                    KeyManagerFactory.getInstance(connConfig.getConnTls().getAlgorithm());
            kmf.init(ksKeyStore, connConfig.getConnTls().getCertPsw().toCharArray());

            trustStore = connConfig.getConnTls().readCa(context);
            KeyStore ksTrustStore = KeyStore.getInstance(connConfig.getConnTls().getType());
            ksTrustStore.load(trustStore, connConfig.getConnTls().getCertPsw().toCharArray());
            TrustManagerFactory tmf =
                    TrustManagerFactory.getInstance(connConfig.getConnTls().getAlgorithm());
            // The trust manager accepts server certificates that chain to the CA entries loaded
            // from readCa.
            tmf.init(ksTrustStore);

            SSLContext sslContext = SSLContext.getInstance(connConfig.getConnTls().getProtocol());
            // A null SecureRandom makes SSLContext use its default randomness source.
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            factory = sslContext.getSocketFactory();
        } catch (KeyStoreException | CertificateException | IOException
                | NoSuchAlgorithmException | KeyManagementException
                | UnrecoverableKeyException e) {
            Logger.error(TAG, e.getMessage(), e);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        } finally {
            // Both streams are closed whatever happened above, and close errors are swallowed so
            // they cannot change the returned factory.
            try {
                if (keyStore != null) {
                    keyStore.close();
                }
            } catch (Exception e1) {
                //do nothing
            }
            try {
                if (trustStore != null) {
                    trustStore.close();
                }
            } catch (Exception e1) {
                //do nothing
            }
        }
        return factory;
    }

    /**
     * Receives client events and forwards them to the connection's callback.
     */
    static class MqttCallbackHandler implements MqttCallback, MqttCallbackExtended {
        private static final String TAG = "Connection.MqttCallbackHandler";
        /**
         * Weak, so the client's callback does not keep the Connection alive; events that arrive
         * after it is collected are dropped.
         */
        private WeakReference<Connection> connRef = null;

        public MqttCallbackHandler(final Connection conn) {
            connRef = new WeakReference<Connection>(conn);
        }

        /**
         * Reports a lost connection through onDisconnectSuccess, so the listener sees it the same
         * way as a requested disconnect.
         */
        @Override
        public void connectionLost(Throwable cause) {
            Logger.info(TAG, "Connection Lost: " + (cause != null ? cause.getMessage() : "unknow"));
            if ((connRef != null) && (connRef.get() != null)) {
                connRef.get().changeConnectionStatus(ConnectionStatus.DISCONNECTED);
                IConnectionCallback back = connRef.get().getCallback();
                if (back != null) {
                    back.onDisconnectSuccess();
                }
            }
        }

        /**
         * Callback to indicate a message has been received on a subscribed topic.
         *
         * @param topic   The subscription which matched the topic name of the message.
         * @param message The actual message.
         */
        @Override
        public void messageArrived(String topic, MqttMessage message) {
            // The payload is decoded with the default charset here only to build the log line.
            String messageString = "Received message " + new String(message.getPayload())
                    + "\n Topic:" + topic
                    + ";qos:" + message.getQos()
                    + ";retained:" + message.isRetained();
            Logger.info(TAG, messageString);

            // 将消息投递给连接的回调处理
            if ((connRef != null) && (connRef.get() != null)
                    && (connRef.get().getCallback() != null)) {
                connRef.get().getCallback().onMessageReceived(
                        new ReceivedMessage(topic, message));
            }
        }

        /**
         * Only logs; the publish result reaches the listener through MqttAction.
         */
        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            Logger.info(TAG, "Delivery Complete ");
        }


        /**
         * Runs after both first connects and reconnects. It passes the map's own objects back to
         * subscribe, so the identity check lets every stored topic through.
         */
        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            Logger.info(TAG, "Connect Complete reconnect: "
                    + reconnect + ", serverURI: " + serverURI);
            if ((connRef != null) && (connRef.get() != null)) {
                connRef.get().changeConnectionStatus(ConnectionStatus.CONNECTED);
                connRef.get().subscribe(connRef.get().getSubscriptions());
            }
        }
    }

    /**
     * Handler for Actions
     */
    static class MqttAction implements IMqttActionListener {
        private static final String TAG = "Connection.MqttAction";
        private String[] args;
        private WeakReference<Connection> connRef;
        private final Action action;

        /**
         * For CONNECT and DISCONNECT no extra arguments are given, so args is an empty array.
         */
        public MqttAction(Connection connection, Action action, String... additionalArgs) {
            connRef = new WeakReference<Connection>(connection);
            args = additionalArgs;
            this.action = action;
        }

        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            Logger.info(TAG, "on success");
            if ((connRef == null) || (connRef.get() == null)) {
                Logger.error(TAG, "on success return ref null");
                return;
            }

            Connection conn = connRef.get();
            // DISCONNECT is the only action that changes the status here; CONNECTED comes from
            // connectComplete.
            if (action == Action.DISCONNECT) {
                conn.changeConnectionStatus(ConnectionStatus.DISCONNECTED);
            }
            IConnectionCallback back = conn.getCallback();
            if (back != null) {
                switch (action) {
                    case CONNECT:
                        back.onConnectSuccess();
                        break;
                    case PUBLISH:
                        // This relies on publish building the action with exactly topic then
                        // message.
                        back.onPublishSuccess(args[0], args[1]);
                        break;
                    case SUBSCRIBE:
                        back.onSubscribeSuccess(args);
                        break;
                    case DISCONNECT:
                        back.onDisconnectSuccess();
                        break;
                }
            }
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            Logger.error(TAG, "on failure err: " + (exception != null ? exception.getMessage() : "null"));
            if ((connRef == null) || (connRef.get() == null)) {
                Logger.error(TAG, "on failure return ref null");
                return;
            }
            Connection conn = connRef.get();
            // "unknow" is reported when the client supplies no exception.
            String err = "unknow";
            if (exception != null) {
                err = exception.getMessage();
            }

            IConnectionCallback back = conn.getCallback();
            if (back != null) {
                switch (action) {
                    case CONNECT:
                        back.onConnectFailure(err);
                        break;
                    case PUBLISH:
                        back.onPublishFailure(args[0], args[1], err);
                        break;
                    case SUBSCRIBE:
                        back.onSubscribeFailure(args, err);
                        break;
                    case DISCONNECT:
                        back.onDisconnectFailure(err);
                        break;
                }
            }
        }
    }

    /**
     * Forwards the client's trace output to Logger with a "Connection." tag prefix; debug traces
     * go out at info level.
     */
    static class TraceHandler implements MqttTraceHandler {

        @Override
        public void traceDebug(String tag, String message) {
            Logger.info("Connection." + tag, message);
        }

        @Override
        public void traceError(String tag, String message) {
            Logger.error("Connection." + tag, message);
        }

        @Override
        public void traceException(String tag, String message, Exception e) {
            Logger.error("Connection." + tag, message, e);
        }
    }
}
