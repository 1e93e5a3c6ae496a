/*
 * Immutable event handed to SampleReviewPrivilegeChangeListener, pairing the lock/edit state
 * before and after a change with the kind of change. Equality and hashing are value-based over all
 * three fields and tolerate nulls, so two events with equal states and the same type compare equal
 * and hash alike.
 */
package bd.nexus.view.cn.drilldown.lockedit;

public final class SampleReviewPrivilegeEvent {
    /**
     * The kinds of sample review state changes carried by a SampleReviewPrivilegeEvent,
     * which holds the lock/edit state before and after the change.
     */
    public enum ChangeType {
        LOCK,
        EDIT,
        VER_NUM,
        PERSIST
    }

    /**
     * All three fields are final and set only in the constructor; null values are accepted and
     * handled by equals and hashCode.
     */
    private final LockEditState prevState;
    private final LockEditState afterState;
    private final ChangeType type;

    public SampleReviewPrivilegeEvent(LockEditState prevState, LockEditState afterState, ChangeType type) {
        this.prevState = prevState;
        this.afterState = afterState;
        this.type = type;
    }

    public LockEditState getPrevState() {
        return this.prevState;
    }

    public LockEditState getAfterState() {
        return this.afterState;
    }

    public ChangeType getType() {
        return this.type;
    }

    /**
     * Compares prevState, afterState and type in that order and treats two nulls as equal; a null
     * on only one side makes the events unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof SampleReviewPrivilegeEvent)) return false;
        final SampleReviewPrivilegeEvent other = (SampleReviewPrivilegeEvent) o;
        final Object this$prevState = this.getPrevState();
        final Object other$prevState = other.getPrevState();
        if (this$prevState == null ? other$prevState != null : !this$prevState.equals(other$prevState)) return false;
        final Object this$afterState = this.getAfterState();
        final Object other$afterState = other.getAfterState();
        if (this$afterState == null ? other$afterState != null : !this$afterState.equals(other$afterState))
            return false;
        final Object this$type = this.getType();
        final Object other$type = other.getType();
        if (this$type == null ? other$type != null : !this$type.equals(other$type)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Example: with all three fields null, the result is ((1*59+43)*59+43)*59+43 = 357642. The
        // type contributes the enum's identity hash, so hash values are consistent within one run
        // but can differ between runs.
        final int PRIME = 59;
        int result = 1;
        final Object $prevState = this.getPrevState();
        result = result * PRIME + ($prevState == null ? 43 : $prevState.hashCode());
        final Object $afterState = this.getAfterState();
        result = result * PRIME + ($afterState == null ? 43 : $afterState.hashCode());
        final Object $type = this.getType();
        result = result * PRIME + ($type == null ? 43 : $type.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // The two states are rendered through LockEditState's own toString.
        return "SampleReviewPrivilegeEvent(prevState=" + this.getPrevState() + ", afterState=" + this.getAfterState() + ", type=" + this.getType() + ")";
    }
}
