/*
 * Maps the hsbroker's JSON reply about a tenant's cluster into an immutable object through Jackson
 * creator and property annotations. The annotated getters write it back under the same names, and
 * ErrorInfo nests the error code and message the same way.
 */
package io.trino.jdbc.$internal.com.huawei.hetu.hsbrokerclient;

import io.trino.jdbc.$internal.jackson.annotation.JsonCreator;
import io.trino.jdbc.$internal.jackson.annotation.JsonProperty;

/**
 * The hsbroker's answer on a tenant's cluster: its state, the coordinator URLs once it runs,
 * and the error when it failed.
 */
public class PrestoInfoResult
{
    private final ServerState state;
    /**
     * The array is kept and returned as decoded, not copied, and is null when the reply has no
     * urls field.
     */
    private final String[] urls;
    /**
     * Null when the reply has no error field.
     */
    private final ErrorInfo error;

    @JsonCreator
    public PrestoInfoResult(
            @JsonProperty("state") ServerState state,
            @JsonProperty("urls") String[] urls,
            @JsonProperty("error") ErrorInfo error)
    {
        this.state = state;
        this.urls = urls;
        this.error = error;
    }

    @JsonProperty
    public ServerState getState()
    {
        return state;
    }

    @JsonProperty
    public String[] getUrls()
    {
        return urls;
    }

    @JsonProperty
    public ErrorInfo getError()
    {
        return error;
    }

    /**
     * Static, so Jackson can build it without an outer instance.
     */
    public static class ErrorInfo
    {
        private final String errorCode;
        private final String errorMessage;

        @JsonCreator
        public ErrorInfo(@JsonProperty("errorCode") String errorCode, @JsonProperty("errorMessage") String errorMessage)
        {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        @JsonProperty
        public String getErrorCode()
        {
            return errorCode;
        }

        @JsonProperty
        public String getErrorMessage()
        {
            return errorMessage;
        }
    }
}
