/*
 * Immutable value holding start and end paddings for SV events and for CN events, created through
 * a fluent builder. The constructor is package-private, so code outside this package must use
 * builder(). Any padding not set on the builder stays 0.0, the Java default for double.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

public class CompoundGenePadding {

    private final double svStartPadding;
    private final double cnStartPadding;
    private final double svEndPadding;
    private final double cnEndPadding;

    CompoundGenePadding(double svStartPadding, double cnStartPadding, double svEndPadding, double cnEndPadding) {
        this.svStartPadding = svStartPadding;
        this.cnStartPadding = cnStartPadding;
        this.svEndPadding = svEndPadding;
        this.cnEndPadding = cnEndPadding;
    }

    public double getSvStartPadding() {
        return svStartPadding;
    }

    public double getCnStartPadding() {
        return cnStartPadding;
    }

    public double getSvEndPadding() {
        return svEndPadding;
    }

    public double getCnEndPadding() {
        return cnEndPadding;
    }

    public static CompoundGenePaddingBuilder builder(){
        return new CompoundGenePaddingBuilder();
    }

    /**
     * Each setter returns the same builder so calls can be chained, and a later call for the same
     * field overwrites the earlier one. Example: builder().svStartPadding(0.5).build() gives an
     * svStartPadding of 0.5 and 0.0 for the other three paddings.
     */
    public static class CompoundGenePaddingBuilder {
        private double svStartPadding;
        private double cnStartPadding;
        private double svEndPadding;
        private double cnEndPadding;

        CompoundGenePaddingBuilder() {}

        public CompoundGenePaddingBuilder svStartPadding(double svStartPadding) {
            this.svStartPadding = svStartPadding;
            return this;
        }

        public CompoundGenePaddingBuilder cnStartPadding(double cnStartPadding) {
            this.cnStartPadding = cnStartPadding;
            return this;
        }

        public CompoundGenePaddingBuilder svEndPadding(double svEndPadding) {
            this.svEndPadding = svEndPadding;
            return this;
        }

        public CompoundGenePaddingBuilder cnEndPadding(double cnEndPadding) {
            this.cnEndPadding = cnEndPadding;
            return this;
        }

        /**
         * Each call creates a new instance from the current field values, so one builder can
         * produce several paddings.
         */
        public CompoundGenePadding build() {
            return new CompoundGenePadding(this.svStartPadding, this.cnStartPadding, this.svEndPadding, this.cnEndPadding);
        }

        /**
         * Only the builder describes itself; the built CompoundGenePadding has no toString of its
         * own.
         */
        @Override
        public String toString() {
            return "CompoundGenePadding.CompoundGenePaddingBuilder(svStartPadding=" + this.svStartPadding + ", cnStartPadding=" + this.cnStartPadding + ", svEndPadding=" + this.svEndPadding + ", cnEndPadding=" + this.cnEndPadding + ")";
        }
    }
}
