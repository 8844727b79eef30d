/*
 * Receives debug, error and exception trace messages, each with a tag.
 */
package renranex.cloud.kit.mqtt.service;

public interface MqttTraceHandler {
    void traceDebug(String tag, String message);
    void traceError(String tag, String message);
    void traceException(String tag, String message, Exception e);
}
