/*
 * Wraps the text to match so that regex matching stops with a TimeOutException once a time budget
 * has passed. The Pattern reads its input through this wrapper's charAt, which checks the elapsed
 * wall-clock time on every read. When the regex engine asks for a sub-sequence, the result is
 * wrapped again with the same limit but with a new clock started at that moment.
 */
package io.trino.jdbc.$internal.com.huawei.us.common.regexfuzzer.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtils {

    private RegexUtils() {
    }

    public static Matcher getMatcherWithTimeout(String toMatch, Pattern pattern, int timeoutMillis) {
        // The same string is both the text read by the matcher and the text quoted in the timeout
        // message. The clock starts here, so any delay before the matcher is used counts against
        // the limit.
        CharSequence charSequence = new TimeoutRegexCharSequence(toMatch, toMatch, pattern.pattern(), timeoutMillis);
        return pattern.matcher(charSequence);
    }

    private static class TimeoutRegexCharSequence implements CharSequence {
        private final CharSequence inner;
        private final int timeout;
        private final long start;
        private final String toMatch;
        private final String regex;

        public TimeoutRegexCharSequence(CharSequence inner, String toMatch, String regex,
                                        final int timeout) {
            this.inner = inner;
            this.timeout = timeout;
            this.toMatch = toMatch;
            this.regex = regex;
            this.start = System.currentTimeMillis();
        }

        @Override
        public char charAt(int index) {
            // This is checked on every character read, so a heavily backtracking pattern reaches
            // the limit. For example, with timeoutMillis 100, a read made 101 ms after
            // construction throws. Only charAt checks the clock; length and toString never do.
            if (System.currentTimeMillis() - this.start > this.timeout) {
                throw new TimeOutException("Regex Match Timeout occurred, " +
                        this.regex + "' on input '" + this.toMatch + "'!");
            }
            return this.inner.charAt(index);
        }

        @Override
        public int length() {
            return this.inner.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // The new wrapper starts its own clock in the constructor, so its budget counts from
            // this call rather than from the first wrapper's start.
            return new TimeoutRegexCharSequence(this.inner.subSequence(start, end), this.toMatch, this.regex, this.timeout);
        }

        @Override
        public String toString() {
            return this.inner.toString();
        }
    }
}
