/*
 * Builds one outgoing XML request, signs its serialized text with the key id read from
 * keys/current, and either hands out URL or post parts or sends it itself. GetURL and the three
 * GetPost methods validate through checkData and sign the exact xml string. Capture and Execute
 * post the message to CAPTUREURL through exchangeData, parse the reply into a new MessageObject,
 * and pass its root to ctx.checkResponseMsgType. Every path relies on the instance's ctx, keyid
 * and xml, and checkData also requires outgoing to be set.
 */
package Valvanor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.rmi.dgc.VMID;

/**
 * Wraps one Valvanor XML message whose root carries KEYID; outgoing requests are signed with that
 * key.
 */
public class MessageObject extends Message
{
	/**
	 * An empty keys/current is rejected before MSGTYPE is checked, so a missing key is reported
	 * first. Only a PayComplete message also gets CONFIGPATH.
	 */
	protected MessageObject(Context ctx, String msgtype) throws ModuleException
	{
		this.ctx = ctx;
		keyid = this.ctx.loadFile("keys/current");
		if (keyid.length() == 0) throw new ModuleException("MessageObject", "KEYID not set");
		if ((msgtype == null) || (msgtype.length() == 0)) throw new ModuleException("MessageObject", "missing MSGTYPE");
		xml.createRequest(msgtype);
		xml.root.setAttribute("KEYID", keyid);
		if (msgtype.equals("PayComplete")) xml.root.setAttribute("CONFIGPATH", ctx.Config.getPath());
	}

	public String GetAttribute(String name) throws ModuleException
	{
		if ((name == null) || (name.length() == 0)) throw new ModuleException("MessageObject", "GetAttribute: missing attribute name");
		return xml.root.getAttribute(name);
	}

	public void SetAttribute(String name, String value) throws ModuleException
	{
		if (value == null) throw new ModuleException("MessageObject", "SetAttribute: missing attribute value");
		if ((name == null) || (name.length() == 0)) throw new ModuleException("MessageObject", "SetAttribute: missing attribute name");
		xml.root.setAttribute(name, value);
	}

	/**
	 * Null passes through unchanged. The one-argument URLEncoder.encode uses the platform default
	 * charset.
	 */
	private static String encode(String input) throws UnsupportedEncodingException
	{
		if (input == null)
		{
			return input;
		}
		return URLEncoder.encode(input);
	}

	/**
	 * Each call creates a fresh VMID, so MSG_GUID differs every time. ACCOUNTID wins over
	 * USERNAME. For example, MSGTYPE "Pay", ACCOUNTID "  " and USERNAME "bob" give
	 * "?MSG_GUID=...&MSGTYPE=Pay&USERNAME=bob".
	 */
	public static String getUrlInfoAttributes(Xml requestXml ) throws UnsupportedEncodingException
	{
		StringBuffer urlAttributes = new StringBuffer();

		urlAttributes.append("?MSG_GUID="); 
		urlAttributes.append(MessageObject.encode(new VMID().toString()));
		
		
	    if (requestXml.root.getAttribute("MSGTYPE") != null && requestXml.root.getAttribute("MSGTYPE").trim().length() > 0)
	    {
		    urlAttributes.append("&MSGTYPE="); 
		    urlAttributes.append(MessageObject.encode(requestXml.root.getAttribute("MSGTYPE")));
	    }
	    
	    if ( (requestXml.root.getAttribute("ACCOUNTID") != null) && (requestXml.root.getAttribute("ACCOUNTID").trim().length() > 0) )
	    {
		    urlAttributes.append("&ACCOUNTID=");
		    urlAttributes.append(MessageObject.encode(requestXml.root.getAttribute("ACCOUNTID")));
	    }
	    else if ( (requestXml.root.getAttribute("USERNAME") != null)  && (requestXml.root.getAttribute("ACCOUNTID") == null || requestXml.root.getAttribute("ACCOUNTID").trim().length() == 0))
	    {
		    urlAttributes.append("&USERNAME=");
		    urlAttributes.append(MessageObject.encode(requestXml.root.getAttribute("USERNAME")));
	    }
	    
	    return urlAttributes.toString();

	}

	/**
	 * The signature covers exactly the string passed as data, so nothing may change xml between
	 * signing and building the URL.
	 */
	public String GetURL() throws ModuleException
	{
		checkData();
		String data = xml.toString();
		String signature = ctx.signData(data, keyid);
		return ctx.RequestToURL(ctx.Config.getAttribute("VTURL"), data, signature);
	}

	public MessageObject Capture() throws ModuleException
	{
		if (ctx == null) throw new ModuleException("MessageObject", "Capture: missing context");
		if (xml == null) throw new ModuleException("MessageObject", "Capture: missing xml data");
		String url = ctx.Config.getAttribute("CAPTUREURL");
		// The new object reloads keys/current, and its xml is then replaced wholesale by the
		// parsed reply.
		MessageObject msg = new MessageObject(ctx, "ERROR");
		msg.xml = exchangeData(url, xml, keyid);
		ctx.checkResponseMsgType(msg.xml.root, "PayConfirm");
		return msg;
	}

	/**
	 * For MSGTYPE "Pay" this sends "PayRequest" and expects "PayResponse".
	 */
	public MessageObject Execute() throws ModuleException
	{
		if (ctx == null) throw new ModuleException("MessageObject", "Request: missing context");
		if (xml == null) throw new ModuleException("MessageObject", "Request: missing xml data");
		String url = ctx.Config.getAttribute("CAPTUREURL");
		String msgtype = xml.getAttribute("MSGTYPE");
		// This changes this object's own MSGTYPE, so a second call would send "PayRequestRequest".
		xml.root.setAttribute("MSGTYPE", msgtype + "Request");
		MessageObject msg = new MessageObject(ctx, "ERROR");
		msg.xml = exchangeData(url, xml, keyid);
		ctx.checkResponseMsgType(msg.xml.root, msgtype + "Response");
		return msg;
	}

	public String GetPostData() throws ModuleException
	{
		checkPostData();
		return xml.toString();
	}

	public String GetPostUrl() throws ModuleException
	{
		checkPostData();
		return ctx.Config.getAttribute("VTURL");
	}

	/**
	 * checkPostData has already signed once to confirm that a signature is produced, and this
	 * signs the same text again to return it.
	 */
	public String GetPostSignature() throws ModuleException
	{
		checkPostData();
		String data = xml.toString();
		return ctx.signData(data, keyid);
	}

	/**
	 * Messages not marked outgoing are refused, and a blank VTURL is refused.
	 */
	private void checkData() throws ModuleException
	{
		if (outgoing == false) throw new ModuleException("MessageObject", "checkData: not possible");
		if (ctx == null) throw new ModuleException("MessageObject", "checkData: missing configuration");
		if ((xml == null) || (xml.equals(""))) throw new ModuleException("MessageObject", "checkData: missing message data");
		String VTUrl = ctx.Config.getAttribute("VTURL");
		if (VTUrl.length() == 0) throw new ModuleException("MessageObject", "checkData: missing VTURL");
	}

	private void checkPostData() throws ModuleException
	{
		checkData();
		String data = xml.toString();
		String signature = ctx.signData(data, keyid);
		if ((signature == null) || (signature.equals(""))) throw new ModuleException("MessageObject", "checkPostData: missing signature");
	}

	private Xml exchangeData(String url, Xml request, String keyid) throws ModuleException
	{
		try
		{
			if ((url == null) || (url.length() == 0)) throw new ModuleException("MessageObject", "exchangeData: missing url");
			if (xml == null) throw new ModuleException("MessageObject", "exchangeData: missing xml data");
			if ((keyid == null) || (keyid.length() == 0)) throw new ModuleException("MessageObject", "exchangeData: missing KEYID"); 

			String urlAttributes = "";
			StringBuffer postData = new StringBuffer();
			if (request != null)
			{
			
				// Query attributes are taken before client meta information is added, so they
				// reflect the caller's own attributes.
				urlAttributes = getUrlInfoAttributes(request);
					
				// The returned Xml is both the posted DATA and the text that gets signed, so both
				// match.
				request = Version.AddClientMetaInformation(request);
				postData.append("DATA=").append(URLEncoder.encode(request.toString()));
			}

			String xmlRequest = request.toString();
			String signature = ctx.signData(xmlRequest, keyid);
			// The signature is appended without URL encoding and is left out when empty.
			if ((signature != null) && (signature.length() != 0)) postData.append("&SIGNATURE=").append(signature);
		
			Trace.Write("--> Request: " + xmlRequest);
			Trace.Write(url);
			
			
			InputStream server = ctx.getConnect().openURL(url, urlAttributes, postData.toString(), "", "");
			
			Xml xmlResponse = new Xml();
			String text;
			InputStreamReader inputStreamReader = new InputStreamReader(server);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			StringBuffer sb = new StringBuffer();
			// readLine strips line breaks, so the reply is joined into one line.
			while ((text = bufferedReader.readLine()) != null)
			{
				sb.append(text);
			}

			// skip anything up to and including a closing </XMP> tag
			text = sb.toString();
			// The test is index > 0, so a tag at position 0 is left in place. Six is the length of
			// "</XMP>": "<XMP>x</XMP><R/>" has index 6, and the substring from 12 is "<R/>".
			int index = text.indexOf("</XMP>");
			if (index > 0)
			{
				text = text.substring(index + 6);		
			}

			xmlResponse.getXml(text);
			
			Trace.Write("<-- Response:" + xmlResponse.toString());
			Trace.Write(sb.toString());
			
			return xmlResponse;
		}
		catch (IOException e)
		{
			StringWriter stringWriter=new StringWriter();
			PrintWriter printWriter=new PrintWriter(stringWriter);
			e.printStackTrace(printWriter);
			String stackTrace = stringWriter.getBuffer().toString();
			throw new ModuleException("MessageObject", "exchangeData: IO error: " + stackTrace);
		}
	}
  
	public String toString()
	{
		return xml.toString();
	}
  
  	/**
  	 * This replaces the current content with the parsed text.
  	 */
  	public void fromString(String xmlData) throws ModuleException
  	{
		xml.getXml(xmlData);
	}
}
