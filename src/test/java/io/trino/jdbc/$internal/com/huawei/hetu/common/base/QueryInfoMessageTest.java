/*
 * Checks that QueryInfoMessage.toString writes the label " QueryInfoMessage=" followed by
 * parseable JSON. That JSON must hold all 29 fields, the user name that was set, and each
 * SqlDefenseMessage as ruleId and message.
 */
package io.trino.jdbc.$internal.com.huawei.hetu.common.base;

import io.trino.jdbc.$internal.jackson.databind.JsonNode;
import io.trino.jdbc.$internal.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QueryInfoMessageTest {
    private static final String LABEL = " QueryInfoMessage=";

    @Test
    void toStringWritesTheLabelledJsonOfEveryAnnotatedField() throws Exception {
        QueryInfoMessage message = new QueryInfoMessage();
        message.setUserName("alice");
        message.setSqlDefenses(List.of(new SqlDefenseMessage(SqlDefenseRuleId.RULE_ID_00001, "too many partitions")));

        String text = message.toString();
        assertTrue(text.startsWith(LABEL), text);
        JsonNode json = new ObjectMapper().readTree(text.substring(LABEL.length()));
        // Unset fields count too, since only two are set, so adding or removing a serialized field
        // must change 29.
        assertEquals(29, json.size());
        assertEquals("alice", json.get("userName").asText());
        // The rule id is written as the constant's string value, static_0001.
        assertEquals("{\"ruleId\":\"static_0001\",\"message\":\"too many partitions\"}", json.get("sqlDefenses").get(0).toString());
    }
}
