/*
 * Prints a header with the item count, or a blank line when the description is null, then each
 * element on its own line, with null elements shown as "null".
 */
package bd.uiutil;

import java.util.List;

public class PrintUtil {
	
	public static void printList(String description, List values) {
		out(description == null ? "" : description + " items " + values.size());
		for( Object v :  values ) {
			out(v == null ? "null" : v.toString());
		}
	}

	private static void out(String s) {
		System.out.println(s);
	}
}
