/*
 * Drives MqttAndroidClient through the bound MessagerService against the plain broker listener. An
 * action listener turns each connect, subscribe and disconnect result into a queue entry, which
 * the test polls right away. The test shows that a QoS 1 message whose messageArrived throws is
 * handed again on the next non-clean connect. Once taken, the message stops coming, and a clean
 * session discards a message that was never taken.
 */
package renranex.cloud.kit.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;

import renranex.cloud.kit.mqtt.service.MqttAndroidClient;
import renranex.cloud.kit.mqtt.service.MqttTraceHandler;

/**
 * The service half as Connection uses it: results, arrived messages kept until the client has
 * taken them, and trace lines.
 */
public class MessagerServiceTest extends BrokerTestBase {
    /**
     * One entry per action, polled right after each call, so entries never build up between steps.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> arrived = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> traces = new LinkedBlockingQueue<>();
    /**
     * While true, messageArrived throws after recording the message, so the client does not take
     * it.
     */
    private final AtomicBoolean refuse = new AtomicBoolean(true);

    private final IMqttActionListener listener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken token) {
            results.add("ok");
        }

        @Override
        public void onFailure(IMqttToken token, Throwable exception) {
            results.add("failed " + exception);
        }
    };

    /**
     * Waits up to 10 s; on timeout poll returns null, which also fails the assertEquals.
     */
    private void connect(MqttAndroidClient client, boolean cleanSession) throws Exception {
        MqttConnectOptions options = credentials();
        options.setCleanSession(cleanSession);
        client.connect(options, null, listener);
        assertEquals("ok", results.poll(10, TimeUnit.SECONDS));
    }

    private void disconnect(MqttAndroidClient client) throws Exception {
        client.disconnect(null, listener);
        assertEquals("ok", results.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void aMessageTheClientDidNotTakeIsHandedAgainUntilACleanSession() throws Exception {
        MqttAndroidClient client = new MqttAndroidClient(app, "tcp://" + HOST + ":" + PORT,
                "AND_store_" + System.nanoTime());
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                // Recorded before the throw, so the queue shows every hand-over, whether refused
                // or taken.
                arrived.add(topic + " " + message);
                if (refuse.get()) {
                    throw new IllegalStateException("app busy");
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        client.setTraceCallback(new MqttTraceHandler() {
            @Override
            public void traceDebug(String tag, String message) {
                traces.add(message);
            }

            @Override
            public void traceError(String tag, String message) {
            }

            @Override
            public void traceException(String tag, String message, Exception e) {
                traces.add(message + ": " + e.getMessage());
            }
        });
        connect(client, false);
        // The first debug trace must be the connect line; taking it here keeps the later trace
        // check in step.
        assertEquals("connect to tcp://" + HOST + ":" + PORT, traces.poll(10, TimeUnit.SECONDS));
        client.subscribe(new String[]{"store/t"}, new int[]{1}, null, listener);
        assertEquals("ok", results.poll(10, TimeUnit.SECONDS));
        MqttClient peer = peer("peer-store");

        peer.publish("store/t", "m1".getBytes(), 1, false);
        assertEquals("store/t m1", arrived.poll(10, TimeUnit.SECONDS));
        assertEquals("messageArrived failed: app busy", traces.poll(10, TimeUnit.SECONDS));
        // From now on messages are accepted. Reconnecting with the same session hands the refused
        // m1 again, and this time it is taken.
        refuse.set(false);
        disconnect(client);
        connect(client, false);
        assertEquals("store/t m1", arrived.poll(10, TimeUnit.SECONDS));
        disconnect(client);
        // Once taken, m1 is not handed a third time; nothing arrives within 500 ms.
        connect(client, false);
        assertNull(arrived.poll(500, TimeUnit.MILLISECONDS));

        refuse.set(true);
        // m2 is refused and left untaken; the clean-session reconnect below discards it, so it
        // never comes back.
        peer.publish("store/t", "m2".getBytes(), 1, false);
        assertEquals("store/t m2", arrived.poll(10, TimeUnit.SECONDS));
        disconnect(client);
        connect(client, true);
        assertNull(arrived.poll(500, TimeUnit.MILLISECONDS));
        disconnect(client);
    }
}
