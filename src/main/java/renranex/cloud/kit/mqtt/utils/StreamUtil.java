/*
 * Closes streams quietly in finally blocks, so a failing close cannot replace an outcome that is
 * already decided.
 */
package renranex.cloud.kit.mqtt.utils;

import java.io.Closeable;

public class StreamUtil {

    /**
     * Closes the stream and ignores any error; null is allowed.
     */
    public static void close(Closeable stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (Exception e) {
            // do nothing
        }
    }
}
