/*
 * Runs the kit end to end for manual runs. It builds a config from system properties, or leaves it
 * null so init fetches one. It then starts a Messager whose listener prints every callback, sends
 * the given messages once connected, waits, and shuts it down.
 */
package renranex.cloud.kit.msg;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import renranex.cloud.kit.mqtt.utils.HttpUtils;

/**
 * An app's use of the kit, run under Robolectric in place of a device; BrokerTestBase does the
 * system's part. Not a test: the test command leaves it out. Settings (-D):
 * example.type 1 or 2 (1); example.pad (pad-1); example.broker host:port, or none to take the
 * config from the config server at renranex.config.url; example.messages, comma-separated;
 * example.seconds to wait for what arrives (10).
 */
public class MessagerExample extends BrokerTestBase {

    @Test
    public void run() throws Exception {
        // Robolectric log lines, including the kit's debug output switched on next, go to standard
        // output.
        ShadowLog.stream = System.out;
        Messager.setDebug(true);
        ConnConfig conf = null;
        String broker = System.getProperty("example.broker");
        if (broker != null) {
            // The value must be host:port. With no colon, hostPort[1] throws
            // ArrayIndexOutOfBoundsException; a non-numeric port throws NumberFormatException.
            String[] hostPort = broker.split(":");
            conf = plainConfig(Integer.parseInt(hostPort[1]));
            conf.setHost(hostPort[0]);
        } else if (System.getProperty(HttpUtils.CONFIG_URL_PROPERTY) == null) {
            System.setProperty(HttpUtils.CONFIG_URL_PROPERTY, CONFIG_URL);
        }
        Messager messager = init(Integer.parseInt(System.getProperty("example.type", "1")), conf);
        CountDownLatch connected = new CountDownLatch(1);

        Messager.ICallback printer = new Messager.ICallback() {
            @Override
            public void onMessage(String topic, String message) {
                System.out.println("onMessage(" + topic + ", " + message + ")");
            }

            @Override
            public void onConnect(int code, String message) {
                System.out.println("onConnect(" + code + ", " + message + ")");
                connected.countDown();
            }

            @Override
            public void onClose(int code, String message) {
                System.out.println("onClose(" + code + ", " + message + ")");
            }

            @Override
            public void onFailure(int code, String message) {
                System.out.println("onFailure(" + code + ", " + message + ")");
            }
        };
        messager.addCallback(printer);
        messager.start(System.getProperty("example.pad", "pad-1"));
        long seconds = Long.parseLong(System.getProperty("example.seconds", "10"));
        // If no connect comes within the wait, nothing is sent and the run goes straight to
        // shutdown.
        if (connected.await(seconds, TimeUnit.SECONDS)) {
            // Give a peer started alongside the time to subscribe too.
            Thread.sleep(3000);
            // When the property is unset, split gives one empty string, which the isEmpty check
            // skips; empty items between commas are skipped the same way.
            for (String message : System.getProperty("example.messages", "").split(",")) {
                if (!message.isEmpty()) {
                    messager.send(message);
                }
            }
            Thread.sleep(seconds * 1000);
        }
        // After destory here, tearDown finds no instance, and its catch absorbs the
        // RuntimeException.
        messager.stop();
        messager.disconnect();
        messager.destory();
    }
}
