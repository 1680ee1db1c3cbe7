/*
 * Checks lookup order in SystemConfigUtil: an external file named by the system property
 * us.external.config.path beats the class path, and overrides beat both until cleared. Also checks
 * that a list key merged from several files holds no repeats.
 */
package io.trino.jdbc.$internal.com.huawei.us.common.resource;

import io.trino.jdbc.$internal.com.huawei.us.common.consts.UsConst;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SystemConfigUtilTest {
    @Test
    void externalFileWinsOverClassPathAndOverridesWinOverBoth(@TempDir Path directory) throws Exception {
        // These keys are found on the class path; a key found nowhere gives the "default" that
        // value() passes.
        assertEquals("root", value("source"));
        assertEquals("conf", value("conf.only"));
        assertEquals("default", value("missing"));

        Path external = directory.resolve("us.config.properties");
        Files.writeString(external, "source=external\n");
        System.setProperty("us.external.config.path", external.toString());
        try {
            SystemConfigUtil.reloadAllConfig();
            assertEquals("external", value("source"));
            SystemConfigUtil.overrideUsConfig(Map.of("source", "override"));
            assertEquals("override", value("source"));
            // A reload does not drop overrides; only clearUsConfigMapExt does.
            SystemConfigUtil.reloadAllConfig();
            assertEquals("override", value("source"));
            SystemConfigUtil.clearUsConfigMapExt();
            assertEquals("external", value("source"));
        } finally {
            // Clears the property and reloads, so later tests see the class-path values again.
            System.clearProperty("us.external.config.path");
            SystemConfigUtil.reloadAllConfig();
        }
        assertEquals("root", value("source"));
    }

    @Test
    void onePlusNKeysMergeAcrossFilesWithoutRepeats() {
        // Set.of refuses a repeated element
        assertEquals(Set.of("ls", "cat", "grep"), Set.of(value(UsConst.US_OS_COMMAND_WHITELIST).split(",")));
    }

    private static String value(String key) {
        return SystemConfigUtil.getStringValueByName(key, "default");
    }
}
