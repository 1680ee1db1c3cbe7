/*
 * Builds the ZooKeeper-backed coordinator registry, service registry and leader election around
 * one helper made from the configuration. The helper is created once, in the constructor, and
 * shared by every object the getters return. Each getter call makes a new object over that same
 * helper, and close closes it for all of them.
 */
package io.trino.jdbc.$internal.com.huawei.hetu.highavailability.zookeeper;

import io.trino.jdbc.$internal.com.huawei.hetu.highavailability.CoordinatorRegistry;
import io.trino.jdbc.$internal.com.huawei.hetu.highavailability.HighAvailability;
import io.trino.jdbc.$internal.com.huawei.hetu.highavailability.HighAvailabilityConfig;
import io.trino.jdbc.$internal.com.huawei.hetu.highavailability.LeaderElection;
import io.trino.jdbc.$internal.com.huawei.hetu.highavailability.ServiceRegistry;

/**
 * Manager of ZooKeeper initialization, coordinator register, service register,
 * and leader election.
 */
public class ZooKeeperHighAvailability
        implements HighAvailability
{
    private final HighAvailabilityConfig highAvailabilityConfig;

    /**
     * Created from the configuration in the constructor; any failure there propagates out of the
     * constructor.
     */
    private final ZooKeeperHelper zooKeeperHelper;

    /**
     * Constructor.
     *
     * @param highAvailabilityConfig high availability configuration
     * @throws Exception if there fails any exception
     */
    public ZooKeeperHighAvailability(HighAvailabilityConfig highAvailabilityConfig)
            throws Exception
    {
        this.highAvailabilityConfig = highAvailabilityConfig;
        this.zooKeeperHelper = new ZooKeeperHelper(highAvailabilityConfig);
    }

    @Override
    public CoordinatorRegistry getCoordinatorRegistry()
    {
        // A fresh registry on every call, so callers that need a single instance must keep the
        // returned object.
        return new ZooKeeperCoordinatorRegistry(highAvailabilityConfig, zooKeeperHelper);
    }

    @Override
    public ServiceRegistry getServiceRegistry()
    {
        return new ZooKeeperServiceRegistry(highAvailabilityConfig, zooKeeperHelper);
    }

    @Override
    public LeaderElection getLeaderElection()
    {
        return new ZooKeeperLeaderElection(highAvailabilityConfig, zooKeeperHelper);
    }

    @Override
    public void close()
            throws Exception
    {
        zooKeeperHelper.close();
    }
}
