package io.trino.jdbc.$internal.com.huawei.hetu.hsbrokerclient;

import io.trino.jdbc.$internal.guava.collect.Sets;

import java.util.Set;

/**
 * State of a tenant's computer cluster as the hsbroker reports it.
 */
public enum ServerState
{
    INIT,
    CREATING,
    RUNNING,
    STOPPED,
    ERROR;

    private static final Set<ServerState> AVAILABLE = Sets.immutableEnumSet(RUNNING);
    private static final Set<ServerState> UNAVAILABLE = Sets.immutableEnumSet(STOPPED, ERROR);
    private static final Set<ServerState> WAITING = Sets.immutableEnumSet(CREATING);

    /**
     * The cluster has coordinators to connect to.
     */
    public static Set<ServerState> getServerAvailableState()
    {
        return AVAILABLE;
    }

    /**
     * The cluster is down and has to be created again.
     */
    public static Set<ServerState> getServerUnAvailableState()
    {
        return UNAVAILABLE;
    }

    /**
     * The cluster is being created.
     */
    public static Set<ServerState> getServerWaitingState()
    {
        return WAITING;
    }
}
