package io.trino.jdbc.$internal.com.huawei.hetu.highavailability.zookeeper;

import io.trino.jdbc.$internal.airlift.discovery.client.ServiceDescriptor;
import io.trino.jdbc.$internal.com.huawei.hetu.highavailability.CoordinatorRegistry;
import io.trino.jdbc.$internal.com.huawei.hetu.highavailability.HighAvailabilityConfig;

import java.util.List;

/**
 * Coordinator registry based on ZooKeeper: coordinators are kept under the environment's
 * coordinator znode as the service registry keeps services under its own, in a cache that the
 * registry's refresh thread, started here, renews on the update interval.
 */
public class ZooKeeperCoordinatorRegistry
        implements CoordinatorRegistry
{
    private static final String COORDINATOR_ZNODE_NAME = "coordinator";

    private final ZooKeeperServiceRegistry registry;

    public ZooKeeperCoordinatorRegistry(HighAvailabilityConfig highAvailabilityConfig, ZooKeeperHelper zooKeeperHelper)
    {
        this.registry = new ZooKeeperServiceRegistry(highAvailabilityConfig, zooKeeperHelper, COORDINATOR_ZNODE_NAME);
    }

    @Override
    public void registerCoordinator(String id, ServiceDescriptor coordinatorDescriptor)
            throws Exception
    {
        registry.registerService(id, coordinatorDescriptor);
    }

    @Override
    public void unregisterCoordinator(String id)
            throws Exception
    {
        registry.unregisterService(id);
    }

    @Override
    public List<ServiceDescriptor> getAllCoordinators()
            throws Exception
    {
        return registry.getAllServices();
    }
}
