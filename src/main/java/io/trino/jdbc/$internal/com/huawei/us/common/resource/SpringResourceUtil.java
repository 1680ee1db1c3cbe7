/*
 * Loads configuration through Spring's pattern resolver from every classpath file matching
 * us.config*.properties, first at the root and then under conf. The resolver and both resource
 * lists are cached in static fields on first use, so files added later are not found again.
 * Entries are merged key by key. Keys in UsConst.ONE_PLUS_N_SET build up a comma-joined set of
 * values. Other repeated keys keep the first value, unless the later file's path contains a .cars
 * directory and not us-common.
 */
package io.trino.jdbc.$internal.com.huawei.us.common.resource;

import io.trino.jdbc.$internal.com.huawei.us.common.consts.UsConst;
import io.trino.jdbc.$internal.org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * Configurations reading tool using spring.
 *
 */
abstract class SpringResourceUtil {
    private static final Logger logger = Logger.getLogger(SpringResourceUtil.class.getName());
    /**
     * These are lazy static caches, filled on the first call and reused by every later call
     * without refreshing.
     */
    private static PathMatchingResourcePatternResolver pmr;
    private static Resource[] resourcesRoot;
    private static Resource[] resourcesSub;

    /**
     * Read us.config.properties into a Maps object.
     *
     * @return Configurations.
     */
    static Map<String, String> getPropertiesAsMap() throws IOException {
        Map<String, String> map = new HashMap<>();
        if (pmr == null) {
            pmr = new PathMatchingResourcePatternResolver();
        }
        if (resourcesRoot == null) {
            resourcesRoot = pmr.getResources("classpath*:us.config*.properties");
        }
        if (resourcesSub == null) {
            resourcesSub = pmr.getResources("classpath*:conf/us.config*.properties");
        }
        // Root resources are read before conf ones, so for keys that are not merged, a root value
        // is normally the one kept.
        readResources(map, resourcesRoot);
        readResources(map, resourcesSub);
        return map;
    }

    private static void readResources(Map<String, String> map, Resource[] resources) {
        for (Resource resource : resources) {
            logger.log(Level.CONFIG, "load us config: " + resource.getFilename());
            // A resource that fails is logged and skipped. Any entries it put into the map before
            // failing stay there.
            try (InputStream inStream = resource.getInputStream()) {
                Properties props = new Properties();
                props.load(inStream);
                loadToMap(props, map, resource);
                props.clear();
            } catch (Exception e) {
                logger.log(Level.WARNING, "load resource " + resource.getFilename() + " occurred an error!", e);
            }
        }
    }

    @SuppressWarnings("java:S3776")
    private static void loadToMap(Properties properties, Map<String, String> result, Resource resource)
            throws IOException {
        Enumeration<?> propertyNames = properties.propertyNames();
        while (propertyNames.hasMoreElements()) {
            String name = String.valueOf(propertyNames.nextElement());
            String value = properties.getProperty(name);
            // choose 1+n or Override according to which us.config.properties the item belongs to.
            if (result.containsKey(name) && UsConst.ONE_PLUS_N_SET.contains(name)) {
                value = result.get(name) + "," + value;
                String[] val = value.split(",");
                // attention! 1+n will filter out duplicate terms.
                if (val.length > 0) {
                    List<String> list = Arrays.asList(val);
                    Set<String> set = new HashSet<>(list);
                    set.remove("");
                    value = StringUtils.join(set, ",");
                    result.put(name, value);
                }
                logger.log(Level.CONFIG, name + " is merged by " + resource.getURL().getPath());
            } else if (result.containsKey(name) && !UsConst.ONE_PLUS_N_SET.contains(name)) {
                logger.log(Level.CONFIG,
                        "Multiple configuration items were found, but this item do not support 1+n and only take the " +
                                "first value."
                                + "Name is " + name);
                try {
                    // The later value replaces the first only when its URL path contains ".cars"
                    // followed by the platform separator and does not contain "us-common".
                    // Otherwise the first value stays.
                    if (resource.getURL().getPath().contains(".cars" + File.separator) && !resource.getURL().getPath()
                            .contains("us-common")) {
                        result.put(name, value);
                        logger.log(Level.CONFIG, name + " is override by " + resource.getURL().getPath());
                    }
                } catch (IOException e) {
                    logger.log(Level.WARNING, "getURL error!", e);
                }
            } else {
                // The first occurrence of a key is stored as it is.
                result.put(name, value);
            }
        }
    }
}
