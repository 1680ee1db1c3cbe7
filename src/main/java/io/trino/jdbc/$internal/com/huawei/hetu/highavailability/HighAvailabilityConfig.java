/*
 * Holds high availability settings as a mutable bean whose setters return the same object, so
 * calls chain, as in new HighAvailabilityConfig().setZooKeeperAddress(a).setEnvironment(e). A
 * field that is never set keeps its default below.
 */
package io.trino.jdbc.$internal.com.huawei.hetu.highavailability;

import io.trino.jdbc.$internal.airlift.units.Duration;

import java.util.concurrent.TimeUnit;

/**
 * Settings of high availability: where ZooKeeper is, the environment whose znode holds the
 * registries, how a service is selected and how often the registries are refreshed.
 */
public class HighAvailabilityConfig
{
    /**
     * A ZooKeeper connect string; callers here pass a URI's authority.
     */
    private String zooKeeperAddress = "localhost:2181";
    /**
     * ZooKeeperHelper uses this as the top znode name, so the default puts every registry under
     * /default.
     */
    private String environment = "default";
    private HighAvailabilityMode highAvailabilityMode = HighAvailabilityMode.ZOOKEEPER_AA;
    /**
     * The period at which registry caches are refreshed; the tests lower it to 200 ms.
     */
    private Duration zooKeeperUpdateInterval = new Duration(5, TimeUnit.SECONDS);

    public String getZooKeeperAddress()
    {
        return zooKeeperAddress;
    }

    public HighAvailabilityConfig setZooKeeperAddress(String zooKeeperAddress)
    {
        this.zooKeeperAddress = zooKeeperAddress;
        return this;
    }

    public String getEnvironment()
    {
        return environment;
    }

    /**
     * The value is stored as given, with no check.
     */
    public HighAvailabilityConfig setEnvironment(String environment)
    {
        this.environment = environment;
        return this;
    }

    public HighAvailabilityMode getHighAvailabilityMode()
    {
        return highAvailabilityMode;
    }

    public HighAvailabilityConfig setHighAvailabilityMode(HighAvailabilityMode highAvailabilityMode)
    {
        this.highAvailabilityMode = highAvailabilityMode;
        return this;
    }

    public Duration getZooKeeperUpdateInterval()
    {
        return zooKeeperUpdateInterval;
    }

    public HighAvailabilityConfig setZooKeeperUpdateInterval(Duration zooKeeperUpdateInterval)
    {
        this.zooKeeperUpdateInterval = zooKeeperUpdateInterval;
        return this;
    }
}
