/*
 * String constants naming the URI query keys and values for service discovery. The parser requires
 * two of these keys, and the query rebuild strips three of them.
 */
package io.trino.jdbc.$internal.com.huawei.hetu.hsbrokerclient;

public class HsBrokerClientOptions
{
    public static final String DEPLOYMENT_MODE_ON_YARN = "on_yarn";

    public static final String ZOOKEEPER_NAMESPACE = "zooKeeperNamespace";

    /**
     * The value under this key must equal SERVICE_DISCOVERY_MODE_ZOOKEEPER exactly, or parsing
     * fails.
     */
    public static final String SERVICE_DISCOVERY_MODE = "serviceDiscoveryMode";

    public static final String SERVICE_DISCOVERY_MODE_ZOOKEEPER = "zooKeeper";

    public static final String ZOOKEEPER_SERVER_PRICIPAL = "zooKeeperServerPrincipal";

    private HsBrokerClientOptions()
    {
    }
}
