/*
 * Checks that a Matcher from RegexUtils matches normally but throws TimeOutException once its time
 * limit runs out.
 */
package io.trino.jdbc.$internal.com.huawei.us.common.regexfuzzer.utils;

import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RegexUtilsTest {
    @Test
    void runawayMatchTimesOutAndANormalOneMatches() {
        Matcher matcher = RegexUtils.getMatcherWithTimeout("user=alice", Pattern.compile("user=(\\w+)"), 1000);
        assertTrue(matcher.matches());
        assertEquals("alice", matcher.group(1));

        // (a+)+\1b on forty a's and "!" backtracks for a very long time. The 100 ms limit should
        // stop it, and the 10 s preemptive timeout fails the test instead of hanging.
        Matcher runaway = RegexUtils.getMatcherWithTimeout("a".repeat(40) + "!", Pattern.compile("(a+)+\\1b"), 100);
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(TimeOutException.class, runaway::matches));
    }
}
