/*
 * Exercises ZooKeeperHighAvailability against one in-process Curator TestingServer shared by all
 * tests. Each test uses its own environment name, so its registries sit under their own znode and
 * never see another test's services. The 200 ms update interval makes cache refreshes quick enough
 * to await. The tests cover selection in AA and in both active-passive modes, leader handover
 * between two elections, and a coordinator registry kept apart from the service registry.
 */
package io.trino.jdbc.$internal.com.huawei.hetu.highavailability.zookeeper;

import io.trino.jdbc.$internal.airlift.discovery.client.ServiceDescriptor;
import io.trino.jdbc.$internal.airlift.discovery.client.ServiceState;
import io.trino.jdbc.$internal.airlift.units.Duration;
import io.trino.jdbc.$internal.com.huawei.hetu.highavailability.CoordinatorRegistry;
import io.trino.jdbc.$internal.com.huawei.hetu.highavailability.HighAvailability;
import io.trino.jdbc.$internal.com.huawei.hetu.highavailability.HighAvailabilityConfig;
import io.trino.jdbc.$internal.com.huawei.hetu.highavailability.HighAvailabilityMode;
import io.trino.jdbc.$internal.com.huawei.hetu.highavailability.LeaderElection;
import io.trino.jdbc.$internal.com.huawei.hetu.highavailability.ServiceRegistry;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import static io.trino.jdbc.$internal.airlift.discovery.client.ServiceState.RUNNING;
import static io.trino.jdbc.$internal.airlift.discovery.client.ServiceState.STOPPED;
import static io.trino.jdbc.$internal.com.huawei.hetu.highavailability.HighAvailabilityMode.ZOOKEEPER_AA;
import static io.trino.jdbc.$internal.com.huawei.hetu.highavailability.HighAvailabilityMode.ZOOKEEPER_AP;
import static io.trino.jdbc.$internal.com.huawei.hetu.highavailability.HighAvailabilityMode.ZOOKEEPER_ON_YARN;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ZooKeeperHighAvailabilityTest
{
    /**
     * Started once before all tests and closed after them; config reads its connect string.
     */
    private static TestingServer zooKeeper;

    @BeforeAll
    static void startZooKeeper()
            throws Exception
    {
        zooKeeper = new TestingServer();
    }

    @AfterAll
    static void stopZooKeeper()
            throws Exception
    {
        zooKeeper.close();
    }

    @Test
    void serviceRegistrySelectsAnyRunningServiceInActiveActiveMode()
            throws Exception
    {
        // On an empty registry, selection fails with SQLException.
        try (HighAvailability highAvailability = new ZooKeeperHighAvailability(config("aa", ZOOKEEPER_AA))) {
            ServiceRegistry registry = highAvailability.getServiceRegistry();
            assertThrows(SQLException.class, registry::selectService);

            // The stopped service is marked leader to show that AA mode looks only at state, not
            // leadership.
            ServiceDescriptor stopped = service(STOPPED, "true");
            ServiceDescriptor running = service(RUNNING, null);
            registry.registerService("stopped", stopped);
            registry.registerService("running", running);
            // This registry's own writes show at once, with no wait for a refresh.
            assertEquals(2, registry.getAllServices().size());
            // a registry made now selects at once, before its first refresh
            ZooKeeperServiceRegistry fresh = (ZooKeeperServiceRegistry) highAvailability.getServiceRegistry();
            assertEquals(running, fresh.selectService());
            fresh.stop();
            // the scan starts at a random index
            for (int i = 0; i < 10; i++) {
                // With two entries, the chance that no try starts on the stopped one is 1 in 1024,
                // so a pass shows it is skipped.
                assertEquals(running, registry.selectService());
            }

            registry.unregisterService("running");
            assertEquals(List.of(stopped), registry.getAllServices());
            // With only the stopped service left, nothing qualifies, and the exact message is
            // pinned.
            Exception noMatch = assertThrows(Exception.class, registry::selectService);
            assertEquals("There is no invalid service by mode ZOOKEEPER_AA", noMatch.getMessage());
            ((ZooKeeperServiceRegistry) registry).stop();
        }
    }

    @Test
    void serviceRegistrySelectsTheRunningLeaderInActivePassiveModes()
            throws Exception
    {
        // Both active-passive modes follow the same rules, and each runs under its own
        // environment.
        for (HighAvailabilityMode mode : List.of(ZOOKEEPER_AP, ZOOKEEPER_ON_YARN)) {
            try (HighAvailability highAvailability = new ZooKeeperHighAvailability(config(mode.name(), mode))) {
                ServiceRegistry registry = highAvailability.getServiceRegistry();
                registry.registerService("follower", service(RUNNING, "false"));
                registry.registerService("stopped", service(STOPPED, "true"));
                // A running follower and a stopped leader both fail, so selection needs RUNNING
                // and isLeader=true together.
                Exception noLeader = assertThrows(Exception.class, registry::selectService);
                assertEquals("There is no invalid service by mode " + mode, noLeader.getMessage());

                ServiceDescriptor leader = service(RUNNING, "true");
                registry.registerService("leader", leader);
                assertEquals(leader, registry.selectService());

                // registering an existing id again replaces its descriptor
                ServiceDescriptor replacement = service(RUNNING, "false");
                registry.registerService("leader", replacement);
                // Three ids remain (follower, stopped, leader), so no fourth entry was added.
                assertEquals(3, registry.getAllServices().size());
                assertTrue(registry.getAllServices().contains(replacement));
                assertFalse(registry.getAllServices().contains(leader));
                ((ZooKeeperServiceRegistry) registry).stop();
            }
        }
    }

    @Test
    void leadershipMovesOnWhenTheLeaderStops()
            throws Exception
    {
        // Both instances share one environment, so their elections compete for a single
        // leadership.
        try (HighAvailability first = new ZooKeeperHighAvailability(config("election", ZOOKEEPER_AP));
                HighAvailability second = new ZooKeeperHighAvailability(config("election", ZOOKEEPER_AP))) {
            LeaderElection one = first.getLeaderElection();
            LeaderElection other = second.getLeaderElection();
            one.start();
            other.start();
            await(() -> one.isLeader() || other.isLeader());
            // Waits half a second after the first leader appears, so a late second leader would be
            // caught.
            Thread.sleep(500);
            assertNotEquals(one.isLeader(), other.isLeader());

            LeaderElection leader = one.isLeader() ? one : other;
            LeaderElection follower = one.isLeader() ? other : one;
            // Stopping gives up leadership at once, while the follower takes over only after a
            // delay, hence the await.
            leader.stop();
            assertFalse(leader.isLeader());
            await(follower::isLeader);
            follower.stop();
        }
    }

    @Test
    void coordinatorRegistryKeepsCoordinatorsApartAndRefreshesItsCache()
            throws Exception
    {
        // Writer and reader are separate instances, so the reader learns of writes only through
        // its cache refresh.
        try (HighAvailability writer = new ZooKeeperHighAvailability(config("coordinators", ZOOKEEPER_AA));
                HighAvailability reader = new ZooKeeperHighAvailability(config("coordinators", ZOOKEEPER_AA))) {
            CoordinatorRegistry writing = writer.getCoordinatorRegistry();
            CoordinatorRegistry reading = reader.getCoordinatorRegistry();
            ServiceDescriptor coordinator = service(RUNNING, null);
            writing.registerCoordinator("coordinator-1", coordinator);
            assertEquals(List.of(coordinator), writing.getAllCoordinators());
            // Coordinators live under their own znode, so the service registry of the same
            // environment stays empty and selection fails.
            assertThrows(SQLException.class, reader.getServiceRegistry()::selectService);

            // the other registry sees it on its next refresh
            await(() -> reading.getAllCoordinators().equals(List.of(coordinator)));
            writing.unregisterCoordinator("coordinator-1");
            assertTrue(writing.getAllCoordinators().isEmpty());
            await(() -> reading.getAllCoordinators().isEmpty());
        }
    }

    /**
     * A short interval keeps each refresh wait far below await's limit of about 10 seconds.
     */
    private static HighAvailabilityConfig config(String environment, HighAvailabilityMode mode)
    {
        return new HighAvailabilityConfig()
                .setZooKeeperAddress(zooKeeper.getConnectString())
                .setEnvironment(environment)
                .setHighAvailabilityMode(mode)
                .setZooKeeperUpdateInterval(new Duration(200, MILLISECONDS));
    }

    private static ServiceDescriptor service(ServiceState state, String isLeader)
    {
        // A null argument leaves out the isLeader property, as AA services need none.
        Map<String, String> properties = isLeader == null ? Map.of() : Map.of("isLeader", isLeader);
        // A random id makes each descriptor distinct, even when two are built with the same
        // arguments.
        return new ServiceDescriptor(UUID.randomUUID(), "node", "coordinator", "general", null, state, properties);
    }

    /**
     * Polls up to 100 times 100 ms apart, about 10 seconds, then checks once more, so a timeout
     * fails as an assertion.
     */
    private static void await(Callable<Boolean> condition)
            throws Exception
    {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }
}
