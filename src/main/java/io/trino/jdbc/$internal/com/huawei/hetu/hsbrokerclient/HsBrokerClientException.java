/*
 * Unchecked exception, carrying only a message, thrown when broker lookup fails.
 */
package io.trino.jdbc.$internal.com.huawei.hetu.hsbrokerclient;

public class HsBrokerClientException
        extends RuntimeException
{
    public HsBrokerClientException(String message)
    {
        super(message);
    }
}
