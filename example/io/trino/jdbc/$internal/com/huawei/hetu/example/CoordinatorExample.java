/*
 * Runs a connection URI through two lookups from the command line. First it asks the hsbroker that
 * the URI names for a coordinator address. Then it registers that address as a RUNNING service in
 * the ZooKeeper registry of the same quorum and selects a service back out. The URI, user and
 * tenant come from the three arguments. The registration is removed before the registry stops and
 * the high availability object closes.
 */
package io.trino.jdbc.$internal.com.huawei.hetu.example;

import io.trino.jdbc.$internal.airlift.discovery.client.ServiceDescriptor;
import io.trino.jdbc.$internal.airlift.discovery.client.ServiceState;
import io.trino.jdbc.$internal.com.huawei.hetu.highavailability.HighAvailability;
import io.trino.jdbc.$internal.com.huawei.hetu.highavailability.HighAvailabilityConfig;
import io.trino.jdbc.$internal.com.huawei.hetu.highavailability.zookeeper.ZooKeeperHighAvailability;
import io.trino.jdbc.$internal.com.huawei.hetu.highavailability.zookeeper.ZooKeeperServiceRegistry;
import io.trino.jdbc.$internal.com.huawei.hetu.hsbrokerclient.HsBrokerClientConfig;
import io.trino.jdbc.$internal.com.huawei.hetu.hsbrokerclient.HsBrokerClientUtils;

import java.net.URI;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Finds the coordinator through the hsbroker as the driver does, then registers it as a running
 * service in the ZooKeeper service registry and selects a service from there.
 * Arguments: the connection URI, a user and a tenant.
 */
public final class CoordinatorExample
{
    private CoordinatorExample()
    {
    }

    public static void main(String[] args)
            throws Exception
    {
        // args[0] must be a URI whose authority is the ZooKeeper quorum; with fewer than three
        // arguments the indexing below throws before anything connects.
        URI uri = URI.create(args[0]);
        Properties properties = new Properties();
        properties.setProperty("user", args[1]);
        properties.setProperty("tenant", args[2]);

        // The user and tenant are set on the parsed config before the hsbroker is asked, so that
        // call sees them.
        HsBrokerClientConfig config = HsBrokerClientUtils.parseHsBrokerClientConfig(uri);
        config.setProperties(properties);
        URI coordinator = HsBrokerClientUtils.getCoordinatorFromHsBroker(config);
        System.out.println("Coordinator found through the hsbroker: " + coordinator);

        // Only the address comes from the URI, so environment, mode and interval keep their
        // defaults: the registry sits under /default and selection runs in ZOOKEEPER_AA mode.
        HighAvailabilityConfig highAvailabilityConfig = new HighAvailabilityConfig().setZooKeeperAddress(uri.getAuthority());
        try (HighAvailability highAvailability = new ZooKeeperHighAvailability(highAvailabilityConfig)) {
            // stopped before the connection under it is closed
            ZooKeeperServiceRegistry serviceRegistry = (ZooKeeperServiceRegistry) highAvailability.getServiceRegistry();
            try {
                // The coordinator's address travels in the "uri" property, and the node id is
                // random on each run.
                serviceRegistry.registerService("coordinator", new ServiceDescriptor(UUID.randomUUID(), "coordinator", "coordinator",
                        "general", null, ServiceState.RUNNING, Map.of("uri", coordinator.toString())));
                System.out.println("Service selected from the registry: " + serviceRegistry.selectService());
                serviceRegistry.unregisterService("coordinator");
            }
            finally {
                serviceRegistry.stop();
            }
        }
    }
}
