package io.trino.jdbc.$internal.com.huawei.hetu.highavailability;

/**
 * How a service is selected: any running one (AA), or the running leader (AP, on YARN).
 */
public enum HighAvailabilityMode
{
    ZOOKEEPER_AA,
    ZOOKEEPER_AP,
    ZOOKEEPER_ON_YARN
}
