/*
 * Runs DatabaseMessageStore against the Robolectric application context and checks in one pass
 * that rows come back per handle in insertion order, that a discard needs the matching handle and
 * works only once, and that clearing one handle leaves the others alone.
 */
package renranex.cloud.kit.mqtt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {

    /**
     * Renders each message as "handle topic payload"; MqttMessage's toString prints the payload as
     * text, so the payload "one" reads back as one.
     */
    private static List<String> topics(Iterator<MessageStore.StoredMessage> messages) {
        List<String> topics = new ArrayList<>();
        messages.forEachRemaining(m -> topics.add(m.getClientHandle() + " " + m.getTopic() + " " + m.getMessage()));
        return topics;
    }

    @Test
    public void messagesStayInOrderPerHandleUntilDiscardedOrCleared() {
        MessageStore store = new DatabaseMessageStore(RuntimeEnvironment.getApplication());
        String first = store.storeArrived("a", "t/1", new MqttMessage("one".getBytes()));
        store.storeArrived("b", "t/2", new MqttMessage("two".getBytes()));
        store.storeArrived("a", "t/3", new MqttMessage("three".getBytes()));
        assertEquals(List.of("a t/1 one", "a t/3 three"), topics(store.getAllArrivedMessages("a")));

        // first belongs to handle a: discarding it as b finds no row; as a it succeeds once, and
        // after that the row is gone.
        assertFalse(store.discardArrived("b", first));
        assertTrue(store.discardArrived("a", first));
        assertFalse(store.discardArrived("a", first));
        assertEquals(List.of("a t/3 three"), topics(store.getAllArrivedMessages("a")));

        store.clearArrivedMessages("a");
        assertEquals(List.of(), topics(store.getAllArrivedMessages("a")));
        assertEquals(List.of("b t/2 two"), topics(store.getAllArrivedMessages("b")));
        store.close();
    }
}
