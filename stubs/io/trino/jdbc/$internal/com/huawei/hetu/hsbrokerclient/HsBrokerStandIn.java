/*
 * Stand-in: the hsbroker server, which can't be had here. A small HTTP server on the loopback
 * address that registers itself in ZooKeeper as HsBrokerClientZooKeeper reads it and keeps each
 * tenant's cluster state: INIT until created, then CREATING for a few polls, then RUNNING with
 * the coordinator URLs it was started with. For the README's example and the tests.
 */
package io.trino.jdbc.$internal.com.huawei.hetu.hsbrokerclient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.trino.jdbc.$internal.client.JsonCodec;
import io.trino.jdbc.$internal.com.huawei.hetu.highavailability.HighAvailabilityConfig;
import io.trino.jdbc.$internal.com.huawei.hetu.highavailability.HighAvailabilityUtils;
import io.trino.jdbc.$internal.com.huawei.hetu.highavailability.zookeeper.ZooKeeperHelper;
import io.trino.jdbc.$internal.jackson.databind.JsonNode;
import io.trino.jdbc.$internal.jackson.databind.ObjectMapper;
import io.trino.jdbc.$internal.org.apache.zookeeper.CreateMode;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves the cluster state and create paths on the loopback address and registers its own URI as
 * an ephemeral znode under the namespace. Requests are answered one at a time. A request without
 * an Authorization header gets 401, whatever its value would be, and a tenant outside the given
 * set gets 403. A create starts a countdown of two, so the state polls after it give CREATING,
 * CREATING, then RUNNING with the given coordinator URLs. A tenant that was never created stays
 * INIT.
 */
public final class HsBrokerStandIn
        implements AutoCloseable
{
    private static final JsonCodec<PrestoInfoResult> PRESTO_INFO_RESULT_JSON_CODEC = JsonCodec.jsonCodec(PrestoInfoResult.class);
    private static final JsonCodec<HsBrokerDescriptor> HS_BROKER_DESCRIPTOR_JSON_CODEC = JsonCodec.jsonCodec(HsBrokerDescriptor.class);
    private static final int CREATING_POLLS = 2;

    private final String[] coordinatorUrls;
    private final Set<String> tenants;
    // polls each created tenant's cluster stays CREATING; a tenant not in it is INIT
    private final Map<String, Integer> creatingPolls = new HashMap<>();
    private final HttpServer server;
    private final ZooKeeperHelper zooKeeperHelper;
    private final URI uri;

    public HsBrokerStandIn(String zooKeeperAddress, String namespace, int port, List<String> coordinatorUrls, Set<String> tenants)
            throws Exception
    {
        this.coordinatorUrls = coordinatorUrls.toArray(new String[0]);
        this.tenants = tenants;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/hsbroker/computer_cluster/state", exchange -> answer(exchange, false));
        server.createContext("/v1/hsbroker/computer_cluster/create", exchange -> answer(exchange, true));
        server.start();
        uri = URI.create("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort());

        zooKeeperHelper = new ZooKeeperHelper(new HighAvailabilityConfig().setZooKeeperAddress(zooKeeperAddress).setEnvironment(namespace));
        zooKeeperHelper.createNode(zooKeeperHelper.getEnvironmentZNodePath(uri.getAuthority()),
                HS_BROKER_DESCRIPTOR_JSON_CODEC.toJson(new HsBrokerDescriptor(uri)), CreateMode.EPHEMERAL);
    }

    public URI getUri()
    {
        return uri;
    }

    private synchronized void answer(HttpExchange exchange, boolean create)
            throws IOException
    {
        String tenant = create
                ? tenantOf(new ObjectMapper().readTree(exchange.getRequestBody()))
                : HighAvailabilityUtils.getParametersFromUriQuery(exchange.getRequestURI().getQuery()).getOrDefault("tenant", "");
        int status = 200;
        String body = "";
        if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
            status = 401;
        }
        else if (!tenants.contains(tenant)) {
            status = 403;
        }
        else if (create) {
            creatingPolls.putIfAbsent(tenant, CREATING_POLLS);
            body = PRESTO_INFO_RESULT_JSON_CODEC.toJson(new PrestoInfoResult(ServerState.CREATING, null, null));
        }
        else {
            body = PRESTO_INFO_RESULT_JSON_CODEC.toJson(state(tenant));
        }
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String tenantOf(JsonNode request)
    {
        JsonNode tenant = request == null ? null : request.get("tenant");
        return tenant == null ? "" : tenant.asText();
    }

    private PrestoInfoResult state(String tenant)
    {
        Integer polls = creatingPolls.get(tenant);
        if (polls == null) {
            return new PrestoInfoResult(ServerState.INIT, null, null);
        }
        if (polls > 0) {
            creatingPolls.put(tenant, polls - 1);
            return new PrestoInfoResult(ServerState.CREATING, null, null);
        }
        return new PrestoInfoResult(ServerState.RUNNING, coordinatorUrls, null);
    }

    @Override
    public void close()
    {
        zooKeeperHelper.close();
        server.stop(0);
    }

    /**
     * Arguments: ZooKeeper address, namespace, port (0 for any), coordinator URLs and tenants,
     * the last two comma-separated.
     */
    public static void main(String[] args)
            throws Exception
    {
        HsBrokerStandIn broker = new HsBrokerStandIn(args[0], args[1], Integer.parseInt(args[2]),
                Arrays.asList(args[3].split(",")), new HashSet<>(Arrays.asList(args[4].split(","))));
        System.out.println("hsbroker stand-in at " + broker.getUri() + ", registered under /" + args[1]);
    }
}
