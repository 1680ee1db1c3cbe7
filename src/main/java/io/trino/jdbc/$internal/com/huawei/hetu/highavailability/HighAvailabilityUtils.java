package io.trino.jdbc.$internal.com.huawei.hetu.highavailability;

import java.util.LinkedHashMap;
import java.util.Map;

public class HighAvailabilityUtils
{
    private HighAvailabilityUtils()
    {
    }

    /**
     * The parameters of a URI query in their order, in a map the caller may change; a parameter
     * without '=' gets an empty value, and a null or empty query gives an empty map.
     */
    public static Map<String, String> getParametersFromUriQuery(String query)
    {
        Map<String, String> parameters = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return parameters;
        }
        for (String parameter : query.split("&")) {
            int separator = parameter.indexOf('=');
            if (separator < 0) {
                parameters.put(parameter, "");
            }
            else {
                parameters.put(parameter.substring(0, separator), parameter.substring(separator + 1));
            }
        }
        return parameters;
    }
}
