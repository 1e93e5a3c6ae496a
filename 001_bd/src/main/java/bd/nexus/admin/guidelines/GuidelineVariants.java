/*
 * Lombok value class pairing a name with guideline strings; copy gives the copy its own list.
 */
package bd.nexus.admin.guidelines;

import java.util.ArrayList;
import java.util.List;

import lombok.Value;

@Value
public final class GuidelineVariants {
    private final String name;
    private final List<String> guidelines;

    public GuidelineVariants copy() {
        return new GuidelineVariants(name, new ArrayList<String>(guidelines));
    }
}
