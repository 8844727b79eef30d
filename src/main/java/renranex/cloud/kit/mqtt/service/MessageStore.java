package renranex.cloud.kit.mqtt.service;

import java.util.Iterator;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Interface for message stores. A message store is used to persist messages
 * while they are in the process of being delivered.
 */
interface MessageStore {

    /**
     * Stores an 'arrived' message.
     *
     * @param clientHandle the clientHandle that the message came from.
     * @param message      the message to store.
     * @return an identifier for the message, so that it can be removed when
     * the application indicates.
     */
    String storeArrived(String clientHandle, String topic, MqttMessage message);

    /**
     * Deletes an 'arrived' message from the store.
     *
     * @param clientHandle the clientHandle that the message came from.
     * @param id           the identifier for the message.
     * @return true if the message existed and was deleted.
     */
    boolean discardArrived(String clientHandle, String id);

    /**
     * Returns all the arrived messages in the order they were received.
     *
     * @return all the arrived messages in the order they were received.
     */
    Iterator<StoredMessage> getAllArrivedMessages(String clientHandle);


    void clearArrivedMessages(String clientHandle);

    /**
     * Closes the message store. It can be assumed that no further
     * requests will be made on the message store once this method is
     * invoked.
     */
    void close();

    /**
     * One entry from getAllArrivedMessages; its message id is what discardArrived takes.
     */
    interface StoredMessage {
        String getMessageId();

        String getClientHandle();

        String getTopic();

        MqttMessage getMessage();
    }

}
