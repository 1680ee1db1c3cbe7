/*
 * Unchecked exception thrown when a timed regex match runs past its limit, with or without a
 * message.
 */
package io.trino.jdbc.$internal.com.huawei.us.common.regexfuzzer.utils;

public class TimeOutException extends RuntimeException {
    private static final long serialVersionUID = 1023009828667029212L;

    public TimeOutException() {
    }

    public TimeOutException(String msg) {
        super(msg);
    }
}
