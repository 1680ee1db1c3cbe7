/*
 * Builds a key-value configuration map from properties files. It first tries the Spring-based
 * loader when that class is on the classpath. It then reads the classpath files at the root and
 * under conf, but only while the map is still empty. Finally, an external file named by a system
 * property, an environment variable or the loaded map itself can add or replace entries. Every
 * failure is logged and skipped, so the result may be empty.
 */
package io.trino.jdbc.$internal.com.huawei.us.common.resource;

import io.trino.jdbc.$internal.org.apache.commons.lang3.StringUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Configurations reading tool.
 *
 */
public abstract class ResourceUtil {
    private static final Logger logger = Logger.getLogger(ResourceUtil.class.getName());

    /**
     * Read us.config.properties into a Maps object.
     *
     * @return Configurations.
     */
    static Map<String, String> getPropertiesAsMap() {
        Map<String, String> map = new HashMap<>();

        try {
            // Class.forName throws rather than returning null when the class is missing. The
            // Throwable catch turns that, and any Spring loading error, into a log entry and
            // leaves the map empty for the fallbacks.
            if (null != Class.forName("org.springframework.core.io.support.PathMatchingResourcePatternResolver")) {
                map = SpringResourceUtil.getPropertiesAsMap();
            }
        } catch (Throwable e) {
            logger.log(Level.CONFIG, "if you want to use 1+n ability, please import spring-core", e);
        }

        // Each fallback reads only if the map is still empty. The root file therefore wins over
        // the conf one, and neither is read if Spring found any entries.
        readResources(map, "/us.config.properties");
        readResources(map, "/conf/us.config.properties");

        // The system property takes precedence over the environment variable of the same name, and
        // both take precedence over the value found in the loaded map.
        String extConfigPath = System.getProperty("us.external.config.path", System.getenv("us.external.config.path"));
        extConfigPath = !StringUtils.isEmpty(extConfigPath) ? extConfigPath : map.get("us.external.config.path");

        if (StringUtils.isNoneEmpty(extConfigPath)) {
            reloadFromExternalConfig(extConfigPath, map);
        }

        return map;
    }

    private static void readResources(Map<String, String> map, String resourcePath) {
        // This guard makes each call first-found-wins. A file that is present but empty still
        // leaves the map empty, so the next path is tried.
        if (map.size() == 0) {
            try (InputStream inStream = ResourceUtil.class.getResourceAsStream(resourcePath)) {
                if (inStream != null) {
                    Properties props = new Properties();
                    props.load(inStream);
                    loadToMap(props, map);
                    props.clear();
                }
            } catch (Throwable e) {
                logger.log(Level.WARNING, "load file us.config.properties occurred an error!", e);
            }
        }
    }

    private static void loadToMap(Properties properties, Map<String, String> result) {
        Enumeration<?> propertyNames = properties.propertyNames();
        while (propertyNames.hasMoreElements()) {
            String name = String.valueOf(propertyNames.nextElement());
            String value = properties.getProperty(name);
            // A later put replaces an earlier value, so the external file overrides any matching
            // keys already loaded.
            result.put(name, value);
        }
    }

    /**
     * Only IOException is caught. A missing or unreadable file is logged, and the map keeps what
     * was loaded before.
     */
    private static void reloadFromExternalConfig(String extConfigPath, Map<String, String> result) {
        try (InputStream inStream = new FileInputStream(extConfigPath)) {
            Properties props = new Properties();
            props.load(inStream);
            loadToMap(props, result);
            props.clear();
        } catch (IOException e) {
            logger.log(Level.WARNING, "load config file " + extConfigPath + " occurred an error!", e);
        }
    }
}
