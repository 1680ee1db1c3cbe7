/*
 * Carries one query's execution record as a Lombok bean with generated accessors, constructors,
 * equality and hash. The record covers user, timing, SQL text, status, catalogs, memory, rows,
 * data, CPU, splits, defense findings and source and sink tables. Its toString renders the record
 * as labelled JSON through Jackson.
 */
package io.trino.jdbc.$internal.com.huawei.hetu.common.base;

import io.trino.jdbc.$internal.jackson.annotation.JsonAutoDetect;
import io.trino.jdbc.$internal.jackson.annotation.JsonProperty;
import io.trino.jdbc.$internal.jackson.databind.MapperFeature;
import io.trino.jdbc.$internal.jackson.databind.ObjectMapper;
import io.trino.jdbc.$internal.jackson.databind.json.JsonMapper;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public class QueryInfoMessage {
    @JsonProperty private String userName;
    @JsonProperty private String userIP;
    @JsonProperty private String startTime;
    @JsonProperty private String endTime;
    @JsonProperty private double executionTime;
    @JsonProperty private double queuedTime;
    @JsonProperty private String queryId;
    @JsonProperty private String querySql;
    @JsonProperty private String status;
    @JsonProperty private String catalog;
    @JsonProperty private double totalMemory;
    @JsonProperty private long inputRow;
    @JsonProperty private double inputData;
    @JsonProperty private long writtenRow;
    @JsonProperty private double writtenData;
    @JsonProperty private double cpuTime;
    @JsonProperty private long partition;
    @JsonProperty private int splits;
    @JsonProperty private String sessionCatalog;
    @JsonProperty private String sessionSchema;
    @JsonProperty private long resultRow;
    @JsonProperty private double resultData;
    @JsonProperty private List<SqlDefenseMessage> sqlDefenses;
    @JsonProperty private String addition;
    @JsonProperty private Set<String> sourceTable;
    @JsonProperty private Set<String> sinkTable;
    @JsonProperty private double peakTotalMemory;
    @JsonProperty private String taskId;
    @JsonProperty private String taskExeId;

    @Override
    public String toString()
    {
        try {
            ObjectMapper mapper = JsonMapper.builder()
                    .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS)
                    .build();
            // Turning off auto-detection of fields, getters, setters and creators leaves only
            // @JsonProperty members visible, so a field added here without that annotation is
            // silently left out of the JSON.
            mapper.setVisibility(mapper.getSerializationConfig().getDefaultVisibilityChecker()
                    .withFieldVisibility(JsonAutoDetect.Visibility.NONE)
                    .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
                    .withSetterVisibility(JsonAutoDetect.Visibility.NONE)
                    .withCreatorVisibility(JsonAutoDetect.Visibility.NONE));
            // The leading space and label are part of the result, e.g. " QueryInfoMessage={...}"
            // with the JSON object following directly.
            return " QueryInfoMessage=" + mapper.writeValueAsString(this);
        }
        catch (Exception exception) {
            // Any serialization failure falls back to a bare "{}" without the label, so toString
            // never throws.
            return "{}";
        }
    }
}
