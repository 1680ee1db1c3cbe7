/*
 * Tests how Desensitizer masks the text that follows a sensitive key in a log line, through a
 * fixed-length mask for a given count of characters. It also covers how list separators and the
 * configured white list, jump and stop words change where a mask starts and ends.
 */
package io.trino.jdbc.$internal.com.huawei.us.common.log.desensitiser;

import io.trino.jdbc.$internal.com.huawei.us.common.log.desensitiser.masker.Masker;
import io.trino.jdbc.$internal.com.huawei.us.common.resource.SystemConfigUtil;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DesensitizerTest {
    private static final String WHITE_LIST = "ac.sensitive.field.white.list";
    private static final String JUMP = "ac.sensitive.not.mask.whitelist.jump";
    private static final String STOP = "ac.sensitive.not.mask.whitelist.stop";

    @Test
    void masksTheValueLengthAfterEachKeyWhateverItsCase() {
        // "=secret1234" has its first 8 characters ("=secret1") replaced by the mask, leaving
        // "234". In "PassWord=x" the key matches in any case, and the two characters "=x" become
        // the whole six-star mask.
        Desensitizer desensitizer = new Desensitizer(List.of(new Masker("password", "******", 8)));
        assertEquals("user=bob password******234 next PassWord******",
                desensitizer.desensitize("user=bob password=secret1234 next PassWord=x"));
        assertEquals("no key here", desensitizer.desensitize("no key here"));
    }

    @Test
    void theLongerOfOverlappingKeysMasks() {
        // "password=abcdefgh" masks 6 characters ("=abcde") through the longer key.
        // "pass=abcdefgh" masks 4 ("=abc") through the shorter one.
        Desensitizer desensitizer = new Desensitizer(List.of(new Masker("pass", "***", 4), new Masker("password", "######", 6)));
        assertEquals("password######fgh tail", desensitizer.desensitize("password=abcdefgh tail"));
        assertEquals("pass***defgh tail", desensitizer.desensitize("pass=abcdefgh tail"));
    }

    @Test
    void withSeparatorsTheMaskRunsToTheNextSeparator() {
        // Despite the count of 2, the separators stretch the mask past "abcdef" up to the
        // separator.
        Desensitizer desensitizer = new Desensitizer(List.of(new Masker("password", "******", 2)), List.of(",", ";"));
        String masked = desensitizer.desensitize("password=abcdef,user=bob");
        assertTrue(masked.startsWith("password******") && masked.endsWith("user=bob"), masked);
        assertFalse(masked.contains("abcdef"), masked);
        // With no separator, the whole rest ("=abcdefghijkl") becomes the mask.
        assertEquals("password******", desensitizer.desensitize("password=abcdefghijkl"));
    }

    @Test
    void configuredWordsAreKeptOrEndTheMask() {
        try {
            // The white list keeps "passenger" whole, and ";" ends the mask well before its 20
            // characters.
            SystemConfigUtil.overrideUsConfig(Map.of(WHITE_LIST, "passenger", JUMP, "", STOP, ";"));
            Desensitizer stopOnly = new Desensitizer(List.of(new Masker("pass", "***", 20)));
            assertEquals("passenger=alice pass***; next", stopOnly.desensitize("passenger=alice pass=secret; next"));

            // a listed word before the key does not hide a later listed word that holds the key
            SystemConfigUtil.overrideUsConfig(Map.of(WHITE_LIST, "alice|passport", JUMP, "", STOP, ""));
            Desensitizer listedWords = new Desensitizer(List.of(new Masker("pass", "***", 20)));
            assertEquals("user=alice passport=x1", listedWords.desensitize("user=alice passport=x1"));

            // The jump word " " is kept and masking starts again after it, so each piece gets its
            // own mask until the stop word ";".
            SystemConfigUtil.overrideUsConfig(Map.of(WHITE_LIST, "", JUMP, " ", STOP, ";"));
            Desensitizer jumpAndStop = new Desensitizer(List.of(new Masker("pass", "***", 20)));
            assertEquals("pass*** *** ***;rest", jumpAndStop.desensitize("pass=a b c;rest"));
        } finally {
            // The configuration is global, so later tests would otherwise see these values.
            SystemConfigUtil.overrideUsConfig(Map.of(WHITE_LIST, "", JUMP, "", STOP, ""));
        }
    }
}
