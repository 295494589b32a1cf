package Valvanor;

/**
 * Base of MessageObject: the context it works in, its XML, the key it is signed with and whether
 * it is an outgoing request (only those can be turned into a URL or post data).
 */
class Message
{
	Context ctx;
	Xml xml = new Xml();
	String keyid;
	boolean outgoing = false;
}
