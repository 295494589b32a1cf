/*
 * Holds a single root Element and fills it either directly or by parsing XML text or a stream with
 * its own Parser.
 */
package Valvanor.xml;

import java.io.InputStream;

public class Document {

	private Element documentElement;
	private Parser parser;


	public Document() {
		documentElement = null;
		parser = new Parser();
	}

	public Document(Element root) {
		this.documentElement = root;
		this.parser = new Parser();
	}

	public Element documentElement() {
		return this.documentElement;
	}

	/**
	 * Returns null instead of throwing when the name is null, empty or contains a space.
	 */
	public Element createElement(String name, String type) {
		Element e;

		try {
			e = new Element(name, type);
		} catch(xmlException x) {
			return null;
		}

		return e;
	}

	public Element createElement(String name) {
		return createElement(name, null);
	}

	/**
	 * Replaces the root rather than adding to it.
	 */
	public void appendChild(Element node) {
		this.documentElement = node;
	}

	/**
	 * On a parse error the previous root is kept and false is returned; content after the root
	 * element's end tag is not read.
	 */
	public boolean loadXML(String xml) {
		try {
			this.documentElement = this.parser.parse(xml);
		} catch(xmlException x) {
			return false;
		}

		return true;
	}
	public boolean loadXML(InputStream in) {
		try {
			this.documentElement = this.parser.parse(in);
		} catch(xmlException x) {
			return false;
		}

		return true;
	}
}
