/*
 * Declares a registry of services keyed by id that can add, remove and list services and pick one
 * with selectService; every operation may throw.
 */
package io.trino.jdbc.$internal.com.huawei.hetu.highavailability;

import io.trino.jdbc.$internal.airlift.discovery.client.ServiceDescriptor;

import java.util.List;

/**
 * Registry of the services of one environment.
 */
public interface ServiceRegistry
{
    void registerService(String id, ServiceDescriptor serviceDescriptor)
            throws Exception;

    void unregisterService(String id)
            throws Exception;

    List<ServiceDescriptor> getAllServices()
            throws Exception;

    ServiceDescriptor selectService()
            throws Exception;
}
