/*
 * Takes part in leader election through a Curator LeaderLatch on the environment's "leader" znode
 * and keeps the outcome in a flag that isLeader reads. start builds the latch and attaches an
 * inner listener whose callbacks set and clear the flag. stop detaches the listener, closes the
 * latch and clears the flag. When the helper gives no client, start and stop only log a warning,
 * so the flag stays false.
 */
package io.trino.jdbc.$internal.com.huawei.hetu.highavailability.zookeeper;

import io.trino.jdbc.$internal.airlift.log.Logger;
import io.trino.jdbc.$internal.com.huawei.hetu.highavailability.HighAvailabilityConfig;
import io.trino.jdbc.$internal.com.huawei.hetu.highavailability.LeaderElection;
import io.trino.jdbc.$internal.org.apache.curator.framework.CuratorFramework;
import io.trino.jdbc.$internal.org.apache.curator.framework.recipes.leader.LeaderLatch;
import io.trino.jdbc.$internal.org.apache.curator.framework.recipes.leader.LeaderLatchListener;

/**
 * Leader election based on ZooKeeper.
 */
public class ZooKeeperLeaderElection
        implements LeaderElection
{
    private final Logger log = Logger.get(ZooKeeperLeaderElection.class);

    private final HighAvailabilityConfig highAvailabilityConfig;

    private final ZooKeeperHelper zooKeeperHelper;

    private final CuratorFramework client;

    private static final String LEADER_ZNODE_NAME = "leader";

    private LeaderLatch leaderLatch;

    private LeaderLatchListener leaderLatchListener;

    /**
     * Starts false and is false again after stop; only the listener's isLeader callback sets it to
     * true.
     */
    private volatile boolean isLeader;

    /**
     * Constructor.
     *
     * @param highAvailabilityConfig high availability configuration
     * @param zooKeeperHelper ZooKeeper helper
     */
    public ZooKeeperLeaderElection(HighAvailabilityConfig highAvailabilityConfig, ZooKeeperHelper zooKeeperHelper)
    {
        this.highAvailabilityConfig = highAvailabilityConfig;
        this.zooKeeperHelper = zooKeeperHelper;
        this.client = zooKeeperHelper.getClient();
    }

    @Override
    public void start()
            throws Exception
    {
        if (client == null) {
            log.warn("When start leader election, there is no ZooKeeper client connection.");
            return;
        }
        zooKeeperHelper.checkParentZNodePath(LEADER_ZNODE_NAME);
        // The helper is asked about the parent path before the latch is built on the environment
        // path for "leader". The listener is attached before start, so no change of leadership
        // reported by the latch is missed.
        leaderLatch = new LeaderLatch(client, zooKeeperHelper.getEnvironmentZNodePath(LEADER_ZNODE_NAME));
        leaderLatchListener = new LeaderLatchListenerImpl();
        leaderLatch.addListener(leaderLatchListener);
        leaderLatch.start();
        log.info("Start leader election success.");
    }

    @Override
    public void stop()
            throws Exception
    {
        if (client == null) {
            log.warn("When stop leader election, there is no ZooKeeper client connection.");
            return;
        }
        // leaderLatch is null when start never got past the client check, and then stop only
        // clears the flag. The listener is detached before close, so the flag is cleared directly
        // below rather than by a callback.
        if (leaderLatch != null) {
            leaderLatch.removeListener(leaderLatchListener);
            leaderLatch.close();
        }
        isLeader = false;
        log.info("Stop leader election success.");
    }

    @Override
    public boolean isLeader()
    {
        // This field is written by latch callbacks on another thread, so it is volatile.
        return isLeader;
    }

    /**
     * Leader latch listener.
     */
    private class LeaderLatchListenerImpl
            implements LeaderLatchListener
    {
        @Override
        public void isLeader()
        {
            // Called by the latch when this node gains leadership; notLeader below is its
            // counterpart.
            isLeader = true;
            log.info("this node is leader.");
        }

        @Override
        public void notLeader()
        {
            isLeader = false;
            log.info("right now, this node was not leader.");
        }
    }
}
