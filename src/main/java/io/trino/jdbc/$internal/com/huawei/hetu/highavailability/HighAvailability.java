package io.trino.jdbc.$internal.com.huawei.hetu.highavailability;

/**
 * High availability: coordinator registry, service registry and leader election.
 */
public interface HighAvailability
        extends AutoCloseable
{
    CoordinatorRegistry getCoordinatorRegistry();

    ServiceRegistry getServiceRegistry();

    LeaderElection getLeaderElection();
}
