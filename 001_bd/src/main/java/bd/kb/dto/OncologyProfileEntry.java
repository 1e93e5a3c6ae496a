package bd.kb.dto;

import bd.kb.cache.Audit;
import bd.kb.cache.KbId;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A profile revision as kept by the knowledge base: its id, its audit and the profile.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OncologyProfileEntry {
    /**
     * The key under which the profile's genome data is stored apart.
     */
    private KbId kbId;
    private Audit audit;
    private OncologyProfile profile;
}
