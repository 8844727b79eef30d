/*
 * Builds absolute paths in the app's private files directory for a cached config file and two
 * certificate files; nothing is created or checked here.
 */
package renranex.cloud.kit.mqtt.utils;

import android.content.Context;

import java.io.File;

/**
 * Paths of the cached config and of the downloaded certificates, in the app's files folder.
 */
public class FilePath {

    public static String getConfigFile(Context context) {
        return path(context, "conn_config.properties");
    }

    public static String getCertCaFile(Context context) {
        return path(context, "cert_ca");
    }

    public static String getCertClientFile(Context context) {
        return path(context, "cert_client");
    }

    private static String path(Context context, String name) {
        // The names are fixed, so repeated calls give the same path.
        return new File(context.getFilesDir(), name).getAbsolutePath();
    }
}
