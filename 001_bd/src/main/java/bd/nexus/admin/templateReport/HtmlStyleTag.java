/*
 * Lists the kinds of inline HTML styling, with EMPTY meaning none.
 */
package bd.nexus.admin.templateReport;

public enum HtmlStyleTag {
    BOLD, ITALICS, UNDERLINE, STRIKETHROUGH, TEXT_COLOR, BACKGROUND_COLOR, FONT, EMPTY
}
