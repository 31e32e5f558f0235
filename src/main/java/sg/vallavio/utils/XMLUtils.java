package sg.vallavio.utils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XMLUtils {

	private XMLUtils() { }

	/**
	 * The node's CDATA children joined together. A node without CDATA gives its text children
	 * joined and trimmed; a CDATA node itself gives its data; a null node gives "".
	 */
	public static String GetCDATA(Node node) {
		if (node == null) return "";
		if (node.getNodeType() == Node.CDATA_SECTION_NODE) return node.getNodeValue();

		StringBuilder cdata = new StringBuilder();
		StringBuilder text = new StringBuilder();
		boolean bHasCDATA = false;

		NodeList children = node.getChildNodes();
		for (int i = 0, len = children.getLength(); i < len; i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.CDATA_SECTION_NODE) {
				bHasCDATA = true;
				cdata.append(child.getNodeValue());
			} else if (child.getNodeType() == Node.TEXT_NODE) {
				text.append(child.getNodeValue());
			}
		}

		return bHasCDATA ? cdata.toString() : text.toString().trim();
	}
}
