package bd.nexus.view.cn.drilldown;

/**
 * A field of the sample review that an edit changed and that is saved on its own (notes, variant
 * interpretations): each names the stored table it is written to.
 */
public interface SampleReviewFieldUpdate {

    /** The stored table this field is saved as. */
    PersistConverter converter();
}
