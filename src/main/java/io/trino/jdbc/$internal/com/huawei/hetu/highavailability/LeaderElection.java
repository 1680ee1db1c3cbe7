package io.trino.jdbc.$internal.com.huawei.hetu.highavailability;

/**
 * Election of one leader among the nodes of one environment.
 */
public interface LeaderElection
{
    void start()
            throws Exception;

    void stop()
            throws Exception;

    boolean isLeader();
}
