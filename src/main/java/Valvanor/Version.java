/*
 * Stamps outgoing request XML with client metadata. AddClientMetaInformation writes CLIENTVERSION
 * on the root of any request that has one. For a setup request it also writes CLIENTLANG and
 * CLIENTENV, the latter a query-style string built from JVM system properties. It returns the same
 * Xml object it was given, changed in place.
 */
package Valvanor;

import java.net.URLEncoder;

class Version
{
    public static final String ProtocolVersion = "2.1.1";
    public static final String Language = "Java";

    public static Xml AddClientMetaInformation(Xml xmlRequest)
    {
        try
        {
            // A null request, document or root is returned untouched. Any exception while stamping
            // is swallowed, so the caller always gets its object back, possibly partly stamped.
            if(xmlRequest != null && xmlRequest.document != null &&
                xmlRequest.document.documentElement() != null)
            {
                // add client version
                xmlRequest.document.documentElement().setAttribute("CLIENTVERSION",
                    URLEncoder.encode(ProtocolVersion));

                // language and environment parameters are added
                // only to setup requests
                if(xmlRequest.document.documentElement().getAttribute("MSGTYPE") != null &&
                    xmlRequest.document.documentElement().getAttribute("MSGTYPE").toLowerCase().equals("setuprequest"))
                {
                    // Add Client language
                    xmlRequest.document.documentElement().setAttribute("CLIENTLANG",
                        URLEncoder.encode(Language));

                    // Add environment information
                    StringBuffer environmentString = new StringBuffer();

                    if(System.getProperty("java.version") != null)
                        environmentString.append("&JavaVersion=").append(
                                URLEncoder.encode(System.getProperty("java.version")));

                    if(System.getProperty("os.name") != null)
                        environmentString.append("&Platform=").append(
                                URLEncoder.encode(System.getProperty("os.name")));

                    if(System.getProperty("os.version") != null)
                        environmentString.append("&OSVersionString=").append(
                                URLEncoder.encode(System.getProperty("os.version")));

                    // Each value is URL-encoded as it is appended, and the whole string is encoded
                    // again here. For example, &Platform=Linux is stored as %26Platform%3DLinux.
                    xmlRequest.document.documentElement().setAttribute("CLIENTENV",
                        URLEncoder.encode(environmentString.toString()));
                }
            }
        }
        catch(Exception e){}

        return xmlRequest;
    }
}
