/*
 * Holds a topic filter and its QoS, both fixed at construction, plus a connection handle that can
 * be set later.
 */
package renranex.cloud.kit.mqtt.modle;

/**
 * A topic filter with the QoS to subscribe at, and the handle of the connection that holds it.
 */
public class Subscription {
    private final String topic;
    private final int qos;
    /**
     * Stays null until setClientHandle is called, and toString prints it as null until then.
     */
    private String clientHandle;

    public Subscription(String topic, int qos) {
        this.topic = topic;
        this.qos = qos;
    }

    public String getTopic() {
        return topic;
    }

    public int getQos() {
        return qos;
    }

    public void setClientHandle(String clientHandle) {
        this.clientHandle = clientHandle;
    }

    @Override
    public String toString() {
        return "Subscription{" +
                "topic='" + topic + '\'' +
                ", qos=" + qos +
                ", clientHandle='" + clientHandle + '\'' +
                '}';
    }
}
