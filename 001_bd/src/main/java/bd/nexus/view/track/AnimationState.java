/*
 * Holds the direction and start time of a 200 ms open or close animation and maps a clock time to
 * an open fraction: opening rises linearly from 0 toward 1, closing falls from 1 toward 0.
 * Instances are immutable, and equality and hashing use both fields.
 */
package bd.nexus.view.track;

public final class AnimationState {
    public final boolean isOpening;
    public final long startMillis;

    private static final int DURATION_MILLIS = 200;

    /**
     * true starts an opening animation, false a closing one, both timed from the current clock.
     */
    public static AnimationState startNow(boolean ascending) {
        return new AnimationState(ascending, System.currentTimeMillis());
    }

    /** Return the open fraction at the given time, between 0.0 and 1.0. */
    double getAlpha(final long millis) {
        if (isOpening) {
            final long elapsed = millis - startMillis;
            // 50 ms after the start gives 0.25; 300 ms after is capped at 1.
            final double alpha = ((double) (elapsed)) / DURATION_MILLIS;
            return Math.min(alpha, 1);
        } else {
            final long end = startMillis + DURATION_MILLIS;
            final long remaining = end - millis;
            // 50 ms after the start leaves 150 ms, giving 0.75; after the end it stays at 0.
            final double alpha = ((double) remaining) / DURATION_MILLIS;
            return Math.max(alpha, 0);
        }
    }

    public boolean isDone(long millis) {
        // Strict comparison: at exactly 200 ms the animation is not yet done, from 201 ms it is.
        return startMillis + DURATION_MILLIS < millis;
    }
    
    public AnimationState(boolean isOpening, long startMillis) {
        this.isOpening = isOpening;
        this.startMillis = startMillis;
    }
    
    public boolean isOpening() {
        return this.isOpening;
    }
    
    public long getStartMillis() {
        return this.startMillis;
    }
    
    @Override public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof AnimationState)) return false;
        final AnimationState other = (AnimationState)o;
        if (this.isOpening() != other.isOpening()) return false;
        if (this.getStartMillis() != other.getStartMillis()) return false;
        return true;
    }
    
    @Override public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // The boolean adds 79 or 97, and the long's high and low halves are XORed into an int
        // before mixing.
        result = result * PRIME + (this.isOpening() ? 79 : 97);
        final long startMillis = this.getStartMillis();
        result = result * PRIME + (int)(startMillis >>> 32 ^ startMillis);
        return result;
    }
    
    @Override public String toString() {
        return "AnimationState(isOpening=" + this.isOpening() + ", startMillis=" + this.getStartMillis() + ")";
    }
}
