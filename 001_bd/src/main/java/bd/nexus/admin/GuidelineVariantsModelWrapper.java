package bd.nexus.admin;

import bd.nexus.admin.guidelines.GuidelineVariants;

import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * Stores a value of type {@link GuidelineVariants} as a nullable {@link Optional}.
 */
class GuidelineVariantsModelWrapper {
    @Nullable
    private GuidelineVariants underlying = null;

    /**
     * Gets the value of this object exactly as was set.
     */
    Optional<GuidelineVariants> getRaw() {
        return Optional.ofNullable(underlying);
    }

    /**
     * Gets the value of this object, and copy it to ensure it can't be modified.
     */
    Optional<GuidelineVariants> getCopy() {
        return getRaw().map(GuidelineVariants::copy);
    }

    void set(GuidelineVariants value) {
        underlying = value;
    }

    void delete() {
        underlying = null;
    }


    /**
     * Overload, not an override of Object.equals. Compares the stored value with null-safe
     * equality, so an empty wrapper equals null.
     */
    boolean equals(GuidelineVariants value) {
        return Objects.equals(underlying, value);
    }
}
