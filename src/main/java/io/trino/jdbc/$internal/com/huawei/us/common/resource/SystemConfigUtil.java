/*
 * Holds the process-wide configuration in a concurrent map, filled from ResourceUtil when the
 * class loads. A second map holds caller-supplied overrides, which are put back on top after every
 * load. A daemon thread repeats the load every ten minutes until closeMonitor is called, and
 * reloadAllConfig does the same on demand. Loads only use putAll, so a key removed from the files
 * keeps its old value.
 */
package io.trino.jdbc.$internal.com.huawei.us.common.resource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configurations management tool.
 *
 */
public class SystemConfigUtil {
    private static final Logger logger = LoggerFactory.getLogger(SystemConfigUtil.class);

    private static Map<String, String> usConfigMap = new ConcurrentHashMap<>();
    /**
     * Holds overrides from overrideUsConfig, kept separately so that each reload can reapply them
     * over the file values.
     */
    private static Map<String, String> usConfigMapExt = new ConcurrentHashMap<>();
    /**
     * Checked at the top of each monitor cycle. The thread sleeps before reloading, so closing the
     * monitor during a sleep still allows one more reload before the loop ends.
     */
    private static boolean MONITOR_SWITCH = true;

    static {
        usConfigMap.putAll(ResourceUtil.getPropertiesAsMap());
        loadUsConfigMapExt();
        monitor();
    }

    /**
     * Read configurations.
     *
     * @param key Key
     * @param defValue Default value
     */
    public static String getStringValueByName(String key, String defValue) {
        // If every load so far found nothing, each call retries the full load, so with no
        // configuration present every lookup rereads the files.
        if (usConfigMap.isEmpty()) {
            usConfigMap.putAll(ResourceUtil.getPropertiesAsMap());
            loadUsConfigMapExt();
        }

        String value = usConfigMap.get(key);
        // A ConcurrentHashMap holds no null values, so null means the key is absent, and a present
        // key always wins over defValue.
        if (value == null) {
            return defValue;
        } else {
            return value;
        }
    }

    /**
     * Start a thread to monitor configurations.
     */
    private static void monitor() {
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    if (MONITOR_SWITCH) {
                        // The thread sleeps first because the static initializer has just loaded
                        // the map. 10 * 60 * 1000 is 600000 ms, or ten minutes.
                        Thread.sleep(10 * 60 * 1000L);
                        logger.debug("refresh us config start...");
                        usConfigMap.putAll(ResourceUtil.getPropertiesAsMap());
                        loadUsConfigMapExt();
                        logger.debug("refresh us config success...");
                        logger.debug(getStringValueByName("us.aop.log.kind", "default"));
                        logger.debug("refresh us config end...");
                    } else {
                        break;
                    }
                } catch (Throwable e) {
                    logger.debug("refresh us config cache failed", e);
                }
            }
        }, "properties-monitor-thread");
        // Daemon status keeps this thread from holding the JVM open at shutdown.
        thread.setDaemon(true);
        thread.setUncaughtExceptionHandler(
                (thd, exc) -> logger.error(thd.getName() + " : " + exc.getMessage()));
        thread.start();
    }

    /**
     * To reload all configurations.
     */
    public static void reloadAllConfig() {
        logger.debug("reloadAllConfig us config start...");
        usConfigMap.putAll(ResourceUtil.getPropertiesAsMap());
        loadUsConfigMapExt();
        logger.debug("reloadAllConfig us config end...");
    }

    /**
     * Close monitor.
     */
    public static void closeMonitor() {
        MONITOR_SWITCH = false;
    }

    /**
     * External modification of Us Config.
     */
    public static void overrideUsConfig(Map<String, String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String mapKey = entry.getKey();
            String mapValue = entry.getValue();
            if (usConfigMap.containsKey(mapKey)) {
                logger.debug("overwrite us config: {}", mapKey);
            } else {
                logger.debug("add new us config: {}", mapKey);
            }
            // Overrides go into the extension map first and are then applied at once, so they also
            // outlast later reloads until clearUsConfigMapExt is called.
            usConfigMapExt.put(mapKey, mapValue);
        }
        loadUsConfigMapExt();
    }

    /**
     * Clear external configurations.
     */
    public static void clearUsConfigMapExt() {
        // The reload that follows puts file values back over keys that had been overridden.
        usConfigMapExt.clear();
        reloadAllConfig();
    }

    private static void loadUsConfigMapExt() {
        if (usConfigMapExt.size() > 0) {
            usConfigMap.putAll(usConfigMapExt);
        }
    }
}
