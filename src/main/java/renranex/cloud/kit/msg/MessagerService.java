/*
 * Exposes MqttService under this package, adding no behaviour.
 */
package renranex.cloud.kit.msg;

import renranex.cloud.kit.mqtt.service.MqttService;

public class MessagerService extends MqttService {
}
