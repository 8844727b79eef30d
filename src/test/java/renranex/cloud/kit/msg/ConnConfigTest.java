/*
 * Checks where ConnConfig.load gets its config from: the config served over HTTP at the URL in the
 * config property, then the cached properties file, then a built-in default. It also checks that
 * TLS settings from the served config are carried through into real connections. Each test starts
 * with the property pointing at the local config server, because some tests change it.
 */
package renranex.cloud.kit.msg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import renranex.cloud.kit.mqtt.utils.FilePath;
import renranex.cloud.kit.mqtt.utils.HttpUtils;

public class ConnConfigTest extends BrokerTestBase {

    @Before
    public void useTheConfigServerStandIn() {
        System.setProperty(HttpUtils.CONFIG_URL_PROPERTY, CONFIG_URL);
    }

    /**
     * Rewrites one key of the cached properties file in place. The file must already exist, so
     * this is called only after a load has written it; store drops any comments the file had.
     */
    private void editCache(String key, String value) throws Exception {
        String path = FilePath.getConfigFile(app);
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(path)) {
            props.load(in);
        }
        props.setProperty(key, value);
        try (FileOutputStream out = new FileOutputStream(path)) {
            props.store(out, null);
        }
    }

    @Test
    public void loadKeepsTheNewestConfigThenTheCacheThenTheDefault() throws Exception {
        // Debug logging is on during this load, so the next check covers debug lines too: the
        // certificate password must appear in no log.
        Messager.setDebug(true);
        ConnConfig served = ConnConfig.load(app);
        Messager.setDebug(false);
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> String.valueOf(log.msg).contains("kitpass")));
        assertEquals("127.0.0.1", served.getHost());
        assertEquals(TLS_PORT, served.getPort());
        // The served certificate paths are replaced by the app's own files, and the client file
        // holds the same bytes as the copy in TLS_DIR.
        assertEquals(FilePath.getCertCaFile(app), served.getConnTls().getCertCa());
        assertEquals(FilePath.getCertClientFile(app), served.getConnTls().getCertClient());
        assertArrayEquals(Files.readAllBytes(Paths.get(TLS_DIR, "client.p12")),
                Files.readAllBytes(Paths.get(served.getConnTls().getCertClient())));

        // The served version is 2: the same version in the cache keeps the cache.
        editCache("host", "cached.example");
        assertEquals("cached.example", ConnConfig.load(app).getHost());
        // With the cached version below the served one, load takes the served config again, so the
        // host returns to the served value.
        editCache("version", "1");
        assertEquals("127.0.0.1", ConnConfig.load(app).getHost());

        // The URL now points at a port the test expects no server on. load falls back to the
        // cache, and the cache keeps its TLS settings.
        System.setProperty(HttpUtils.CONFIG_URL_PROPERTY, "http://127.0.0.1:18089/config.json");
        editCache("host", "cached.example");
        ConnConfig cached = ConnConfig.load(app);
        assertEquals("cached.example", cached.getHost());
        assertEquals(FilePath.getCertCaFile(app), cached.getConnTls().getCertCa());
        assertEquals("PKCS12", cached.getConnTls().getType());

        // With neither a cache file nor a server, load returns the built-in default.
        assertTrue(new File(FilePath.getConfigFile(app)).delete());
        ConnConfig fallback = ConnConfig.load(app);
        assertEquals("broker.example", fallback.getHost());
        assertEquals(9002, fallback.getPort());
    }

    @Test
    public void aTlsBlockWithoutAClientCertificateIsKept() throws Exception {
        // The body has a TLS block that names only a CA certificate; the block must survive
        // without a client certificate.
        byte[] body = ("{\"code\": 3, \"data\": {\"host\": \"no-client.example\", \"tls\": "
                + "{\"type\": \"PKCS12\", \"cert-ca\": \"http://127.0.0.1:18080/ca.p12\"}}}").getBytes();
        // Port 0 picks a free port, which is read back through getAddress when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
        server.createContext("/", exchange -> {
            // The length sent equals body.length, so the client reads exactly these bytes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            System.setProperty(HttpUtils.CONFIG_URL_PROPERTY,
                    "http://" + HOST + ":" + server.getAddress().getPort() + "/config.json");
            ConnConfig served = ConnConfig.load(app);
            assertEquals("no-client.example", served.getHost());
            assertEquals(FilePath.getCertCaFile(app), served.getConnTls().getCertCa());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void initWithoutConfigConnectsOverTlsThroughTheServedConfig() throws Exception {
        // Type 2 with no config makes init fetch the served config, which names the TLS port. The
        // peer publishes on the plain port, so the message shows both listeners feed one broker.
        Messager messager = init(2, null);
        Recorder recorder = new Recorder();
        messager.addCallback(recorder);
        messager.start("pad-2");
        assertEquals("connect 1 connect success", recorder.await("connect"));
        peer("peer-tls").publish("KPM/CLI/pad-2", "secure".getBytes(), 1, false);
        assertEquals("message KPM/CLI/pad-2 secure", recorder.await("message"));
    }

    @Test
    public void aClientCertificateThatTheCaDidNotSignIsRefused() throws Exception {
        // Starts from the default and points it at the TLS port, with the real CA but the client
        // certificate in rogue.p12.
        ConnConfig conf = ConnConfig.getDefault();
        conf.setHost(HOST);
        conf.setPort(TLS_PORT);
        ConnConfig.ConnTls tls = conf.getConnTls();
        tls.setType("PKCS12");
        tls.setAlgorithm("PKIX");
        tls.setCertPsw("kitpass");
        tls.setCertCa(TLS_DIR + "ca.p12");
        tls.setCertClient(TLS_DIR + "rogue.p12");
        Messager messager = init(1, conf);
        Recorder recorder = new Recorder();
        messager.addCallback(recorder);
        messager.start("pad-6");
        // An empty prefix takes the first event of any kind, so a connect arriving first also
        // fails the test.
        assertTrue(recorder.await("").startsWith("failure 401 "));
    }
}
