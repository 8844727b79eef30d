/*
 * Pairs an arrived MqttMessage with the topic it came on; both are fixed at construction, and
 * toString shows them together for logging.
 */
package renranex.cloud.kit.mqtt.modle;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * A message that arrived on a subscribed topic.
 */
public class ReceivedMessage {
    private final String topic;
    /**
     * Kept as given, so a change made through the returned MqttMessage shows here too.
     */
    private final MqttMessage message;

    public ReceivedMessage(String topic, MqttMessage message) {
        this.topic = topic;
        this.message = message;
    }

    public String getTopic() {
        return topic;
    }

    public MqttMessage getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ReceivedMessage{" +
                "topic='" + topic + '\'' +
                ", message=" + message +
                '}';
    }
}
