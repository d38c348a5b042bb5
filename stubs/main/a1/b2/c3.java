/*
 * Stand-in for the table behind the strings that the code hides from a reader. It answers a neutral
 * placeholder that names the id, not the hidden text.
 */
package a1.b2;

public final class c3 {

	public static String d4(int id) {
		return "[string " + id + "] ";
	}

}
