/*
 * Listener that Connection notifies of incoming messages and of connect, disconnect, publish and
 * subscribe results; Connection holds it only weakly.
 */
package renranex.cloud.kit.mqtt.connect;

import renranex.cloud.kit.mqtt.modle.ReceivedMessage;

public interface IConnectionCallback {
    void onMessageReceived(ReceivedMessage msg);

    void onConnectSuccess();

    void onConnectFailure(String err);

    /**
     * Also called when the connection is lost.
     */
    void onDisconnectSuccess();

    void onDisconnectFailure(String err);

    void onPublishSuccess(String topic, String message);

    void onPublishFailure(String topic, String message, String err);

    void onSubscribeSuccess(String[] topic);

    void onSubscribeFailure(String[] topic, String err);
}
