/*
 * Keeps a cache of service descriptors, stored as JSON under the environment's znode, and picks
 * one of them according to the high-availability mode. The constructor starts the refreshes: one
 * runs at once on the caller's thread, then a single daemon thread repeats it every update
 * interval. registerService and unregisterService write or delete a child znode and refresh the
 * cache straight away. getAllServices and selectService read only the cache, never ZooKeeper, and
 * because the cache is an AtomicReference to an immutable list, readers see one complete snapshot.
 */
package io.trino.jdbc.$internal.com.huawei.hetu.highavailability.zookeeper;

import io.trino.jdbc.$internal.airlift.concurrent.Threads;
import io.trino.jdbc.$internal.airlift.discovery.client.ServiceDescriptor;
import io.trino.jdbc.$internal.airlift.discovery.client.ServiceState;
import io.trino.jdbc.$internal.airlift.log.Logger;
import io.trino.jdbc.$internal.airlift.units.Duration;
import io.trino.jdbc.$internal.com.huawei.hetu.highavailability.HighAvailabilityConfig;
import io.trino.jdbc.$internal.com.huawei.hetu.highavailability.HighAvailabilityMode;
import io.trino.jdbc.$internal.com.huawei.hetu.highavailability.ServiceRegistry;
import io.trino.jdbc.$internal.guava.collect.ImmutableList;
import io.trino.jdbc.$internal.jackson.databind.ObjectMapper;
import io.trino.jdbc.$internal.jakarta.annotation.PreDestroy;
import io.trino.jdbc.$internal.org.apache.zookeeper.CreateMode;
import io.trino.jdbc.$internal.org.weakref.jmx.Managed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Service registry based on ZooKeeper.
 */
public class ZooKeeperServiceRegistry
        implements ServiceRegistry
{
    private final Logger log = Logger.get(ZooKeeperHighAvailability.class);

    private final HighAvailabilityConfig highAvailabilityConfig;

    private final ZooKeeperHelper zooKeeperHelper;

    private static final String SERVICE_ZNODE_NAME = "service";

    /**
     * Child name under the environment path: "service" from the public constructor, any name from
     * the package-private one.
     */
    private final String znodeName;

    private final Duration updateInterval;

    /**
     * Replaced as a whole by each refresh and never changed in place; it starts empty, so
     * selectService fails until a refresh finds entries.
     */
    private final AtomicReference<List<ServiceDescriptor>> serviceDescriptors = new AtomicReference<>(ImmutableList.of());

    private ScheduledExecutorService executorService;

    /**
     * Set by start and reset to null by stop; a non-null value marks an active schedule.
     */
    private ScheduledFuture<?> scheduledFuture;

    /**
     * Constructor.
     *
     * @param highAvailabilityConfig high availability configuration
     * @param zooKeeperHelper ZooKeeper helper
     */
    public ZooKeeperServiceRegistry(HighAvailabilityConfig highAvailabilityConfig, ZooKeeperHelper zooKeeperHelper)
    {
        this(highAvailabilityConfig, zooKeeperHelper, SERVICE_ZNODE_NAME);
    }

    /**
     * A registry that keeps its entries under the environment's znode of the given name.
     */
    ZooKeeperServiceRegistry(HighAvailabilityConfig highAvailabilityConfig, ZooKeeperHelper zooKeeperHelper, String znodeName)
    {
        this.znodeName = znodeName;
        this.highAvailabilityConfig = highAvailabilityConfig;
        this.updateInterval = highAvailabilityConfig.getZooKeeperUpdateInterval();
        this.zooKeeperHelper = zooKeeperHelper;
        // Refreshes begin at construction: the first one runs at once, so the cache holds what is
        // registered before the first update interval ends.
        start();
    }

    @Override
    public synchronized void registerService(String id, ServiceDescriptor serviceDescriptor)
            throws Exception
    {
        ObjectMapper objectMapper = new ObjectMapper();
        // Any node for the same id is deleted first, then a new EPHEMERAL node is created, so
        // ZooKeeper removes it when the client's session ends and a repeated registration replaces
        // the stored descriptor.
        String znodePath = zooKeeperHelper.getEnvironmentZNodePath(znodeName, id);
        if (zooKeeperHelper.exists(znodePath)) {
            zooKeeperHelper.deleteNode(znodePath, true);
        }
        zooKeeperHelper.createNode(znodePath, objectMapper.writeValueAsString(serviceDescriptor), CreateMode.EPHEMERAL);
        // Refreshing here lets this registry's selectService see the change without waiting for
        // the scheduled refresh.
        updateServiceCache();
        log.info("Register service descriptor information to zookeeper success.");
    }

    @Override
    public synchronized void unregisterService(String id)
            throws Exception
    {
        String znodePath = zooKeeperHelper.getEnvironmentZNodePath(znodeName, id);
        zooKeeperHelper.deleteNode(znodePath, true);
        updateServiceCache();
        log.info("Unregister service descriptor information from zookeeper success.");
    }

    @Override
    public List<ServiceDescriptor> getAllServices()
            throws Exception
    {
        return serviceDescriptors.get();
    }

    private boolean isLeaderService(ServiceDescriptor serviceDescriptor)
    {
        // True only when the property is present and equals the string "true"; a missing property
        // or any other value means not a leader.
        return null != serviceDescriptor.getProperties().get("isLeader")
                && serviceDescriptor.getProperties().get("isLeader").equals("true");
    }

    @Override
    public ServiceDescriptor selectService()
            throws Exception
    {
        List<ServiceDescriptor> serviceDescriptors = this.serviceDescriptors.get();
        // An empty cache, for example before any service has registered, is reported as an
        // SQLException naming the environment.
        if (serviceDescriptors == null || serviceDescriptors.isEmpty()) {
            throw new SQLException("There is no service in zookeeper: " + highAvailabilityConfig.getEnvironment());
        }
        HighAvailabilityMode highAvailabilityMode = highAvailabilityConfig.getHighAvailabilityMode();
        switch (highAvailabilityMode) {
            case ZOOKEEPER_AA:
                // To select a running service
                Random random = new Random();
                // The scan starts at a random index and wraps around, so each entry is checked
                // once. With 4 entries and startIndex 2, the order is 2, 3, 0, 1, and the first
                // RUNNING entry is returned.
                int startIndex = random.nextInt(serviceDescriptors.size());
                int nodeNum = serviceDescriptors.size();
                for (int index = startIndex; index < nodeNum; index++) {
                    ServiceDescriptor descriptor = serviceDescriptors.get(index);
                    if (descriptor.getState() == ServiceState.RUNNING) {
                        return descriptor;
                    }
                }
                for (int index = 0; index < startIndex; index++) {
                    ServiceDescriptor descriptor = serviceDescriptors.get(index);
                    if (descriptor.getState() == ServiceState.RUNNING) {
                        return descriptor;
                    }
                }
                break;

            case ZOOKEEPER_ON_YARN:
            case ZOOKEEPER_AP:
                // To select a leader coordinator
                for (ServiceDescriptor descriptor : serviceDescriptors) {
                    if (descriptor.getState() == ServiceState.RUNNING && isLeaderService(descriptor)) {
                        return descriptor;
                    }
                }
                break;
            default:
                throw new Exception("High availability mode " + highAvailabilityMode + " is not supported.");
        }
        // Reached in both modes when the scans found no matching entry.
        throw new Exception("There is no invalid service by mode " + highAvailabilityMode);
    }

    /**
     * Start a scheduler to update service
     */
    public synchronized void start()
    {
        // Runs only once: a second call does nothing while a schedule is active, and stop resets
        // the future so start can schedule again, on a new executor.
        if (zooKeeperHelper != null && scheduledFuture == null) {
            // The catch keeps the schedule alive, because an exception escaping a
            // scheduleAtFixedRate task would cancel all later runs; the cache then keeps its last
            // value.
            Runnable update = () -> {
                try {
                    updateServiceCache();
                }
                catch (Throwable e) {
                    log.error(e, "Unexpected exception from service inventory update");
                }
            };
            // Runs synchronously on the caller's thread before the executor exists, so a failure
            // during construction is only logged.
            update.run();
            executorService = Executors.newSingleThreadScheduledExecutor(Threads.daemonThreadsNamed("zookeeper-registry-%s"));
            // The initial delay equals the period: with a 10 second interval, refreshes run at 0
            // (above), 10 s, 20 s and so on.
            scheduledFuture = executorService.scheduleAtFixedRate(update, updateInterval.toMillis(), updateInterval.toMillis(), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Stop the scheduler
     */
    @PreDestroy
    public synchronized void stop()
    {
        if (scheduledFuture != null) {
            // Interrupts a refresh that is running, and shuts the executor down so that its
            // thread ends.
            scheduledFuture.cancel(true);
            executorService.shutdownNow();
            scheduledFuture = null;
        }
    }

    @Managed
    private void updateServiceCache()
            throws Exception
    {
        // The new list is built fully before it is published, so readers never see a partial list.
        List<ServiceDescriptor> descriptors = new ArrayList<>();
        List<String> serviceNodes = zooKeeperHelper.listNodes(zooKeeperHelper.getEnvironmentZNodePath(znodeName));
        // No children, or a null list from the helper, publishes an empty list instead of keeping
        // stale entries.
        if (serviceNodes == null || serviceNodes.isEmpty()) {
            serviceDescriptors.set(ImmutableList.of());
            return;
        }
        for (String serverNode : serviceNodes) {
            String nodeData = zooKeeperHelper.getData(zooKeeperHelper.getEnvironmentZNodePath(znodeName, serverNode));
            ObjectMapper objectMapper = new ObjectMapper();
            // Data that fails to parse throws out of the loop before set is called, so the
            // previous cache stays in place.
            descriptors.add(objectMapper.readValue(nodeData, ServiceDescriptor.class));
        }
        // Shuffled so that ZooKeeper's listing order does not decide which entry comes first; the
        // immutable copy keeps callers of getAllServices from modifying the cache.
        Collections.shuffle(descriptors);
        serviceDescriptors.set(ImmutableList.copyOf(descriptors));
    }
}
