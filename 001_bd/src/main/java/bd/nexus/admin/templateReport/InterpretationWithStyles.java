package bd.nexus.admin.templateReport;

/**
 * Uses inheritance where a child inherits its parents details
 */
public class InterpretationWithStyles {

    private final String textString;
    /**
     * The style may be null when the text has no element ancestor.
     */
    private final HtmlStyle style; // in this item derived from its parent

    InterpretationWithStyles( String textString, HtmlStyle style ) {

        // The text holds no line breaks. A "" value marks a break.
        this.textString = textString;
        this.style = style;
    }

    String getTextString() {
        return textString;
    }

    HtmlStyle getStyleTags() {
        return style;
    }



}// end class
