/*
 * Covers Messager against the live broker. It checks one instance per process, and topic
 * subscriptions and listener fan-out on start. It also checks the topics send uses for each client
 * type, shutdown, failure codes, sends while the config is loading, recovery after the broker
 * drops the client, and Connection.updateConnection. Each test gets its Messager through the
 * base's init and leaves it to tearDown; peer clients publish to or subscribe on the KPM topics as
 * the other side.
 */
package renranex.cloud.kit.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import java.lang.ref.Reference;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import renranex.cloud.kit.mqtt.connect.ClientID;
import renranex.cloud.kit.mqtt.connect.Connection;
import renranex.cloud.kit.mqtt.connect.IConnectionCallback;
import renranex.cloud.kit.mqtt.modle.Subscription;
import renranex.cloud.kit.mqtt.utils.HttpUtils;

public class MessagerTest extends BrokerTestBase {

    /**
     * The lambda runs on Paho's callback thread and turns each message into "topic payload" in the
     * returned queue.
     */
    private static BlockingQueue<String> subscribe(MqttClient peer, String topic) throws Exception {
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        peer.subscribe(topic, (t, m) -> got.add(t + " " + new String(m.getPayload())));
        return got;
    }

    /**
     * Carries the current pid, so the entry stands for this process under the given name.
     */
    private static ActivityManager.RunningAppProcessInfo process(String name) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = name;
        info.pid = android.os.Process.myPid();
        return info;
    }

    @Test
    public void initMakesOneInstanceOnlyInTheMainProcess() throws Exception {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // With this process named as a ":remote" sub-process, init creates no instance and
        // getInstance throws.
        shadowOf(am).setProcesses(Collections.singletonList(process(app.getPackageName() + ":remote")));
        Messager.init(app, 1, plainConfig(PORT));
        assertThrows(RuntimeException.class, Messager::getInstance);

        shadowOf(am).setProcesses(Collections.singletonList(process(app.getPackageName())));
        Messager.setDebug(true);
        Messager messager = init(1, plainConfig(PORT));
        // A second init, even with another type, keeps the first instance, so the type stays 1.
        Messager.init(app, 2, plainConfig(PORT));
        assertEquals(1, Messager.getInstance().getClientType());
        // Debug was switched on before the successful init, so its creation log line was written
        // under this tag.
        assertTrue(ShadowLog.getLogsForTag("kpckit.Messager").stream()
                .anyMatch(log -> log.msg.contains("create messager")));
        Messager.setDebug(false);
        assertEquals(messager, Messager.getInstance());
    }

    @Test
    public void startSubscribesAndListenersGetMessages() throws Exception {
        Messager messager = init(1, plainConfig(PORT));
        // Removes itself from inside its own onMessage; the awaits below check that first and
        // second still get every message.
        Recorder once = new Recorder() {
            @Override
            public void onMessage(String topic, String message) {
                messager.removeCallback(this);
            }
        };
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        messager.addCallback(once);
        messager.addCallback(first);
        // Adding first twice must not double its events: a duplicate "message" line would be taken
        // by the next await, which would then fail its topic check.
        messager.addCallback(first);
        messager.addCallback(second);
        // With pad code "pad-1", group "g1" and "v1", start subscribes to the four topics
        // published below: ALL, ID/pad-1, GP/g1 and v1.
        messager.start("pad-1", "g1", "v1");
        assertEquals("connect 1 connect success", first.await("connect"));
        second.await("connect");

        MqttClient peer = peer("peer-start");
        for (String topic : new String[]{"KPM/VMS/ALL", "KPM/VMS/ID/pad-1", "KPM/VMS/GP/g1", "KPM/VMS/v1"}) {
            peer.publish(topic, ("to " + topic).getBytes(), 1, false);
            assertEquals("message " + topic + " to " + topic, first.await("message"));
            // second names the topic in its prefix, so it skips any other lines.
            second.await("message " + topic);
        }
        messager.removeCallback(second);
        peer.publish("KPM/VMS/ALL", "once".getBytes(), 1, false);
        assertEquals("message KPM/VMS/ALL once", first.await("message"));
        // After removal, second must get nothing within 300 ms.
        second.assertQuiet(300);
    }

    @Test
    public void sendReachesTheOtherSideOfEachType() throws Exception {
        MqttClient peer = peer("peer-send");
        BlockingQueue<String> cli = subscribe(peer, "KPM/CLI/#");
        BlockingQueue<String> vms = subscribe(peer, "KPM/VMS/ID/#");

        Messager vmService = init(1, plainConfig(PORT));
        Recorder recorder = new Recorder();
        vmService.addCallback(recorder);
        vmService.start("pad-1");
        recorder.await("connect");
        // An empty pad code leaves the earlier one in place, as getPadCode shows.
        vmService.start("");
        assertEquals("pad-1", vmService.getPadCode());
        // Type 1 sends to KPM/CLI/<pad>; type 2 below receives on that topic and sends to
        // KPM/VMS/ID/<pad>.
        vmService.send("hi");
        assertEquals("KPM/CLI/pad-1 hi", cli.poll(10, TimeUnit.SECONDS));
        vmService.send("KPM/any/topic", "text", 1, false);
        peer.subscribe("KPM/any/topic");
        // Ends the type 1 instance so init can make a type 2 one; the same recorder collects both.
        vmService.destory();

        Messager android = init(2, plainConfig(PORT));
        android.addCallback(recorder);
        android.start("pad-1");
        recorder.await("connect");
        peer.publish("KPM/CLI/pad-1", "from vms".getBytes(), 1, false);
        assertEquals("message KPM/CLI/pad-1 from vms", recorder.await("message"));
        android.send("from android");
        assertEquals("KPM/VMS/ID/pad-1 from android", vms.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void stopDisconnectAndDestroyEndTheSession() throws Exception {
        Messager messager = init(2, plainConfig(PORT));
        Recorder recorder = new Recorder();
        messager.addCallback(recorder);
        messager.start("pad-3");
        recorder.await("connect");
        MqttClient peer = peer("peer-stop");

        // After stop, messages for the pad no longer reach listeners, but the connection stays up
        // until disconnect.
        messager.stop();
        // Gives stop time to take effect before the publish.
        Thread.sleep(300);
        peer.publish("KPM/CLI/pad-3", "after stop".getBytes(), 1, false);
        recorder.assertQuiet(500);
        assertTrue(messager.isConnected());
        messager.disconnect();
        assertFalse(messager.isConnected());
        messager.destory();
        assertThrows(RuntimeException.class, Messager::getInstance);
    }

    @Test
    public void failuresReachListeners() throws Exception {
        // Connecting on PORT + 7 fails with code 401, and a second start on the same instance
        // reports it again.
        Messager messager = init(1, plainConfig(PORT + 7));
        Recorder recorder = new Recorder();
        messager.addCallback(recorder);
        messager.start("pad-4");
        assertTrue(recorder.await("failure").startsWith("failure 401 "));
        messager.start("pad-4");
        assertTrue(recorder.await("failure").startsWith("failure 401 "));
        messager.destory();

        ConnConfig wrongPassword = plainConfig(PORT);
        // A wrong password also reaches listeners as 401.
        wrongPassword.getConnOpt().setPsw("wrong");
        messager = init(1, wrongPassword);
        messager.addCallback(recorder);
        messager.start("pad-4");
        assertTrue(recorder.await("failure").startsWith("failure 401 "));
        messager.destory();

        messager = init(1, plainConfig(PORT));
        messager.addCallback(recorder);
        // A pad code containing '#' fails with 501, and a send to a topic containing '+' fails
        // with 601.
        messager.start("bad#");
        assertTrue(recorder.await("failure").startsWith("failure 501 "));
        messager.send("KPM/+/wildcard", "no", 0, false);
        assertTrue(recorder.await("failure").startsWith("failure 601 "));
    }

    @Test
    public void whileTheConfigLoadsSendsFailAsNotConnected() throws Exception {
        // A server socket that accepts but never answers keeps the config load pending.
        // Messager.init is called directly, because the base's init would wait for loading to end.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(HttpUtils.CONFIG_URL_PROPERTY,
                    "http://127.0.0.1:" + silent.getLocalPort() + "/config.json");
            Messager.init(app, 1, null);
            Messager messager = Messager.getInstance();
            Recorder recorder = new Recorder();
            messager.addCallback(recorder);
            // accept returns once the kit has sent its request, so both sends happen while the
            // load is pending: 603 without a topic, 602 with one.
            try (Socket request = silent.accept()) {
                messager.send("early");
                assertTrue(recorder.await("failure").startsWith("failure 603 "));
                messager.send("some/topic", "early", 0, false);
                assertTrue(recorder.await("failure").startsWith("failure 602 "));
            }
        }
    }

    @Test
    public void aLostConnectionIsReportedAndRestored() throws Exception {
        Messager messager = init(1, plainConfig(PORT));
        Recorder recorder = new Recorder();
        messager.addCallback(recorder);
        messager.start("pad-5");
        recorder.await("connect");

        // The broker drops the older of two clients with one id.
        peer("VMS_" + ClientID.get(app));
        // The drop is reported as close 1, and the kit reconnects by itself; the message
        // afterwards shows the subscription is back.
        assertEquals("close 1 disconnect success", recorder.await("close"));
        assertEquals("connect 1 connect success", recorder.await("connect"));
        peer("peer-lost").publish("KPM/VMS/ID/pad-5", "again".getBytes(), 1, false);
        assertEquals("message KPM/VMS/ID/pad-5 again", recorder.await("message"));
    }

    @Test
    public void updateConnectionPointsTheNextConnectAtTheNewBroker() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // A dynamic proxy records the name of every IConnectionCallback method that is called.
        IConnectionCallback callback = (IConnectionCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IConnectionCallback.class},
                (proxy, method, args) -> events.add(method.getName()) ? null : null);
        // The connection starts aimed at the failing port, so the first event must be
        // onConnectFailure.
        Connection connection = Connection.createConnection(app, plainConfig(PORT + 7), "VMS_update");
        connection.setCallback(callback);
        connection.connect();
        assertEquals("onConnectFailure", events.poll(10, TimeUnit.SECONDS));

        connection.updateConnection(plainConfig(PORT));
        // Kept while offline, subscribed once connected.
        connection.subscribe(new ArrayList<>(Collections.singletonList(new Subscription("KPM/update", 1))));
        connection.connect();
        assertEquals("onConnectSuccess", events.poll(10, TimeUnit.SECONDS));
        assertEquals("onSubscribeSuccess", events.poll(10, TimeUnit.SECONDS));

        // The client on the old broker is disconnected: nothing it was subscribed to comes.
        connection.updateConnection(plainConfig(PORT + 7));
        peer("peer-update").publish("KPM/update", "old broker".getBytes(), 1, false);
        // No callback of any kind arrives within 500 ms, not only no message.
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
        // Keeps callback strongly reachable until here, so it cannot be collected while the checks
        // above run.
        Reference.reachabilityFence(callback);
    }
}
