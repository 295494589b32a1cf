/*
 * Holds trace settings parsed from an XML string and prints trace lines to standard output. Until
 * setTraceOptions runs, xmlSettings is null and the one-argument Write prints nothing. The
 * four-argument Write prints a timestamped action line and the message whatever the settings are.
 */
package Valvanor;

import Valvanor.xml.Document;
import Valvanor.xml.Element;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements trace and debug functions
 */
class Trace
{
    private static String TraceOptions = "";
    private static Document xmlDoc = new Document();

    protected static void setTraceOptions(String traceOptions)
    {
        TraceOptions = traceOptions;
        // A string that does not parse falls back to an empty IDP element, so a bad option string
        // leaves tracing with no options set.
        if(!xmlDoc.loadXML(traceOptions))
            xmlDoc.loadXML("<IDP/>");
        xmlSettings = xmlDoc.documentElement();
    }

    public static Element xmlSettings;


    protected static void Write(String string)
    {
        if(xmlSettings != null &&
                "rawhttp".equalsIgnoreCase(xmlSettings.getAttribute("TRACEOPT")))
        {
            System.out.println(string);
        }
    }

    protected static void Write(String Module, long LineNumber,
            String ActionText, String MsgText)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

        System.out.println("[" + dateFormat.format(new Date()) + "] " + ActionText);
        System.out.println(MsgText + " (" + LineNumber + ")");
    }

}
