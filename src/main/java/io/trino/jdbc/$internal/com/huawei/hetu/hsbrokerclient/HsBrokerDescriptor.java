package io.trino.jdbc.$internal.com.huawei.hetu.hsbrokerclient;

import io.trino.jdbc.$internal.jackson.annotation.JsonCreator;
import io.trino.jdbc.$internal.jackson.annotation.JsonProperty;

import java.net.URI;

/**
 * One hsbroker as it registers in ZooKeeper: the JSON data of a child of /zooKeeperNamespace.
 */
public class HsBrokerDescriptor
{
    private final URI uri;

    @JsonCreator
    public HsBrokerDescriptor(@JsonProperty("uri") URI uri)
    {
        this.uri = uri;
    }

    @JsonProperty
    public URI getUri()
    {
        return uri;
    }
}
