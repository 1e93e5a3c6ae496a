package bd.nexus.admin.templateReport;

/**
 * Either a paragraph or a list, rendered through a visitor.
 */
public interface InterpretationHtmlObject {

    /**
     * A document html object may not contain anything. We don't want to output empty paragraphs.
     */
    boolean isEmpty();

    /**
     * Calls back the visitor overload that matches the concrete type.
     */
    void accept( InterpretationHtmlVisitor visitor );
}// end interface
