/*
 * Base for the kit's Robolectric tests, which run against a live local MQTT broker. Before each
 * test it starts a thread that moves Robolectric's clock along with real time. It then creates
 * MessagerService on the main thread and registers that service's binder for binding. After each
 * test it undoes this in order: the Messager singleton, the peer clients, the clock thread, then
 * the service. Subclasses call init to get a Messager whose send thread has finished setting up,
 * peer for broker clients that are closed for them, and Recorder to wait for listener events.
 */
package renranex.cloud.kit.msg;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Does the system's part for the kit, as on a device: the main thread runs by itself, and binding
 * MessagerService hands over the binder of the service Robolectric created. The broker and the
 * config server stand-in are the ones stubs/start runs.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public abstract class BrokerTestBase {
    static final String HOST = "127.0.0.1";
    /**
     * Port of the broker's plain listener, used by plainConfig and peer. Tests add 7 to it to get
     * a port where connecting fails.
     */
    static final int PORT = 18830;
    /**
     * Port of the broker's TLS listener; the served config is expected to name this port.
     */
    static final int TLS_PORT = 18831;
    static final String CONFIG_URL = "http://127.0.0.1:18080/config.json";
    /**
     * Ends with a slash so callers can append a file name directly, as in TLS_DIR + "ca.p12".
     */
    static final String TLS_DIR = System.getProperty("user.dir") + "/.services/";

    Application app;
    private ServiceController<MessagerService> service;
    /**
     * Kept so tearDown can interrupt it; otherwise the thread would go on advancing the clock into
     * later tests.
     */
    private Thread clock;
    /**
     * Every client made by peer, so tearDown can close them all even when a test fails partway
     * through.
     */
    final List<MqttClient> peers = new ArrayList<>();

    @Before
    public void bindService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Robolectric's clock stands still unless told: let it follow real time, so that the
        // kit's delayed retries on its own threads come when due.
        clock = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(10);
                    // Advances in the same 10 ms steps it sleeps, so Robolectric time trails wall
                    // time only by scheduling delay.
                    ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                }
            } catch (InterruptedException stopped) {
                // the test is over
            }
        });
        clock.start();
        // onMain waits until the service exists, which the next line needs because it calls
        // service.get().onBind.
        onMain(() -> service = Robolectric.buildService(MessagerService.class).create());
        // From here on, binding to this component returns this exact service's binder, so the kit
        // talks to the instance that tearDown destroys.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MessagerService.class), service.get().onBind(new Intent()));
    }

    @After
    public void tearDown() throws Exception {
        try {
            // Ends the singleton first, while the service is still alive. The catch covers tests
            // that already called destory, where this throws RuntimeException.
            Messager.getInstance().destory();
        } catch (RuntimeException notInitialised) {
            // the test ended it itself
        }
        for (MqttClient peer : peers) {
            // Only connected peers are disconnected, but close runs for every peer, connected or
            // not.
            if (peer.isConnected()) {
                peer.disconnectForcibly();
            }
            peer.close();
        }
        // The interrupt ends the clock loop through its InterruptedException catch.
        clock.interrupt();
        // service is still null if setup failed before the service was built.
        if (service != null) {
            onMain(service::destroy);
        }
    }

    /** Runs on the main thread, which runs by itself here, and waits for it. */
    static void onMain(Runnable runnable) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The main looper runs on its own thread in this looper mode, so the caller blocks on the
        // latch instead of driving the looper.
        new Handler(Looper.getMainLooper()).post(() -> {
            runnable.run();
            done.countDown();
        });
        // If runnable throws, countDown is never reached, and the assertion fails after 10
        // seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** A plain config for the broker's listener without TLS. */
    static ConnConfig plainConfig(int port) {
        // The user and password match credentials(); host and port are set afterwards, and the TLS
        // block is set to null for the plain listener.
        ConnConfig conf = new ConnConfig.Builder().setOptUserPsw("kit", "secret").create();
        conf.setHost(HOST);
        conf.setPort(port);
        conf.setConnTls(null);
        return conf;
    }

    /** Messager.init, then waits until its send thread has set the connection up. */
    Messager init(int type, ConnConfig conf) throws Exception {
        Messager.init(app, type, conf);
        Messager messager = Messager.getInstance();
        // Reads private fields of Messager by reflection, so renaming mConnection or
        // isInitConfigLoading breaks every test that uses this method.
        Field connection = Messager.class.getDeclaredField("mConnection");
        Field loading = Messager.class.getDeclaredField("isInitConfigLoading");
        connection.setAccessible(true);
        loading.setAccessible(true);
        // Polls every 10 ms for at most 10 s of wall time, and stops only once the connection
        // exists and the loading flag is false.
        long end = System.currentTimeMillis() + 10000;
        while (connection.get(messager) == null || loading.getBoolean(messager)) {
            assertTrue("init did not finish", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        return messager;
    }

    /** Connect options with the user and password that the broker's plain listener wants. */
    static MqttConnectOptions credentials() {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("kit");
        options.setPassword("secret".toCharArray());
        return options;
    }

    /** Another MQTT client on the broker, as a device or server on the other side would be. */
    MqttClient peer(String clientId) throws Exception {
        // Peers always use the plain port, even in TLS tests. A peer is added to peers before
        // connecting, so it is closed even if connect throws.
        MqttClient peer = new MqttClient("tcp://" + HOST + ":" + PORT, clientId, new MemoryPersistence());
        peers.add(peer);
        peer.connect(credentials());
        return peer;
    }

    /** Records what a listener is told, one line an event. */
    static class Recorder implements Messager.ICallback {
        /**
         * Callbacks come on the kit's threads; this blocking queue lets the test thread wait for
         * them.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        @Override
        public void onMessage(String topic, String message) {
            events.add("message " + topic + " " + message);
        }

        @Override
        public void onConnect(int code, String message) {
            events.add("connect " + code + " " + message);
        }

        @Override
        public void onClose(int code, String message) {
            events.add("close " + code + " " + message);
        }

        @Override
        public void onFailure(int code, String message) {
            events.add("failure " + code + " " + message);
        }

        /** Waits for the next event that starts with prefix, passing over the others. */
        String await(String prefix) throws InterruptedException {
            // The 15 s limit covers the whole call, not each event. For example, if a non-matching
            // event arrives after 4 s, the next poll waits only about 11 s. Skipped events are
            // consumed and lost to later calls, and an empty prefix matches any event.
            long end = System.currentTimeMillis() + 15000;
            for (long left = 15000; left > 0; left = end - System.currentTimeMillis()) {
                String event = events.poll(left, TimeUnit.MILLISECONDS);
                if (event != null && event.startsWith(prefix)) {
                    return event;
                }
            }
            throw new AssertionError("no event " + prefix);
        }

        /** Fails if anything is told within the given time. */
        void assertQuiet(long millis) throws InterruptedException {
            // Waits for a single poll of millis; any event, even an old queued one, fails the
            // check.
            String event = events.poll(millis, TimeUnit.MILLISECONDS);
            if (event != null) {
                throw new AssertionError("unexpected event " + event);
            }
        }
    }
}
