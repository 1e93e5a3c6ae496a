package bd.kb.dto;

import bd.kb.cache.KbId;
import bd.kb.domain.ExampleCaseInfo;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * What a knowledge-base track shows of one entry: its id, region, event type name, label,
 * classification and example cases.
 */
@Data
@AllArgsConstructor
public class BasicRegionInfo {
    private final KbId regionId;
    private final String chr;
    private final int start;
    private final int end;
    private final String event;
    private final String label;
    private final String classification;
    private final Collection<ExampleCaseInfo> exampleCases;
}
