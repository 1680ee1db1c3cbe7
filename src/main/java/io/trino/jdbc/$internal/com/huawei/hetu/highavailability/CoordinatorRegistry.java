/*
 * Declares adding coordinator descriptors by id, removing them by id and listing them; every
 * operation may throw, so callers must handle registry failures.
 */
package io.trino.jdbc.$internal.com.huawei.hetu.highavailability;

import io.trino.jdbc.$internal.airlift.discovery.client.ServiceDescriptor;

import java.util.List;

/**
 * Registry of the coordinators of one environment.
 */
public interface CoordinatorRegistry
{
    void registerCoordinator(String id, ServiceDescriptor coordinatorDescriptor)
            throws Exception;

    void unregisterCoordinator(String id)
            throws Exception;

    List<ServiceDescriptor> getAllCoordinators()
            throws Exception;
}
