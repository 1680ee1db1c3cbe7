/*
 * Builds a ZooKeeper client from the JDBC URI and reads the registered hsbrokers through it. The
 * factory takes the quorum from the URI's authority and the root znode from its namespace
 * parameter. Before connecting, it fills a ZKClientConfig from the connection's auth type, SASL
 * login context and server principal. getAllHsBrokers lists the root's children and decodes each
 * child's data as JSON, and close releases the client.
 */
package io.trino.jdbc.$internal.com.huawei.hetu.hsbrokerclient;

import io.trino.jdbc.$internal.client.JsonCodec;
import io.trino.jdbc.$internal.com.huawei.hetu.highavailability.HighAvailabilityConfig;
import io.trino.jdbc.$internal.com.huawei.hetu.highavailability.HighAvailabilityUtils;
import io.trino.jdbc.$internal.com.huawei.hetu.highavailability.zookeeper.ZooKeeperHelper;
import io.trino.jdbc.$internal.org.apache.zookeeper.client.ZKClientConfig;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Reads the hsbrokers from the ZooKeeper quorum named by the authority of the original URI:
 * each child of /zooKeeperNamespace holds one broker's descriptor.
 */
public class HsBrokerClientZooKeeper
{
    /**
     * The ZooKeeper auth type that turns the client's SASL (Kerberos) login on; any other type
     * turns it off.
     */
    private static final String KERBEROS_AUTH_TYPE = "kerberos";

    /**
     * One decoder shared by all instances; each broker znode must hold JSON with a uri field.
     */
    private static final JsonCodec<HsBrokerDescriptor> HS_BROKER_DESCRIPTOR_JSON_CODEC =
            JsonCodec.jsonCodec(HsBrokerDescriptor.class);

    private final ZooKeeperHelper zooKeeperHelper;

    /**
     * Private, so instances come only from the factory, which connects first.
     */
    private HsBrokerClientZooKeeper(ZooKeeperHelper zooKeeperHelper)
    {
        this.zooKeeperHelper = zooKeeperHelper;
    }

    public static HsBrokerClientZooKeeper createHsBrokerClientZooKeeper(HsBrokerClientConfig config)
            throws Exception
    {
        URI originalUri = config.getOriginalUri();
        // A URI with no query gives an empty map, and the environment is then null.
        Map<String, String> urlProperties = HighAvailabilityUtils.getParametersFromUriQuery(originalUri.getQuery());
        HighAvailabilityConfig highAvailabilityConfig = new HighAvailabilityConfig()
                .setZooKeeperAddress(originalUri.getAuthority())
                .setEnvironment(urlProperties.get(HsBrokerClientOptions.ZOOKEEPER_NAMESPACE));

        ZKClientConfig zkClientConfig = new ZKClientConfig();
        // The SASL flag is set only when an auth type is present: "kerberos" in any letter case
        // gives true and any other value gives false. When no type is given, ZooKeeper's own
        // default stays.
        config.getZooKeeperAuthType().ifPresent(authType -> zkClientConfig.setProperty(
                ZKClientConfig.ENABLE_CLIENT_SASL_KEY, String.valueOf(KERBEROS_AUTH_TYPE.equalsIgnoreCase(authType))));
        config.getZooKeeperSaslClientConfig().ifPresent(saslClientConfig -> zkClientConfig.setProperty(
                ZKClientConfig.LOGIN_CONTEXT_NAME_KEY, saslClientConfig));
        // The property wins over the URI parameter of the same name.
        config.getZooKeeperServerPrincipal()
                .or(() -> Optional.ofNullable(urlProperties.get(HsBrokerClientOptions.ZOOKEEPER_SERVER_PRICIPAL)))
                .ifPresent(principal -> zkClientConfig.setProperty(ZKClientConfig.ZOOKEEPER_SERVER_PRINCIPAL, principal));

        // The helper waits up to 15 seconds for a connection and returns even without one, so a
        // failed connect shows up later, when getAllHsBrokers uses the client.
        return new HsBrokerClientZooKeeper(new ZooKeeperHelper(highAvailabilityConfig, zkClientConfig));
    }

    public List<HsBrokerDescriptor> getAllHsBrokers()
            throws Exception
    {
        List<HsBrokerDescriptor> hsBrokers = new ArrayList<>();
        // A missing root znode lists as empty and gives an empty result. A child deleted between
        // listing and reading makes getData throw.
        for (String node : zooKeeperHelper.listNodes(zooKeeperHelper.getEnvironmentZNodePath())) {
            hsBrokers.add(HS_BROKER_DESCRIPTOR_JSON_CODEC.fromJson(
                    zooKeeperHelper.getData(zooKeeperHelper.getEnvironmentZNodePath(node))));
        }
        return hsBrokers;
    }

    /**
     * Closes the Curator client; the instance must not be used afterwards.
     */
    public void close()
    {
        zooKeeperHelper.close();
    }
}
