package io.trino.jdbc.$internal.com.huawei.hetu.common.base;

import io.trino.jdbc.$internal.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One SQL defense rule that a query met: its id, one of {@link SqlDefenseRuleId}, and its message.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SqlDefenseMessage {
    @JsonProperty private String ruleId;
    @JsonProperty private String message;
}
