/*
 * Reads all text under a DOM node, CDATA sections included.
 */
package sg.vallavio.utils;

import org.w3c.dom.Node;

public final class XMLUtils {

	private XMLUtils() { }

	/** The node's text, its CDATA included. */
	public static String GetCDATA(Node node) {
		return node.getTextContent();
	}
}
