package bd.nexus.admin.templateReport;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import legacy.bd.util.CompletionException;
import legacy.bd.util.StringUtil;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSValue;

/**
 * Resolved style for one HTML node; only underline and background colour are inherited from the
 * parent.
 */
public class HtmlStyle {
    private boolean bold;
    private boolean italic;
    private boolean underline;
    private Color textColor;
    private Color bgColor;
    private int fontSizePt;
    private String fontFamily;

    //Used to set the initial style parsed from the HTML
    HtmlStyle(CSSStyleDeclaration style) {
        parseFoundStyles(style);
    }

    //Used when a new node is encountered to set values that need to be inherited from the parent node
    HtmlStyle(CSSStyleDeclaration style, HtmlStyle parentNode) {
        parseFoundStyles(style);
        if (parentNode.isUnderline()) underline = true;
        Color parentBgColor = parentNode.getBgColor();
        // A parent background overrides one the child declared itself.
        if (parentBgColor != null) bgColor = parentBgColor;
    }

    //Get the style from the given CSS declaration.
    private void parseFoundStyles(CSSStyleDeclaration style) {
        CSSValue fontWeight = style.getPropertyCSSValue("font-weight");
        // Only the exact text "bold" counts; numeric weights such as 700 are not treated as bold.
        if (fontWeight.getCssText().equals("bold")) {
            bold = true;
        }

        CSSValue fontStyle = style.getPropertyCSSValue("font-style");
        if (fontStyle.getCssText().equals("italic")) {
            italic = true;
        }

        CSSValue bgColor = style.getPropertyCSSValue("background-color");
        String bgColorRgb = getRgbStringFromCss(bgColor);
        if (bgColorRgb != null) {
            this.bgColor = getColorFromString(bgColorRgb);
        }

        CSSValue color = style.getPropertyCSSValue("color");
        String colorRgb = getRgbStringFromCss(color);
        // As with the background, the colour is only set when it is given in rgb() form.
        if (colorRgb != null) {
            textColor = getColorFromString(colorRgb);
        }

        CSSValue fontFam = style.getPropertyCSSValue("font-family");
        // Quotes are removed so a family like "'Arial'" reaches Word as Arial.
        fontFamily = StringUtil.stripQuotes(fontFam.getCssText());

        CSSValue fontSizeCss = style.getPropertyCSSValue("font-size");
        fontSizePt = getFontSizePt(fontSizeCss.getCssText());

        CSSValue textDeco = style.getPropertyCSSValue("text-decoration");
        String textDecoString = textDeco.getCssText();
        if (textDecoString.equals("underline")) underline = true;
    }

    //Uses apache commons lang3 to just strip out the rgb() from the css color.
    private String getRgbStringFromCss(CSSValue cssColor) {
        // For "rgb(255, 0, 0)" this returns "255, 0, 0"; it is null when there is no rgb( prefix.
        return StringUtils.substringBetween(cssColor.getCssText(), "rgb(", ")");
    }

    private Color getColorFromString(String colorString) {
        //Split the rgb string based on a comma
        String[] result = colorString.split("\\s*,\\s*");
        List<Integer> rgbCodes = new ArrayList<>();
        //Get the value, trim to get rid of spaces, convert to integer
        for (String colorCode : result) {
            rgbCodes.add(Integer.parseInt(colorCode.trim()));
        }
        //Create a new color from the integers
        return new Color(rgbCodes.get(0), rgbCodes.get(1), rgbCodes.get(2));
    }

    //Converts the given px value to point value.
    private int getFontSizePt(String fontPx) {
        // Only px sizes are accepted; em, pt or percent sizes abort the report.
        if (fontPx.endsWith("px")) {
            double fontSizePx = Double.parseDouble(fontPx.substring(0, fontPx.length() - 2));
            return convertFontPxToPt(fontSizePx);
        } else throw new CompletionException("Unable to parse font size for variant interpretation");
    }

    //convert the given pixel value to point value by multiplying by 72 and divide by 96.
    private int convertFontPxToPt(double fontSizePx) {
        double computedFontPt = (fontSizePx * 72) / 96;
        // Truncates rather than rounds: 16px gives 12pt, and 15px gives 11.25, which becomes 11pt.
        return (int) computedFontPt;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public boolean isUnderline() {
        return underline;
    }

    public Color getTextColor() {
        return textColor;
    }

    public Color getBgColor() {
        return bgColor;
    }

    public int getFontSizePt() {
        return fontSizePt;
    }

    public String getFontFamily() {
        return fontFamily;
    }
}
