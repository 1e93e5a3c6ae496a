package bd.kb.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A sample that exemplifies a knowledge-base entry, with a free-text note.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ExampleCaseInfo {
    private String name;
    private String note;
}
