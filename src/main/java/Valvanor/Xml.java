/*
 * Wraps a parsed document and its root element for message objects. root stays null until
 * createRequest builds an IDP element with MSGTYPE, or until one of the load methods parses input.
 * toString, setAttribute and getAttribute all go through root, so one of those calls must come
 * first.
 */
package Valvanor;

import Valvanor.xml.Document;
import Valvanor.xml.Element;

import java.io.InputStream;

class Xml {
	
	
	public Document document = new Document();	
	public Element	root = null;

	public Xml() {
		
	}

	public String toString() {
        return root.toString();
	}
	
	
	public void setAttribute( String name, String value) {
		root.setAttribute( name, value);
	}
	
	
	public String getAttribute( String name) {
		 return root.getAttribute( name);
	}
	
	
	public void createRequest( String msgtype) {
		root = document.createElement( "IDP");
		root.setAttribute( "MSGTYPE", msgtype);
        document.appendChild( root);		
	}
	
	
	public void getXmlFromStream( InputStream in) throws ModuleException {
		// On a parse failure this throws and leaves root as it was.
		if ( document.loadXML( in)) {
			root = document.documentElement();
		} else throw new ModuleException( "Xml", "cannot create xml document from stream");
	}
	
	public void getXml( String xml) throws ModuleException {
		if ( document.loadXML( xml)) {
			root = document.documentElement();
		} else throw new ModuleException( "Xml", "cannot create xml document from string");
	}
	
}
