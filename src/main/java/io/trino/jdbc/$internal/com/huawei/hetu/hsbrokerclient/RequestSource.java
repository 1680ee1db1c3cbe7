package io.trino.jdbc.$internal.com.huawei.hetu.hsbrokerclient;

/**
 * Who sends a request to the hsbroker, told in the header named by {@link #getSourceKey()}.
 */
public enum RequestSource
{
    JDBCDRIVER("jdbcdriver");

    private static final String SOURCE_KEY = "source";

    private final String source;

    RequestSource(String source)
    {
        this.source = source;
    }

    public static String getSourceKey()
    {
        return SOURCE_KEY;
    }

    public String getSource()
    {
        return source;
    }
}
