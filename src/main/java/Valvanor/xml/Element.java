/*
 * A mutable XML node with a name, an optional type that toString never writes, text, an ordered
 * child list with links back to the parent, and an attribute map. Text and attribute values are
 * held XML-escaped: setters run Coder.encode and getters run Coder.decode, so toString can write
 * them unchanged. toString renders the node and, recursively, its children.
 */
package Valvanor.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Element {

	private String name;
	private String type;
	private String text;
	private Element parent;
	private List children;
	private HashMap attributes;

	/**
	 * The name must be non-empty and must not contain the space character; other whitespace and
	 * punctuation pass verifyName.
	 */
	public Element(String name, String type) throws xmlException {

		this.attributes = new HashMap();

		if (verifyName(name) == false) {
			throw new xmlException("Element", "wrong element name");
		}

		this.name = name;
		this.type = type;
		this.parent = null;
		this.text = null;
		this.children = new ArrayList();
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Skips verifyName, so any name, including "", can be set here; Parser relies on this.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * An element with no text returns "", since Coder.decode maps null to "".
	 */
	public String getText() {
		return Coder.decode(this.text);
	}

	public void setText(String text) {
		this.text = Coder.encode(text);
	}

	public boolean hasText() {
		if (this.text != null && this.text.length() > 0) {
			return true;
		}
		return false;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Element getParent() {
		return parent;
	}

	public void appendChild(Element element) {
		if (element != null) {
			element.parent = this;
			this.children.add(element);
		}
	}

	/**
	 * Unlike appendChild, a null child throws here; an index above the child count fails in
	 * ArrayList.add with IndexOutOfBoundsException.
	 */
	public void insertChild(int index, Element element) throws xmlException {

		if (element == null) {
			throw new xmlException("Element.insertChild", "child element must be set");
		} 

		if (index < 0) {
			throw new xmlException("Element.insertChild", "index must be >= 0");
		}

		element.parent = this;
		this.children.add(index, element);
	}

	public boolean hasChildren() {

		if (this.children.size() > 0) {
			return true;
		} 
		return false;
	}


	public boolean hasAttributes() {

		if (this.attributes.size() > 0) {
			return true;
		} 
		return false;
	}

	/**
	 * A name that fails verifyName is dropped silently; a repeated name overwrites the earlier
	 * value, and a missing one later reads back as "".
	 */
	public void setAttribute(String name, String value) {

		if (verifyName(name) == true) {
			this.attributes.put(name, Coder.encode(value));
		}
	}

	public String getAttribute(String name) {

		return Coder.decode((String) this.attributes.get(name));
	}

	private boolean verifyName(String name) {

		if (name == null || name.length() == 0) {
			return false;
		}

		if (name.lastIndexOf(" ") != -1) {

			return false;
		}

		return true;
	}


	public String toString() {

		StringBuffer out = new StringBuffer();
		boolean closeTag = false;

		out.append("<");
		out.append(this.name);

		if (this.hasAttributes() == true) {

			// Attributes come out in HashMap iteration order, which need not match the order they
			// were set.
			Iterator list = this.attributes.keySet().iterator();
			while (list.hasNext()) {

				String name = (String) list.next();
				String value = (String) this.attributes.get(name);

				if (value != null) {
					out.append(new StringBuffer(" ").append(name).append("=\"").append(value).append("\"").toString());
				}
			}

		}

		// Without text or children the element is written as <name .../>. Otherwise it is written
		// as an open tag, the escaped text, the children, then </name>.
		if (this.hasText() == true || this.hasChildren() == true) {
			closeTag = true;
			out.append(">");
		}

		if (this.hasText() == true) {
			out.append(this.text);
		}

		if (this.hasChildren() == true) {

			Iterator list = this.children.iterator();
			while (list.hasNext()) {

				out.append(((Element) list.next()).toString());
			}
		}

		if (closeTag == true) {
			out.append(new StringBuffer("</").append(this.name).append(">").toString());
		} else {
			out.append("/>");
		}

		return out.toString();
	}


}
