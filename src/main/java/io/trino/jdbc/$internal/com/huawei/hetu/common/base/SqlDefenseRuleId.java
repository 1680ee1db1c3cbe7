/*
 * Holds string identifiers for SQL defense rules in three groups (seven static, two dynamic and
 * four running), exposed only as constants; the private constructor keeps the class from being
 * instantiated.
 */
package io.trino.jdbc.$internal.com.huawei.hetu.common.base;

/**
 * SQL Defense Rule ID
 */
public class SqlDefenseRuleId {

    private SqlDefenseRuleId() {}

    /**
     * Static constant names use five digits (RULE_ID_00001) while their values use four
     * (static_0001), so a search by name and a search by value need different patterns.
     */
    public static final String RULE_ID_00001 = "static_0001";

    public static final String RULE_ID_00002 = "static_0002";

    public static final String RULE_ID_00003 = "static_0003";

    public static final String RULE_ID_00004 = "static_0004";

    public static final String RULE_ID_00005 = "static_0005";

    public static final String RULE_ID_00006 = "static_0006";

    public static final String RULE_ID_00007 = "static_0007";

    public static final String DYNAMIC_RULE_ID_0001 = "dynamic_0001";

    public static final String DYNAMIC_RULE_ID_0002 = "dynamic_0002";

    public static final String RUNNING_RULE_ID_0001 = "running_0001";
    public static final String RUNNING_RULE_ID_0002 = "running_0002";
    public static final String RUNNING_RULE_ID_0003 = "running_0003";
    public static final String RUNNING_RULE_ID_0004 = "running_0004";
}
