/*
 * Keeps a single instance per process, created only in the app's main process, that owns a
 * Connection and turns its callbacks into events for weakly held ICallback listeners. Building the
 * connection from a ConnConfig runs on a send HandlerThread, and so do deferred connects and
 * deferred subscriptions, which retry every 200 ms while the isInitConfigLoading or
 * isConnectLoading flags are set. Connection callbacks are posted as String arrays to a handler on
 * a separate receive HandlerThread, which parses the code and calls each listener that is still
 * reachable. Callers go init, getInstance, addCallback, then start, which connects and subscribes
 * to the DataBuilder's topics. Listeners get onConnect only after the subscription succeeds.
 */
package renranex.cloud.kit.msg;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import renranex.cloud.kit.mqtt.connect.ClientID;
import renranex.cloud.kit.mqtt.connect.Connection;
import renranex.cloud.kit.mqtt.connect.IConnectionCallback;
import renranex.cloud.kit.mqtt.modle.ReceivedMessage;
import renranex.cloud.kit.mqtt.modle.Subscription;
import renranex.cloud.kit.mqtt.utils.Logger;

public class Messager {

    /**
     * Passed to DataBuilder, whose client id prefix then becomes the start of clientID.
     */
    public static final int MESSAGER_CLIENT_TYPE_VMSERVICE = 1;
    public static final int MESSAGER_CLIENT_TYPE_ANDROID = 2;
    public static final int MESSAGER_CLIENT_TYPE_WEBSERVER = 3;

    /**
     * All methods run on the MessageReceiveThread looper, not on the caller's thread. The code
     * arguments are the string error codes below parsed to int.
     */
    public interface ICallback {
        void onMessage(String topic, String message);
        void onConnect(int code, String message);
        void onClose(int code, String message);
        void onFailure(int code, String message);
    }

    private static final String TAG = "Messager";
    /**
     * Listeners are held weakly, so a caller must keep its own strong reference or it stops
     * getting events. Entries whose listener was collected stay in the list and are skipped at
     * dispatch. The list is copied on each change, so a dispatch walks a snapshot while listeners
     * are added or removed, also from within a callback.
     */
    private List<WeakReference<ICallback>> mCallbackList = new CopyOnWriteArrayList<>();

    /**
     * Holds the device id, group and manufacturer set by start, and supplies the subscription list
     * and the default target topic.
     */
    private DataBuilder mDataBuilder;
    private Application mContext;
    private String clientID;
    private Connection mConnection;
    /**
     * Set by init and cleared by destory, so after destory a new init can build a fresh instance.
     */
    private static Messager mManager;
    /**
     * True only while initConfig runs on the send thread; connect and subscriptions defer
     * themselves while it is set.
     */
    private boolean isInitConfigLoading;
    /**
     * Set just before mConnection.connect() and cleared by onConnectSuccess or onConnectFailure.
     * It blocks a second connect and defers subscribing until the connect outcome is known.
     */
    private boolean isConnectLoading;

    /**
     * What codes for the receive handler; each message carries a String array whose index 0 is a
     * code string.
     */
    private static final int MSG_CONNECTED = 1;
    private static final int MSG_MESSAGE = 2;
    private static final int MSG_DISCONNECTED = 3;
    private static final int MSG_FAILED = 4;   // 单独错误回调

    /**
     * What codes for the send handler; the delayed ones are posted with a 200 ms delay and at most
     * one of each is pending.
     */
    private static final int EVENT_MSG_INIT_CONF = 100;
    private static final int EVENT_MSG_DELAY_START = 101;
    private static final int EVENT_MSG_DELAY_CONNECT = 102;

    // error code
    private static final String ERROR_CODE_SUCCESS = "1";
    /**
     * Kept as strings and parsed with Integer.parseInt at dispatch, so "402" reaches listeners as
     * onFailure(402, ...).
     */
    private static final String ERROR_CODE_FAILURE_CONNECT_1 = "401";
    private static final String ERROR_CODE_FAILURE_CONNECT_2 = "402";
    private static final String ERROR_CODE_FAILURE_SUBSCRIBE_1 = "501";
    private static final String ERROR_CODE_FAILURE_PUBLISH_1 = "601";
    private static final String ERROR_CODE_FAILURE_PUBLISH_2 = "602";
    private static final String ERROR_CODE_FAILURE_PUBLISH_3 = "603";
    private static final String ERROR_CODE_FAILURE_DISCONNECT = "701";



    /**
     * 初始化
     * @param context app context
     * @param clientType client type
     */
    public static void init(Application context, int clientType) {
        init(context, clientType, null);
    }

    /**
     * Does nothing outside the main process, and does nothing once an instance exists, so a
     * different clientType or conf only takes effect after destory.
     */
    public static void init(Application context, int clientType, ConnConfig conf) {
        if (!isMainProcess(context)) {
            Logger.error(TAG, "init return on other process " +  Process.myPid());
            return;
        }

        if (mManager == null) {
            synchronized (Messager.class) {
                if (mManager == null ) {
                    mManager = new Messager(context, clientType, conf);
                }
            }
        }
    }

    /**
     * Matches this pid against the running processes and requires the name to equal the package
     * name, so a secondary process such as one named package + ":remote" gets false.
     */
    private static boolean isMainProcess(Application context) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取 mManager
     */
    public static Messager getInstance() {
        // Also throws in a non-main process, where init returned without creating an instance.
        if (mManager == null) {
            throw new RuntimeException("未调用init");
        }
        return mManager;
    }

    /**
     * 设置是否打印 debug log
     */
    public static void setDebug(boolean debug) {
        Logger.setDebug(debug);
    }


    /**
     * Disconnects first, then clears the listeners, so the resulting onClose finds an empty list
     * and is dropped. Quitting each HandlerThread discards its queued messages, including pending
     * delayed connects or subscriptions.
     */
    public void destory() {
        if (mConnection != null) {
            mConnection.disconnect();
            mConnection = null;
        }

        mCallbackList.clear();

        try {
            if (mReceiveThread != null) {
                mReceiveThread.quit();
                mReceiveThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (mSendThread != null) {
                mSendThread.quit();
                mSendThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mSendHandler = null;
        mReceiveHandler = null;

        mDataBuilder = null;
        mManager = null;
    }

    /**
     * 构造函数
     * @param context application context
     * @param clientType client type
     */
    private Messager(Application context, int clientType, ConnConfig conf) {
        this.mContext = context;
        Logger.info(TAG, "create messager.  type: " + clientType);
        mDataBuilder = new DataBuilder(clientType);
        // With prefix P and device id D, this gives the client id P_D.
        clientID = mDataBuilder.getClientIdPrefix() + "_" + ClientID.get(context);

        // The receive handler must exist before the connection is created, because it is
        // registered as the connection's callback, and before init finishes, because failures
        // such as 402 are reported through it.
        mReceiveThread = new HandlerThread("MessageReceiveThread");
        mReceiveThread.start();
        mReceiveHandler = new CallbackHandler(this, mReceiveThread.getLooper());

        // initConfig runs later on this thread, so mConnection is still null when the constructor
        // returns. A connect or send made before that message is handled reports a failure code
        // instead of waiting.
        mSendThread = new HandlerThread("MessageSendThread");
        mSendThread.start();

        mSendHandler = new EventHandler(this, mSendThread.getLooper());
        mSendHandler.sendMessage(Message.obtain(mSendHandler, EVENT_MSG_INIT_CONF, conf));
    }

    /**
     * Runs on the send thread. A null conf falls back to ConnConfig.load, and the connection's
     * callbacks go to mReceiveHandler so that they reach the listeners on the receive thread.
     */
    private void initConfig(ConnConfig conf) {
        if (isInitConfigLoading) {
            return;
        }
        isInitConfigLoading = true;

        if (conf == null) {
            conf = ConnConfig.load(mContext);
        }

        mConnection = Connection.createConnection(mContext, conf, clientID);
        mConnection.setCallback(mReceiveHandler);

        isInitConfigLoading = false;
    }

    /**
     * Compares by identity, not equals, and skips a listener that is already registered.
     */
    public void addCallback(ICallback callback) {
        for (int i = 0; i < mCallbackList.size(); i++) {
            if (mCallbackList.get(i).get() == callback) {
                return;
            }
        }
        mCallbackList.add(new WeakReference<ICallback>(callback));
        Logger.info(TAG, "addCallback");
    }

    /**
     * Removes only the first match, which is enough because addCallback never stores the same
     * listener twice. Entries whose listener was collected are never removed.
     */
    public void removeCallback(ICallback callback) {
        for (int i = 0; i < mCallbackList.size(); i++) {
            if (mCallbackList.get(i).get() == callback) {
                mCallbackList.remove(i);
                Logger.info(TAG, "removeCallback");
                return;
            }
        }
    }

    public int getClientType() {
        return mDataBuilder.getClientType();
    }

    /**
     * 连接
     */
    public void connect() {
        Logger.info(TAG, "connect");
        // The null check matters because isConnected is evaluated only when a connection exists.
        if (mConnection != null && isConnected()) {
            Logger.info(TAG, "connect already return");
            return;
        }

        if (isConnectLoading) {
            Logger.info(TAG, "connect loading return");
            return;
        }

        // While the connection is being built, posts one retry after 200 ms; that retry calls
        // connect again and reposts itself if building is still in progress.
        if (isInitConfigLoading) {
            if (!mSendHandler.hasMessages(EVENT_MSG_DELAY_CONNECT)) {
                Logger.info(TAG, "delay connect ");
                mSendHandler.sendMessageDelayed(Message.obtain(mSendHandler, EVENT_MSG_DELAY_CONNECT, null), 200);
            }
            return;
        }

        if (mConnection != null) {
            isConnectLoading = true;
            mConnection.connect();
        } else {
            // The failure is posted, so listeners get onFailure(402, ...) on the receive thread
            // after connect has returned.
            String[] obj = new String[]{ ERROR_CODE_FAILURE_CONNECT_2, "未初始化" };
            mReceiveHandler.sendMessage(Message.obtain(mReceiveHandler, MSG_FAILED, obj));
        }

    }

    /**
     * 断开连接
     */
    public void disconnect() {
        Logger.info(TAG, "disconnect");
        if (mConnection != null) {
            mConnection.disconnect();
        }
    }

    private HandlerThread mSendThread;
    private HandlerThread mReceiveThread;

    private EventHandler mSendHandler;
    private CallbackHandler mReceiveHandler;

    /**
     * 启动
     */
    public void start(String padCode) {
        start(padCode, null, null);
    }
    /**
     * Blank or whitespace-only values are ignored, so "  " keeps whatever was set before. Connect
     * runs before subscribing and usually sets isConnectLoading, so the subscribe is normally
     * deferred until the connect result arrives.
     */
    public void start(String padCode, String pad_group_id, String vendorCode) {
        Logger.info(TAG, "device, id: " + padCode + ", group: " + pad_group_id + ", manufacturer: " + vendorCode);
        if (padCode != null && !"".equals(padCode.trim())) {
            mDataBuilder.setDeviceId(padCode);
        }

        if (pad_group_id != null && !"".equals(pad_group_id.trim())) {
            mDataBuilder.setVmGroupId(pad_group_id);
        }

        if (vendorCode != null && !"".equals(vendorCode.trim())) {
            mDataBuilder.setVmManufacturer(vendorCode);
        }

        if (!isConnected()) {
            connect();
        }

        subscriptions(mDataBuilder.getSubscriptions());
    }

    /**
     * When a flag is set, the list travels with EVENT_MSG_DELAY_START and comes back here on the
     * send thread after 200 ms. While one retry is pending, a list from another call is dropped
     * rather than queued.
     */
    private void subscriptions(ArrayList<Subscription> subs) {
        if (subs != null && subs.size() > 0) {
            if (isInitConfigLoading || isConnectLoading) {
                if (!mSendHandler.hasMessages(EVENT_MSG_DELAY_START)) {
                    Logger.info(TAG, "delay connectWithSubscriptions: " + subs.toString());
                    mSendHandler.sendMessageDelayed(Message.obtain(mSendHandler, EVENT_MSG_DELAY_START, subs), 200);
                }
                return;
            }

            if (mConnection != null) {
                mConnection.subscribe(subs);
            } else {
                String[] obj = new String[]{ ERROR_CODE_FAILURE_SUBSCRIBE_1, "订阅失败" };
                mReceiveHandler.sendMessage(Message.obtain(mReceiveHandler, MSG_FAILED, obj));
            }
        } else {
            Logger.error(TAG, "connectWithSubscriptions return, err: subs is empty");
        }
    }


    /**
     * 关闭
     */
    public void stop() {
        // While the connection is being built, this only cancels a pending deferred subscribe and
        // returns without unsubscribing.
        if (isInitConfigLoading) {
            if (mSendHandler.hasMessages(EVENT_MSG_DELAY_START)) {
                Logger.info(TAG, "remove delay connect");
                mSendHandler.removeMessages(EVENT_MSG_DELAY_START);
            }
            return;
        }

        Logger.info(TAG, "stop");
        if (mConnection != null) {
            mConnection.unsubscribe();
        }
    }

    /**
     * 发送
     * @param topic 主题
     * @param message 消息
     * @param qos 服务质量等级
     */
    public void send(String topic, String message, int qos, boolean retain) {
        // With no connection, reports 602 through the receive handler instead of publishing.
        Logger.info(TAG, "send topic: "+ topic + ", message: " + message + ", qos: " + qos + ", retain: " + retain);
        if (mConnection != null) {
            mConnection.publish(topic, message, qos, retain);
        } else {
            String[] obj = new String[]{ ERROR_CODE_FAILURE_PUBLISH_2, "未连接" };
            mReceiveHandler.sendMessage(Message.obtain(mReceiveHandler, MSG_FAILED, obj));
        }
    }

    /**
     * 发布消息到默认目标主题
     */
    public void send(String message) {
        // Uses the DataBuilder's target topic. When that topic is null, nothing is published and
        // no failure is reported. With no connection, 603 is reported.
        String topic = mDataBuilder.getTargetTopic();
        Logger.info(TAG, "send topic: "+ topic + ", message: " + message);
        if (mConnection != null) {
            if (topic != null) {
                mConnection.publish(topic, message);
            }
        } else {
            String[] obj = new String[]{ ERROR_CODE_FAILURE_PUBLISH_3, "未连接" };
            mReceiveHandler.sendMessage(Message.obtain(mReceiveHandler, MSG_FAILED, obj));
        }
    }

    public boolean isConnected() {
        if (mConnection == null) return false;
        return mConnection.isConnected();
    }

    public String getPadCode() {
        return mDataBuilder.getDeviceId();
    }

    /**
     * The connection calls the on... methods, and each one that should reach listeners posts a
     * message to this handler, so listener calls run on the receive looper. The Messager is held
     * weakly, and messages are ignored once it has been collected.
     */
    class CallbackHandler extends Handler implements IConnectionCallback {
        private WeakReference<Messager> messagerRef;

        public CallbackHandler(Messager messager, Looper looper) {
            super(looper);
            messagerRef = new WeakReference<Messager>(messager);
        }

        @Override
        public void handleMessage(Message msg) {
            if (messagerRef == null || messagerRef.get() == null) {
                Logger.error(TAG, "handleMessage ref is null");
                return;
            }
            List<WeakReference<ICallback>> list = messagerRef.get().mCallbackList;
            // An event that arrives while no listener is registered is dropped, not kept for later
            // listeners.
            if (list == null || list.size() <= 0) {
                Logger.error(TAG, "handleMessage mCallbackList is empty");
                return;
            }

            // Layout is {code, text}, except MSG_MESSAGE, which is {ERROR_CODE_SUCCESS, topic,
            // payload}.
            String[] obj = (String[]) msg.obj;
            switch (msg.what) {
                case MSG_CONNECTED: {
                    for (WeakReference<ICallback> ref : list) {
                        if (ref.get() != null) {
                            // Parses "1" to 1 for a success event.
                            ref.get().onConnect(Integer.parseInt(obj[0]), obj[1]);
                        }
                    }
                    break;
                }
                case MSG_MESSAGE: {
                    for (WeakReference<ICallback> ref : list) {
                        if (ref.get() != null) {
                            // Index 0 is not passed on for received messages.
                            ref.get().onMessage(obj[1], obj[2]);
                        }
                    }
                    break;
                }
                case MSG_DISCONNECTED: {
                    for (WeakReference<ICallback> ref : list) {
                        if (ref.get() != null) {
                            ref.get().onClose(Integer.parseInt(obj[0]), obj[1]);
                        }
                    }
                    break;
                }
                case MSG_FAILED: {
                    for (WeakReference<ICallback> ref : list) {
                        if (ref.get() != null) {
                            ref.get().onFailure(Integer.parseInt(obj[0]), obj[1]);
                        }
                    }
                    break;
                }
            }
        }

        @Override
        public void onMessageReceived(ReceivedMessage message) {
            Logger.info(TAG, "onMessageReceived" + message.toString());

            // The payload reaches listeners as the toString of the message body.
            String[] obj = new String[]{ERROR_CODE_SUCCESS, message.getTopic(), message.getMessage().toString()};
            sendMessage(Message.obtain(this, MSG_MESSAGE, obj));
        }

        @Override
        public void onConnectSuccess() {
            Logger.info(TAG, "onConnectSuccess");
            messagerRef.get().isConnectLoading = false;
        }

        @Override
        public void onConnectFailure(String err) {
            Logger.error(TAG, "onConnectFailure err: " + err);
            messagerRef.get().isConnectLoading = false;

            // Listeners receive onFailure(401, err).
            String[] obj = new String[]{ERROR_CODE_FAILURE_CONNECT_1, err};
            sendMessage(Message.obtain(this, MSG_FAILED, obj));
        }

        @Override
        public void onDisconnectSuccess() {
            Logger.info(TAG, "onDisconnectSuccess");

            String[] obj = new String[]{ERROR_CODE_SUCCESS, "disconnect success"};
            sendMessage(Message.obtain(this, MSG_DISCONNECTED, obj));
        }

        @Override
        public void onDisconnectFailure(String err) {
            Logger.error(TAG, "onDisconnectFailure  err: " + err);

            String[] obj = new String[]{ERROR_CODE_FAILURE_DISCONNECT, err};
            sendMessage(Message.obtain(this, MSG_FAILED, obj));
        }

        @Override
        public void onPublishSuccess(String topic, String msg) {
            Logger.info(TAG, "onPublishSuccess  topic: " + topic + ", msg: " + msg);
        }

        @Override
        public void onPublishFailure(String topic, String msg, String err) {
            Logger.error(TAG, "onPublishFailure  topic: " + topic + ", msg: " + msg+ ", err: " + err);

            String[] obj = new String[]{ERROR_CODE_FAILURE_PUBLISH_1, err};
            sendMessage(Message.obtain(this, MSG_FAILED, obj));
        }

        @Override
        public void onSubscribeSuccess(String[] topic) {
            Logger.info(TAG, "onSubscribeSuccess  topic: " + (topic != null ? Arrays.toString(topic) : "[]"));

            // Listeners see a successful subscription as onConnect(1, "connect success").
            String[] obj = new String[]{ERROR_CODE_SUCCESS, "connect success"};
            sendMessage(Message.obtain(this, MSG_CONNECTED, obj));
        }

        @Override
        public void onSubscribeFailure(String[] topic, String err) {
            Logger.error(TAG, "onSubscribeFailure  topic: " + (topic != null ? Arrays.toString(topic) : "[]") + ", err: " + err);

            String[] obj = new String[]{ERROR_CODE_FAILURE_SUBSCRIBE_1, err};
            sendMessage(Message.obtain(this, MSG_FAILED, obj));
        }

    }

    /**
     * Runs on the send thread, so config building, deferred subscriptions and deferred connects
     * are handled one at a time, in queue order.
     */
    class EventHandler extends Handler {
        private WeakReference<Messager> messagerRef;

        public EventHandler(Messager messager, Looper looper) {
            super(looper);
            messagerRef = new WeakReference<Messager>(messager);
        }

        @Override
        public void handleMessage(Message msg) {
            if (messagerRef == null || messagerRef.get() == null) {
                return;
            }

            switch (msg.what) {
                case EVENT_MSG_INIT_CONF: {
                    messagerRef.get().initConfig((ConnConfig) msg.obj);
                    break;
                }
                case EVENT_MSG_DELAY_START: {
                    messagerRef.get().subscriptions((ArrayList<Subscription>)msg.obj);
                    break;
                }
                case EVENT_MSG_DELAY_CONNECT: {
                    messagerRef.get().connect();
                    break;
                }
            }
        }
    }
}
