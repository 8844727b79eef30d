package renranex.cloud.kit.mqtt.service;

/**
 * Status of an operation
 */
enum Status {
    /**
     * Outcome of an operation; NO_RESULT is separate from both OK and ERROR.
     */
    OK,
    ERROR,
    NO_RESULT
}
