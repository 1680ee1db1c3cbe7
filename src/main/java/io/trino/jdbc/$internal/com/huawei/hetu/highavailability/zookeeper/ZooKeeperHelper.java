package io.trino.jdbc.$internal.com.huawei.hetu.highavailability.zookeeper;

import io.trino.jdbc.$internal.airlift.log.Logger;
import io.trino.jdbc.$internal.com.huawei.hetu.highavailability.HighAvailabilityConfig;
import io.trino.jdbc.$internal.org.apache.curator.framework.CuratorFramework;
import io.trino.jdbc.$internal.org.apache.curator.framework.CuratorFrameworkFactory;
import io.trino.jdbc.$internal.org.apache.curator.retry.ExponentialBackoffRetry;
import io.trino.jdbc.$internal.org.apache.zookeeper.CreateMode;
import io.trino.jdbc.$internal.org.apache.zookeeper.KeeperException;
import io.trino.jdbc.$internal.org.apache.zookeeper.client.ZKClientConfig;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * A Curator client on the configured ZooKeeper address, with znode paths under the
 * environment's znode.
 */
public class ZooKeeperHelper
{
    private final Logger log = Logger.get(ZooKeeperHelper.class);

    private static final int CONNECTION_TIMEOUT_SECONDS = 15;

    private static final int BASE_SLEEP_MILLIS = 1000;

    private static final int MAX_RETRIES = 3;

    private final String environment;

    private final CuratorFramework client;

    public ZooKeeperHelper(HighAvailabilityConfig highAvailabilityConfig)
            throws InterruptedException
    {
        this(highAvailabilityConfig, new ZKClientConfig());
    }

    /**
     * Connects with the given client settings (SASL among them), waiting a while for the first
     * connection; without one the helper is still made and its client keeps trying.
     */
    public ZooKeeperHelper(HighAvailabilityConfig highAvailabilityConfig, ZKClientConfig zkClientConfig)
            throws InterruptedException
    {
        this.environment = highAvailabilityConfig.getEnvironment();
        this.client = CuratorFrameworkFactory.builder()
                .connectString(highAvailabilityConfig.getZooKeeperAddress())
                .retryPolicy(new ExponentialBackoffRetry(BASE_SLEEP_MILLIS, MAX_RETRIES))
                .zkClientConfig(zkClientConfig)
                .build();
        client.start();
        if (!client.blockUntilConnected(CONNECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            log.warn("Can not connect to ZooKeeper: %s", highAvailabilityConfig.getZooKeeperAddress());
        }
    }

    /**
     * The client while it is connected, else null.
     */
    public CuratorFramework getClient()
    {
        return client.getZookeeperClient().isConnected() ? client : null;
    }

    /**
     * The path of the given names under the environment's znode, e.g. /env/service/id.
     */
    public String getEnvironmentZNodePath(String... names)
    {
        StringBuilder path = new StringBuilder("/").append(environment);
        for (String name : names) {
            path.append('/').append(name);
        }
        return path.toString();
    }

    /**
     * Makes sure the znode of the given name under the environment's znode exists, as a
     * persistent parent for the nodes below it.
     */
    public void checkParentZNodePath(String name)
            throws Exception
    {
        String path = getEnvironmentZNodePath(name);
        try {
            if (!exists(path)) {
                createNode(path, "", CreateMode.PERSISTENT);
            }
        }
        catch (KeeperException.NodeExistsException e) {
            // created meanwhile by another client
        }
    }

    public boolean exists(String path)
            throws Exception
    {
        return client.checkExists().forPath(path) != null;
    }

    public void createNode(String path, String data, CreateMode createMode)
            throws Exception
    {
        client.create().creatingParentsIfNeeded().withMode(createMode).forPath(path, data.getBytes(UTF_8));
    }

    public void deleteNode(String path, boolean recursive)
            throws Exception
    {
        if (recursive) {
            client.delete().deletingChildrenIfNeeded().forPath(path);
        }
        else {
            client.delete().forPath(path);
        }
    }

    public List<String> listNodes(String path)
            throws Exception
    {
        try {
            return client.getChildren().forPath(path);
        }
        catch (KeeperException.NoNodeException e) {
            return Collections.emptyList();
        }
    }

    public String getData(String path)
            throws Exception
    {
        return new String(client.getData().forPath(path), UTF_8);
    }

    public void close()
    {
        client.close();
    }
}
