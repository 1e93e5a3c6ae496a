/*
 * Declares an empty public class in the PDF tools package.
 */
package bd.nexus.tools.pdf;

public class PDFComponentWriter
{
}
