/*
 * Tests how the JDBC driver finds a Trino coordinator through hsbroker. It parses the discovery
 * parameters in the connection URI, reads broker addresses from ZooKeeper, asks a broker for a
 * tenant's cluster and turns the coordinator URL into a trino URI. It also covers authentication
 * rules, error messages per HTTP status, and HTTPS. One ZooKeeper TestingServer and one
 * HsBrokerStandIn are started for the whole class and shared by its tests. The broker keeps
 * per-tenant state across tests, so tests that expect a fresh INIT state each use their own tenant
 * (tenant3, tenant4). Other tests run a short-lived HttpServer or HttpsServer on a free loopback
 * port with canned replies.
 */
package io.trino.jdbc.$internal.com.huawei.hetu.hsbrokerclient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import io.trino.jdbc.$internal.com.huawei.hetu.highavailability.HighAvailabilityConfig;
import io.trino.jdbc.$internal.com.huawei.hetu.highavailability.zookeeper.ZooKeeperHelper;
import io.trino.jdbc.$internal.org.apache.zookeeper.CreateMode;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HsBrokerClientTest
{
    private static final String COORDINATOR = "http://localhost:8443";

    /**
     * Shared by all tests: created in startBroker and closed in stopBroker.
     */
    private static TestingServer zooKeeper;
    private static HsBrokerStandIn broker;

    @BeforeAll
    static void startBroker()
            throws Exception
    {
        zooKeeper = new TestingServer();
        // Port 0 lets the system choose a free port. The namespace "hsbroker" must equal the
        // zooKeeperNamespace used by uri() and config(), or the broker is not found. A tenant
        // outside this set gets a 403 from the broker.
        broker = new HsBrokerStandIn(zooKeeper.getConnectString(), "hsbroker", 0, List.of(COORDINATOR),
                Set.of("tenant1", "tenant2", "tenant3", "tenant4"));
    }

    @AfterAll
    static void stopBroker()
            throws Exception
    {
        // The broker goes first, so its ZooKeeper session can close while the server it talks to
        // is still running.
        broker.close();
        zooKeeper.close();
    }

    @Test
    void findsTheCoordinatorThroughTheBrokersInZooKeeperOnceTheClusterIsCreated()
            throws Exception
    {
        // The config comes from the URI alone: discovery mode zooKeeper and namespace hsbroker,
        // where the shared broker registered itself.
        HsBrokerClientConfig config = HsBrokerClientUtils.parseHsBrokerClientConfig(uri("zooKeeper", "hsbroker"));
        config.setProperties(properties(Map.of("user", "alice", "tenant", "tenant1")));
        // tenant1 is INIT on the broker until created. The broker then answers CREATING for two
        // state polls and RUNNING only after that. So a coordinator URI here means the call
        // created the cluster and polled until it ran.
        assertEquals(URI.create("trino://localhost:8443/hive/default?SSL=false"), HsBrokerClientUtils.getCoordinatorFromHsBroker(config));

        // "unknown" is not among the broker's tenants, so the broker answers 403.
        config.setProperties(properties(Map.of("user", "alice", "tenant", "unknown")));
        HsBrokerClientException forbidden = assertThrows(HsBrokerClientException.class, () -> HsBrokerClientUtils.getCoordinatorFromHsBroker(config));
        assertTrue(forbidden.getMessage().startsWith("Get cluster failed, the reasons may be:"));
    }

    @Test
    void rejectsMissingOrUnsupportedDiscoveryParameters()
    {
        // An absent parameter and an empty namespace both give this same message.
        String required = "serviceDiscoveryMode and zooKeeperNamespace are required.";
        assertEquals(required, assertThrows(HsBrokerClientException.class,
                () -> HsBrokerClientUtils.parseHsBrokerClientConfig(URI.create("trino://localhost:2181/hive"))).getMessage());
        assertEquals(required, assertThrows(HsBrokerClientException.class,
                () -> HsBrokerClientUtils.parseHsBrokerClientConfig(uri("zooKeeper", ""))).getMessage());
        assertEquals("Unsupported service mode: etcd", assertThrows(HsBrokerClientException.class,
                () -> HsBrokerClientUtils.parseHsBrokerClientConfig(uri("etcd", "hsbroker"))).getMessage());
    }

    @Test
    void givenBrokerListDropsEachBrokerThatFailed()
            throws Exception
    {
        HsBrokerClientConfig config = config(Map.of("user", "alice", "tenant", "tenant2"));
        // The list must be mutable because the call removes each broker that failed. closedPort()
        // gives an address where nothing listens.
        List<URI> brokers = new ArrayList<>(List.of(closedPort(), broker.getUri()));
        assertEquals(URI.create("trino://localhost:8443/hive/default?SSL=false"), HsBrokerClientUtils.getCoordinatorFromHsBroker(config, brokers));
        // The working broker stays in the list after the closed one is removed.
        assertTrue(brokers.contains(broker.getUri()));

        // With every broker failing, the call throws UncheckedIOException and leaves the list
        // empty.
        List<URI> failing = new ArrayList<>(List.of(closedPort(), closedPort()));
        assertThrows(UncheckedIOException.class, () -> HsBrokerClientUtils.getCoordinatorFromHsBroker(config, failing));
        assertTrue(failing.isEmpty());
    }

    @Test
    void closesTheZooKeeperConnectionWhenTheBrokersCannotBeRead()
            throws Exception
    {
        // Writes a broker node under environment "unreadable" whose data is not descriptor JSON,
        // so reading the brokers must fail. The writer is closed before the read, so its threads
        // are not counted below.
        ZooKeeperHelper writer = new ZooKeeperHelper(new HighAvailabilityConfig().setZooKeeperAddress(zooKeeper.getConnectString()).setEnvironment("unreadable"));
        writer.createNode(writer.getEnvironmentZNodePath("broker"), "not a descriptor", CreateMode.PERSISTENT);
        writer.close();
        HsBrokerClientConfig config = HsBrokerClientUtils.parseHsBrokerClientConfig(uri("zooKeeper", "unreadable"));
        // read in a thread of its own, so that the ZooKeeper client's threads carry its name
        FutureTask<URI> reading = new FutureTask<>(() -> HsBrokerClientUtils.getCoordinatorFromHsBroker(config));
        // The thread name "unreadable" is the prefix that zooKeeperThreadsOf looks for.
        new Thread(reading, "unreadable").start();
        // Whatever the read throws arrives wrapped in ExecutionException.
        assertThrows(ExecutionException.class, reading::get);
        // Waits up to 50 × 100 ms = 5 s, because the client's threads may end a little after the
        // failure.
        for (int i = 0; i < 50 && zooKeeperThreadsOf("unreadable") > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, zooKeeperThreadsOf("unreadable"));
    }

    @Test
    void aStoppedClusterIsCreatedAgainAndItsOldCoordinatorsAreNotUsed()
            throws Exception
    {
        // Counts state queries: the first one answers STOPPED, and every later one answers
        // RUNNING.
        AtomicInteger stateQueries = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> sendJson(exchange, exchange.getRequestURI().getPath().endsWith("/create") ? "{\"state\":\"CREATING\"}"
                : stateQueries.getAndIncrement() == 0 ? "{\"state\":\"STOPPED\",\"urls\":[\"http://stale:8443\"]}"
                : "{\"state\":\"RUNNING\",\"urls\":[\"" + COORDINATOR + "\"]}"));
        server.start();
        try {
            List<URI> brokers = new ArrayList<>(List.of(URI.create("http://127.0.0.1:" + server.getAddress().getPort())));
            assertEquals(URI.create("trino://localhost:8443/hive/default?SSL=false"),
                    HsBrokerClientUtils.getCoordinatorFromHsBroker(config(Map.of("user", "alice", "tenant", "tenant1")), brokers));
        }
        finally {
            // stop(0) stops at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    void originalQueryLosesOnlyTheDiscoveryParameters()
            throws Exception
    {
        // Discovery parameters may sit between ordinary ones; zooKeeperServerPrincipal counts as
        // one of them.
        URI uri = URI.create("trino://localhost:2181/hive?serviceDiscoveryMode=zooKeeper&SSL=true"
                + "&zooKeeperNamespace=hsbroker&zooKeeperServerPrincipal=zookeeper/hadoop&user=alice");
        // SSL and user are kept in their original order; the three discovery parameters are
        // removed.
        assertEquals("SSL=true&user=alice", HsBrokerClientUtils.getOriginalUriQuery(uri));
        // When only discovery parameters were present, the result is null rather than an empty
        // string.
        assertNull(HsBrokerClientUtils.getOriginalUriQuery(URI.create("trino://localhost:2181/hive?serviceDiscoveryMode=zooKeeper")));
    }

    @Test
    void createsTheClusterAndReadsItsCoordinators()
            throws Exception
    {
        // No tenant property here: the tenant is passed on each call instead.
        HsBrokerClient client = new HsBrokerClient(broker.getUri(), config(Map.of("user", "alice")));
        // INIT proves that no other test has created tenant3 on the shared broker.
        assertEquals(ServerState.INIT, client.getCoordinatorsInfo("tenant3").getState());
        assertTrue(client.createCoordinators("tenant3"));
        // After create, the broker holds CREATING for two state polls, then answers RUNNING on the
        // third.
        assertEquals(ServerState.CREATING, client.getCoordinatorsInfo("tenant3").getState());
        assertEquals(ServerState.CREATING, client.getCoordinatorsInfo("tenant3").getState());
        PrestoInfoResult running = client.getCoordinatorsInfo("tenant3");
        assertEquals(ServerState.RUNNING, running.getState());
        assertArrayEquals(new String[] {COORDINATOR}, running.getUrls());

        // The broker answers 403 for a tenant it does not have, and the client turns that into
        // this message.
        assertEquals("Create cluster failed for user does not belong to the specifiedtenant or user is not bound to any tenant.",
                assertThrows(HsBrokerClientException.class, () -> client.createCoordinators("unknown")).getMessage());
    }

    @Test
    void authenticatesWithTokenOrUserAndRefusesKerberosOrAPasswordOverHttp()
            throws Exception
    {
        // A token without a user is accepted.
        HsBrokerClient tokenClient = new HsBrokerClient(broker.getUri(), config(Map.of("accessToken", "token")));
        // The broker answers 401 to any request without an Authorization header, so INIT shows the
        // token was sent.
        assertEquals(ServerState.INIT, tokenClient.getCoordinatorsInfo("tenant4").getState());

        // These checks run in the constructor and throw IllegalArgumentException before any
        // request. broker.getUri() is plain http, which is why Kerberos and password are refused.
        assertEquals("Authentication using Basic requires User to be provided", assertThrows(IllegalArgumentException.class,
                () -> new HsBrokerClient(broker.getUri(), config(Map.of("tenant", "tenant4")))).getMessage());
        assertEquals("Authentication using Kerberos requires HTTPS to be enabled", assertThrows(IllegalArgumentException.class,
                () -> new HsBrokerClient(broker.getUri(), config(Map.of("KerberosRemoteServiceName", "hsbroker")))).getMessage());
        assertEquals("Authentication using username/password requires HTTPS to be enabled", assertThrows(IllegalArgumentException.class,
                () -> new HsBrokerClient(broker.getUri(), config(Map.of("user", "alice", "password", "secret")))).getMessage());
    }

    @Test
    void reportsEachFailedStatus()
            throws Exception
    {
        assertStatusMessages(401, "Get cluster failed for Kerberos unauthorized error", "Create cluster failed for Kerberos unauthorized error");
        assertStatusMessages(500, "Get cluster failed for Internal error", "Create cluster failed for Internal error");
        // 404 gets its own generic messages, and they differ between the info call and the create
        // call.
        assertStatusMessages(404, "Get coordinators form hsbroker failed.", "Create cluster failed for unKnown error.");
    }

    @Test
    void readsTheBrokerOverHttpsWithAKeyStoreAndATrustStore(@TempDir Path folder)
            throws Exception
    {
        // One self-signed PKCS12 store serves as key store and trust store, because its
        // certificate trusts itself.
        String store = folder.resolve("broker.p12").toString();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "broker", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-keystore", store, "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        // Exit code 0 means the store was written.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(store))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source make SSLContext use its defaults.
        context.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> sendJson(exchange, "{\"state\":\"RUNNING\",\"urls\":[\"" + COORDINATOR + "\"]}"));
        server.start();
        try {
            // A password is allowed here because the broker URI is https.
            HsBrokerClient client = new HsBrokerClient(URI.create("https://127.0.0.1:" + server.getAddress().getPort()),
                    config(Map.of("user", "alice", "password", "secret", "SSLKeyStorePath", store, "SSLKeyStorePassword", "changeit",
                            "SSLTrustStorePath", store, "SSLTrustStorePassword", "changeit")));
            PrestoInfoResult running = client.getCoordinatorsInfo("tenant1");
            assertEquals(ServerState.RUNNING, running.getState());
            assertArrayEquals(new String[] {COORDINATOR}, running.getUrls());
        }
        finally {
            server.stop(0);
        }
    }

    /**
     * Runs a server that answers every request with the given status and no body, then checks the
     * message of each client call.
     */
    private static void assertStatusMessages(int status, String infoMessage, String createMessage)
            throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 tells HttpExchange that no response body follows.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        try {
            // The server is bound to the loopback address, so the client reaches it through
            // localhost.
            HsBrokerClient client = new HsBrokerClient(URI.create("http://localhost:" + server.getAddress().getPort()), config(Map.of("user", "alice")));
            assertEquals(infoMessage, assertThrows(HsBrokerClientException.class, () -> client.getCoordinatorsInfo("tenant")).getMessage());
            assertEquals(createMessage, assertThrows(HsBrokerClientException.class, () -> client.createCoordinators("tenant")).getMessage());
        }
        finally {
            server.stop(0);
        }
    }

    /**
     * Sends json with status 200. Closing the exchange ends the response.
     */
    private static void sendJson(HttpExchange exchange, String json)
            throws IOException
    {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // The length must be the UTF-8 byte count, not the character count.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static long zooKeeperThreadsOf(String threadName)
    {
        // The "-" after the name excludes the named thread itself and counts only the threads
        // whose names extend it, among the live threads.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith(threadName + "-")).count();
    }

    private static URI uri(String serviceDiscoveryMode, String zooKeeperNamespace)
    {
        // The authority is TestingServer's host:port connect string, so the client reaches the
        // test ZooKeeper.
        return URI.create("trino://" + zooKeeper.getConnectString() + "/hive/default?serviceDiscoveryMode=" + serviceDiscoveryMode
                + "&zooKeeperNamespace=" + zooKeeperNamespace + "&SSL=false");
    }

    private static HsBrokerClientConfig config(Map<String, String> properties)
    {
        // Every config() uses the hsbroker namespace URI as its original URI, so coordinator URIs
        // keep the /hive/default path and SSL=false.
        HsBrokerClientConfig config = new HsBrokerClientConfig().setOriginalUri(uri("zooKeeper", "hsbroker"));
        config.setProperties(properties(properties));
        return config;
    }

    private static Properties properties(Map<String, String> values)
    {
        Properties properties = new Properties();
        properties.putAll(values);
        return properties;
    }

    private static URI closedPort()
            throws Exception
    {
        // Binds a free loopback port and closes the socket on return, leaving an address with
        // nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return URI.create("http://localhost:" + socket.getLocalPort());
        }
    }
}
