/*
 * Produces the MQTT connection settings (broker host and port, connect options and TLS material)
 * from a server request, a local properties cache or built-in defaults. load asks HttpUtils for a
 * config and compares its version with the cached one. For a newer config it downloads the
 * certificate files and then persists it with saveCache. loadCached reads that file back on top of
 * the defaults. ConnOpt and ConnTls hold the option and TLS parts, and ConnTls opens certificate
 * streams from cached files or raw resources. Builder starts from getDefault for callers that set
 * credentials or bundled certificates directly.
 */
package renranex.cloud.kit.msg;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import renranex.cloud.kit.mqtt.utils.FilePath;
import renranex.cloud.kit.mqtt.utils.HttpUtils;
import renranex.cloud.kit.mqtt.utils.Logger;
import renranex.cloud.kit.mqtt.utils.StreamUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnConfig {
    private static final String TAG = "ConnConfig";

    private static final String DEFAULT_HOST = "broker.example";
    private static final int DEFAULT_PORT = 9002;
    /**
     * The defaults are copied into each ConnOpt made by defaultConnOpt, and through it into
     * configs from getDefault, loadCached and Builder.
     */
    private static int DEFAULT_CONN_TIMEOUT = 30;
    private static int DEFAULT_CONN_KEEP_ALIVE = 200;
    /**
     * Only load and loadCached set version, from the server's response code or the cache file.
     * compare orders configs by it, and saveCache persists it.
     */
    private int version;
    private String host;
    private int port;

    private ConnOpt connOpt;
    private ConnTls connTls;

    /**
     * Both ConnOpt and ConnTls are always set here, so Builder and loadCached can use them without
     * null checks.
     */
    public static ConnConfig getDefault() {
        ConnConfig config = new ConnConfig();
        config.host = DEFAULT_HOST;
        config.port = DEFAULT_PORT;
        config.connOpt = ConnOpt.defaultConnOpt();
        config.connTls = ConnTls.defaultConnTls();
        return config;
    }

    /**
     * Never returns null. The result is a newer server config once its certificates are downloaded
     * and it is cached; otherwise the cached config; otherwise the defaults.
     */
    public static ConnConfig load(Context context) {
        Map<String, Object> respMap = HttpUtils.requestConfig();
        ConnConfig newConf = null;
        // The response map holds either an "error" entry or "data" plus "code", and the code
        // doubles as the config version.
        if (respMap.containsKey("error")) {
            Logger.error(TAG, respMap.get("error") + "");
        } else {
            // If the cast or the JSON constructor throws, newConf stays null, so only the cache or
            // the defaults can be returned.
            try {
                JSONObject dataObj = (JSONObject) respMap.get("data");
                newConf = new ConnConfig(dataObj);
                newConf.version = Integer.parseInt(respMap.get("code").toString());
            } catch (Exception e) {
                Logger.error(TAG, "load config: " + e.getMessage());
            }
        }
        if (newConf == null) {
            Logger.error(TAG, "new config is null");
        } else {
            Logger.info(TAG, "load config: " + newConf.toString());
        }
        // The cache is read even after a successful request, because its version decides whether
        // the new config is adopted.
        ConnConfig cache = loadCached(FilePath.getConfigFile(context));
        // cache.compare(newConf) is 1 only when the cached version is lower. For example, cache 3
        // and server 5 gives 1 and the new config is adopted. An equal or lower server version
        // keeps the cache.
        if (newConf != null && (cache == null || cache.compare(newConf) > 0)) {
            // save cache conf
            try {
                // certCa arrives as a download location. After the download it is replaced by the
                // local file path, so the cache points at the file.
                // An entry the server left out arrives as "" and is not downloaded.
                if (newConf.connTls != null && newConf.connTls.certCa != null
                        && !newConf.connTls.certCa.isEmpty()) {
                    String caCertPem = FilePath.getCertCaFile(context);
                    // A result of zero or less aborts the whole update, so a config is never
                    // cached with an unusable certificate location.
                    int result = HttpUtils.download(newConf.connTls.certCa, caCertPem);
                    if (result <= 0) {
                        throw new RuntimeException("download cert ca error");
                    }
                    newConf.connTls.certCa = caCertPem;
                }
                if (newConf.connTls != null && newConf.connTls.certClient != null
                        && !newConf.connTls.certClient.isEmpty()) {
                    String clientCertPem = FilePath.getCertClientFile(context);
                    int result = HttpUtils.download(newConf.connTls.certClient, clientCertPem);
                    if (result <= 0) {
                        throw new RuntimeException("download cert client error");
                    }
                    newConf.connTls.certClient = clientCertPem;
                }
                saveCache(FilePath.getConfigFile(context), newConf);
                cache = newConf;
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }
        // Reached when no new config was adopted and no readable cache file exists.
        if (cache == null) {
            cache = getDefault();
        }
        return cache;
    }

    /**
     * Writes the keys that loadCached reads back. Properties rejects null values, so every string
     * put here must be non-null. Configs from the JSON constructor meet this because optString
     * yields "" for missing keys. Failures are rethrown so that load keeps the old cache.
     */
    private static void saveCache(String filePath, ConnConfig config) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(filePath);
            Properties props = new Properties();
            props.put("version", String.valueOf(config.version));

            if (config.host != null) props.put("host", config.host);
            // A port of 0 or less, which optInt gives for a missing port, is left out. A reload
            // then keeps the default port from getDefault.
            if (config.port > 0) props.put("port", String.valueOf(config.port));

            if (config.getConnOpt() != null) {
                ConnOpt opt = config.getConnOpt();
                // cleansession is not stored, so after a reload it comes back as true from
                // defaultConnOpt.
                props.put("opt-timeout", String.valueOf(opt.timeout));
                props.put("opt-keepalive", String.valueOf(opt.keepalive));
                props.put("opt-autoreconnect", String.valueOf(opt.autoreconnect));
                props.put("opt-user",opt.user);
                props.put("opt-psw",opt.psw);
            }

            if (config.getConnTls() != null) {
                ConnTls tls = config.getConnTls();
                // tls-enable tells loadCached whether to rebuild a ConnTls from the tls- keys.
                props.put("tls-enable", String.valueOf(true));
                props.put("tls-type", tls.type);
                props.put("tls-algorithm", tls.algorithm);
                props.put("tls-protocol", tls.protocol);
                props.put("tls-certPsw", tls.certPsw);
                // By this point these hold the local files that load downloaded to, or "" when the
                // server sent no location.
                props.put("tls-caPath", tls.certCa);
                props.put("tls-clientPath", tls.certClient);
            } else {
                props.put("tls-enable", String.valueOf(false));
            }
            props.store(fileOutputStream, null);
        } catch (Exception e) {
            Logger.error(TAG, e);
            throw new RuntimeException("save config err: " + e.getMessage());
        } finally {
            StreamUtil.close(fileOutputStream);
        }
    }

    /**
     * Returns null when the file is missing or any stored number fails to parse, and load treats
     * that as no cache. Otherwise it starts from getDefault and overwrites only the keys found in
     * the file.
     */
    private static ConnConfig loadCached(String filePath) {
        FileInputStream fileInputStream = null;
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                Logger.error(TAG, "load cache config file not exists return");
                return null;
            }
            fileInputStream = new FileInputStream(file);
            Properties prop = new Properties();
            prop.load(fileInputStream);

            ConnConfig config = getDefault();

            // A file with no version key leaves version at 0, so any server config with a code
            // above 0 replaces it.
            Object version = prop.get("version");
            if (version != null) {
                config.version = Integer.parseInt(version + "");
            }

            String host = prop.getProperty("host", null);
            if (host != null) config.setHost(host);
            String port = prop.getProperty("port", null);
            if (port != null) config.setPort(Integer.parseInt(port));

            // connOpt
            ConnOpt connOpt = ConnOpt.defaultConnOpt();
            String opt_timeout = prop.getProperty("opt-timeout", null);
            if (opt_timeout != null) connOpt.setTimeout(Integer.parseInt(opt_timeout));
            String opt_keepalive = prop.getProperty("opt-keepalive", null);
            if (opt_keepalive != null) connOpt.setKeepalive(Integer.parseInt(opt_keepalive));
            String opt_autoreconnect = prop.getProperty("opt-autoreconnect", null);
            if (opt_autoreconnect != null) connOpt.setAutoreconnect(Boolean.parseBoolean(opt_autoreconnect));
            String opt_user = prop.getProperty("opt-user", null);
            if (opt_user != null) connOpt.setUser(opt_user);
            String opt_psw = prop.getProperty("opt-psw", null);
            if (opt_psw != null) connOpt.setPsw(opt_psw);
            config.setConnOpt(connOpt);

            // tls
            String tlsEnable = prop.getProperty("tls-enable", null);
            // Only "true" rebuilds the ConnTls. A missing or false flag leaves the default ConnTls
            // that getDefault set.
            if (tlsEnable != null) {
                boolean tlsEnableBool = Boolean.parseBoolean(tlsEnable);
                if (tlsEnableBool) {
                    ConnTls connTls = ConnTls.defaultConnTls();
                    String tls_type = prop.getProperty("tls-type", null);
                    if (tls_type != null) connTls.setType(tls_type);
                    String tls_algorithm = prop.getProperty("tls-algorithm", null);
                    if (tls_algorithm != null) connTls.setAlgorithm(tls_algorithm);
                    String tls_protocol = prop.getProperty("tls-protocol", null);
                    if (tls_protocol != null) connTls.setProtocol(tls_protocol);
                    String tls_certPsw = prop.getProperty("tls-certPsw", null);
                    if (tls_certPsw != null) connTls.setCertPsw(tls_certPsw);
                    String tls_caPath = prop.getProperty("tls-caPath", null);
                    if (tls_caPath != null) connTls.setCertCa(tls_caPath);
                    String tls_clientPath = prop.getProperty("tls-clientPath", null);
                    if (tls_clientPath != null) connTls.setCertClient(tls_clientPath);
                    config.setConnTls(connTls);
                }
            }
            return config;
        } catch (Exception e) {
            Logger.error(TAG, "loadCached error " + e.getMessage());
        } finally {
            StreamUtil.close(fileInputStream);
        }
        return null;
    }

    /**
     * Fields are public, and the JSON constructor fills them directly from the server's "opt"
     * object without the setters.
     */
    public static class ConnOpt {
        public int timeout;
        public int keepalive;
        public boolean cleansession;
        public boolean autoreconnect = true;
        public String user;
        public String psw;

        public static ConnOpt defaultConnOpt() {
            ConnOpt connOpt = new ConnOpt();
            connOpt.timeout = DEFAULT_CONN_TIMEOUT;
            connOpt.keepalive = DEFAULT_CONN_KEEP_ALIVE;
            connOpt.cleansession = true;
            connOpt.autoreconnect = true;
            return connOpt;
        }

        public void setUser(String user) {
            this.user = user;
        }

        public void setPsw(String psw) {
            this.psw = psw;
        }

        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }

        public void setKeepalive(int keepalive) {
            this.keepalive = keepalive;
        }

        public void setCleansession(boolean cleansession) {
            this.cleansession = cleansession;
        }

        public void setAutoreconnect(boolean autoreconnect) {
            this.autoreconnect = autoreconnect;
        }

        /**
         * Leaves out user and psw, so the config line logged by load holds no credentials.
         */
        @Override
        public String toString() {
            return "ConnOpt{" +
                    "timeout=" + timeout +
                    ", keepalive=" + keepalive +
                    ", cleansession=" + cleansession +
                    ", autoreconnect=" + autoreconnect +
                    '}';
        }
    }

    /**
     * certCa and certClient hold download locations when parsed from JSON, and local file paths
     * after load or loadCached. certRaw holds two raw resource ids, the CA at index 0 and the
     * client certificate at index 1, which are used when no file is found.
     */
    public static class ConnTls {
        private String type = "";
        private String algorithm = "";
        private String protocol = "";
        private String certPsw = "";
        private String certClient;
        private String certCa;
        private int[] certRaw;

        public static ConnTls defaultConnTls() {
            ConnTls connTls = new ConnTls();
            connTls.type = "BKS";
            connTls.algorithm = "X509";
            connTls.protocol = "TLSv1.2";
            connTls.certPsw = "";
            return connTls;
        }

        public void setCertRawRes(int cacertRaw, int clicertRaw) {
            this.certRaw = new int[]{cacertRaw, clicertRaw};
        }

        public int[] getCertRaw() {
            return certRaw;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        public void setAlgorithm(String algorithm) {
            this.algorithm = algorithm;
        }

        public String getAlgorithm() {
            return algorithm;
        }

        public void setProtocol(String protocol) {
            this.protocol = protocol;
        }

        public String getProtocol() {
            return protocol;
        }

        public void setCertPsw(String certpsw) {
            this.certPsw = certpsw;
        }

        public String getCertPsw() {
            return certPsw;
        }

        public void setCertCa(String certCa) {
            this.certCa = certCa;
        }

        public String getCertCa() {
            return certCa;
        }

        public void setCertClient(String certClient) {
            this.certClient = certClient;
        }

        public String getCertClient() {
            return certClient;
        }

        /**
         * The certificate password is printed as *** so logged configs do not reveal it.
         */
        @Override
        public String toString() {
            return "ConnTls{" +
                    "type='" + type + '\'' +
                    ", algorithm='" + algorithm + '\'' +
                    ", protocol='" + protocol + '\'' +
                    ", certPsw='***'" +
                    ", certClient='" + certClient + '\'' +
                    ", certCa='" + certCa + '\'' +
                    ", certRaw=" + Arrays.toString(certRaw) +
                    '}';
        }

        /**
         * Tries the file at certCa first, then raw resource certRaw[0], and returns null when
         * neither is available. Exceptions are printed and treated as unavailable. The caller must
         * close the returned stream.
         */
        public InputStream readCa(Context context) {
            try {
                if (this.certCa != null) {
                    File file = new File(certCa);
                    if (file.exists()) {
                        return new FileInputStream(file);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The length check matches setCertRawRes, which always stores exactly two ids.
                if (this.certRaw != null && this.certRaw.length == 2) {
                    return context.getResources().openRawResource(this.certRaw[0]);
                } else return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Same order as readCa, using the certClient file and then raw resource certRaw[1].
         */
        public InputStream readClient(Context context) {
            try {
                if (this.certClient != null) {
                    File file = new File(certClient);
                    if (file.exists()) {
                        return new FileInputStream(file);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (this.certRaw != null && this.certRaw.length == 2) {
                    return context.getResources().openRawResource(this.certRaw[1]);
                } else return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Missing keys take the org.json opt defaults: 0 for port, timeout and keepalive, and "" for
     * strings. Without an "opt" or "tls" object that part stays null, and saveCache then writes
     * tls-enable false. version is not read here; load sets it from the response code.
     */
    public ConnConfig(JSONObject object) throws JSONException {
        this.host = object.optString("host");
        this.port = object.optInt("port");
        if (object.has("opt")) {
            JSONObject optObject = object.getJSONObject("opt");
            ConnOpt connOpt = new ConnOpt();
            connOpt.timeout = optObject.optInt("timeout");
            connOpt.keepalive = optObject.optInt("keepalive");
            // Server configs always get autoreconnect on. cleansession is true only when "clean"
            // is 1, so a missing key gives false.
            connOpt.autoreconnect = true;
            connOpt.cleansession = optObject.optInt("clean") == 1;
            connOpt.user = optObject.optString("user");
            connOpt.psw = optObject.optString("psw");
            this.connOpt = connOpt;
        }
        if (object.has("tls")) {
            JSONObject tlsObject = object.getJSONObject("tls");
            ConnTls connTls = new ConnTls();
            connTls.type = tlsObject.optString("type");
            connTls.algorithm = tlsObject.optString("algorithm");
            connTls.protocol = tlsObject.optString("protocol");
            // These are still download locations here; load swaps them for local paths after
            // downloading.
            connTls.certCa = tlsObject.optString("cert-ca");
            connTls.certClient = tlsObject.optString("cert-client");
            connTls.certPsw = tlsObject.optString("cert-psw");
            this.connTls = connTls;
        }
    }

    public ConnConfig() {
    }

    public void setConnTls(ConnTls connTls) {
        this.connTls = connTls;
    }

    public ConnTls getConnTls() {
        return connTls;
    }

    public void setConnOpt(ConnOpt connOpt) {
        this.connOpt = connOpt;
    }

    public ConnOpt getConnOpt() {
        return connOpt;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    /**
     * Starts from getDefault, so the setters can rely on getConnTls and getConnOpt being non-null.
     * create returns the same instance each time, so later setter calls change a config already
     * handed out.
     */
    public static class Builder {
        private ConnConfig connConfig = ConnConfig.getDefault();

        public Builder setCertRawRes(int cacertRaw, int clicertRaw) {
            connConfig.getConnTls().setCertRawRes(cacertRaw, clicertRaw);
            return this;
        }

        public Builder setOptUserPsw(String user, String psw) {
            connConfig.getConnOpt().setUser(user);
            connConfig.getConnOpt().setPsw(psw);
            return this;
        }

        public ConnConfig create() {
            return connConfig;
        }
    }

    @Override
    public String toString() {
        return "ConnConfig{" +
                "host='" + host + '\'' +
                ", port=" + port +
                ", connOpt=" + connOpt +
                ", connTls=" + connTls +
                '}';
    }

    /**
     * Returns 1 when the argument has a higher version and should replace this one, 0 when the
     * versions are equal, and -1 when the argument's version is lower or it is null. For example,
     * this at 2 and the argument at 4 gives 1.
     */
    public int compare(ConnConfig config) {
        if (config == null) return -1;
        if (this.version == config.version) {
            return 0;
        } else {
            return this.version < config.version ? 1 : -1;
        }
    }
}
