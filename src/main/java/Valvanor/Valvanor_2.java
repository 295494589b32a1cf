/*
 * Command-line front end that turns a command flag and option pairs into calls on the
 * configuration and message classes, then prints or saves the result. main picks a handler by the
 * first argument. Each handler lists the options it needs and calls parseArguments to fill the
 * Parameter fields and an attribute array. It checks any extra rules, then drives
 * ConfigurationSetupX or MessageFactory and MessageObject. Instance Parameter fields belong to one
 * run, while the four proxy parameters are static and are reset and refilled on every parse.
 * Failures surface as ModuleException, which main prints before exiting with 1.
 */
package Valvanor;

import Valvanor.xml.Element;
import Valvanor.xml.xmlException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * main creates one instance per command, so the Parameter fields below start with null values for
 * each run.
 */
public class Valvanor_2 {


	/**
	 * Appears only in the usage banner.
	 */
	private static final String VERSION = "Version 2.1.1 - 23.10.2012";
	
	
	/**
	 * One command-line option: its long name, its short alias and the value read for it, which is
	 * null until parseArguments finds the option.
	 */
	static class Parameter {
		String Name;
		String shortName;
		String Value;
		
		public Parameter( String Name, String shortName, String Value) {
			this.Name = Name;
			this.shortName = shortName;
			this.Value = Value;
		}
	}
		
	/**
	 * Per-run options: parseArguments writes their Value fields and handlers read them after
	 * parsing. Which of them are required or accepted depends on the handler.
	 */
	private Parameter path			= new Parameter( "--path", "-p", null);
	private Parameter serverURL		= new Parameter( "--serverurl", "-r", null);
	private Parameter username		= new Parameter( "--username", "-u", null);
	private Parameter password		= new Parameter( "--password", "-w", null);
	private Parameter attribute		= new Parameter( "--attribute", "-a", null);
	private Parameter signature 	= new Parameter( "--signature", "-s", null);
	private Parameter data		 	= new Parameter( "--data", "-d", null);
	private Parameter token 		= new Parameter("--token", "-t", null);
	private Parameter id 			= new Parameter("--identifier", "-i", null);
	private Parameter messagetype 	= new Parameter("--messagetype", "-m", null);
	private Parameter inputfile 	= new Parameter("--inputfile", "-if", null);
	private Parameter outputfile 	= new Parameter("--outputfile", "-of", null);

	/**
	 * Proxy options have an empty short name, so in practice only the long form matches them,
	 * although an empty argument string would also match. Being public static, their values
	 * outlive the instance and other classes can read them once a command has parsed them.
	 */
	public static Parameter proxyHost 	= new Parameter("--proxyHost", "", null);
	public static Parameter proxyPort 	= new Parameter("--proxyPort", "", null);
	public static Parameter proxyUser 	= new Parameter("--proxyUser", "", null);
	public static Parameter proxyPassword = new Parameter("--proxyPassword", "", null);
	
	/**
	 * Filled once by the static block in the order host, port, user, password. parseArguments adds
	 * these to every command's accepted options.
	 */
	static List proxyParameters = new ArrayList(4);
	
	static {
		proxyParameters.add(proxyHost);
		proxyParameters.add(proxyPort);
		proxyParameters.add(proxyUser);		
		proxyParameters.add(proxyPassword);			
	}
	
	/**
	 * Reads args in separate passes over the whole array: first attribute pairs, then needed
	 * options, then optional ones. It finally throws if any needed option is still null. Each pass
	 * starts at index 0, so options may appear in any order after the command flag, and no command
	 * flag matches an option name. When a needed or optional flag repeats, its last value wins,
	 * while each -a pair takes the next attribute slot.
	 */
	private void parseArguments( String[] args, Parameter[] needed, List optional, Parameter[] attributes) throws ModuleException {
			int	index;
			int count = 0;
			if ( attributes != null ) {
				// Each slot gets a fresh empty Parameter, so callers can test Name != null on
				// every slot. Slots that no -a pair fills keep a null Name.
				for ( int i=0; i<attributes.length; i++)	attributes[i] = new Parameter( null, null, null); 
			}
			if ( needed != null ) {
				// Needed values are cleared first because these Parameter objects are fields, so a
				// value from an earlier parse cannot satisfy the missing-parameter check.
				for ( int i=0; i<needed.length; i++)	needed[i].Value = null; 
			}
			// proxy parameters are always accepted
			if ( optional == null ) {
				optional=proxyParameters;
			}
			else {
				// The proxy parameters are appended to the caller's own list, not to a copy. Each
				// handler builds a new local list, so the growth stays within one call.
				optional.addAll(proxyParameters);
			}
			// The static proxy values are cleared here too, so values from an earlier parse in the
			// same JVM do not carry over into this command.
			for(Iterator it = optional.iterator(); it.hasNext();) {
				Parameter param = (Parameter)it.next();
				param.Value = null;
			}
				
			// parse optional parameters
			for( index=0; attributes != null && index<args.length; index++) {
				if ( args[index].equals( "--attribute") || args[index].equals("-a") ) {
					// fetch attributename
					index++;
					// A trailing -a without both its name and value throws instead of being
					// skipped.
					if ( index >= args.length ) throw new ModuleException( "Valvanor.parseArguments(1)", "invalid parameter format");
					attributes[count].Name = args[index];
					
					// fetch attributevalue
					index++;
					if ( index >= args.length ) throw new ModuleException( "Valvanor.parseArguments(2)","invalid parameter format");
					attributes[count].Value = args[index];
					
					count++;
				}
			}
			
			// parse needed parameters
			for( index=0; needed != null && index<args.length; index++) {
				for ( int i=0; i<needed.length; i++) {
					if ( needed[i].Name.equals( args[index]) || needed[i].shortName.equals( args[index]))  {
						index++;
						if ( index >= args.length ) throw new ModuleException( "Valvanor.parseArguments(3)","invalid parameter format");
						needed[i].Value = args[index];
					}
				}
			}
			
			// parse additional parameters
			for( index=0; index<args.length; index++) {
				for(Iterator it = optional.iterator(); it.hasNext();) {
					Parameter param = (Parameter)it.next();

					if ( param.Name.equals( args[index]) || param.shortName.equals( args[index])) {
						index++;
						if ( index >= args.length ) throw new ModuleException( "Valvanor.parseArguments(3)","invalid parameter format");
						param.Value = args[index];
					}			
				}
			}
			
			// check required parameters
			if ( needed != null ) {
				for ( int i=0; i<needed.length; i++) {
					if ( needed[i].Value == null ) {
						throw new ModuleException( "Valvanor.parseArguments(4)","ERROR: required parameter " +needed[i].Name+" is missing");
					}				
				}
			}
	}
	
	
	/**
	 * Requires path, server URL, user name and password. It selects the configuration store, calls
	 * Reconfigure with the server and credentials, then writes each -a pair into default.xml, in
	 * that order.
	 */
	private void configure( String[] args) throws ModuleException {
		Parameter[]	needed =  { path,  serverURL, username, password };
		// Room for up to 50 -a pairs, which parseArguments fills from slot 0 in command-line
		// order.
		Parameter[]	attributes = new Parameter[50];
		parseArguments( args, needed, null, attributes);
		ConfigurationSetupX config =  new ConfigurationSetupX();
		config.SetConfiguration( path.Value);
		config.Reconfigure( serverURL.Value, username.Value, password.Value);		
		// Slots with a null Name were never filled and are skipped. The pairs are written in the
		// order their -a flags appeared.
		for ( int i=0; i<attributes.length; i++) if ( attributes[i].Name != null) config.SetAttribute( "default.xml", attributes[i].Name, attributes[i].Value);
	}
	
	/**
	 * Writes the -a pairs into default.xml, the defaults that every PayInit starts with.
	 */
	private void setDefaultAttributes( String[] args) throws ModuleException {
		// Only the path is required here. Unlike configure, Reconfigure is never called, so no
		// server URL or credentials are read.
		Parameter[]	needed =  { path };
		Parameter[]	attributes = new Parameter[50];
		parseArguments( args, needed, null, attributes);
		ConfigurationSetupX config =  new ConfigurationSetupX();
		config.SetConfiguration( path.Value);
		for ( int i=0; i<attributes.length; i++) if ( attributes[i].Name != null) config.SetAttribute( "default.xml", attributes[i].Name, attributes[i].Value);
	}
	
	/**
	 * Opens the message factory on the path and creates a PayInit. It then sets each -a pair on it
	 * and prints the resulting URL with no trailing newline.
	 */
	private void createPayInit( String[] args) throws ModuleException {
		Parameter[]	needed =  { path };
		Parameter[]	attributes = new Parameter[50];
		parseArguments( args, needed, null, attributes);
		MessageFactory mf = new MessageFactory();
		mf.Open( path.Value);
		MessageObject mo = mf.CreatePayInit();
		for ( int i=0; i<attributes.length; i++) if ( attributes[i].Name != null) mo.SetAttribute( attributes[i].Name, attributes[i].Value);
		System.out.print( mo.GetURL());		
	}
	
	/**
	 * Builds the PayInit as createPayInit does, but reports its POST form instead of a URL. The
	 * target URL, data and signature become attributes Url, Data and Signature of one PayInitPost
	 * element, printed with no trailing newline.
	 */
	private void createPayInitPost( String[] args) throws ModuleException {
		Parameter[]	needed =  { path };
		Parameter[]	attributes = new Parameter[50];
		parseArguments( args, needed, null, attributes);
		MessageFactory mf = new MessageFactory();
		mf.Open( path.Value);
		MessageObject mo = mf.CreatePayInit();
		for ( int i=0; i<attributes.length; i++) if ( attributes[i].Name != null) mo.SetAttribute( attributes[i].Name, attributes[i].Value);
		String postURL = mo.GetPostUrl();
		String postData = mo.GetPostData();
		String postSignature = mo.GetPostSignature();
		Element root = null;
		// Only building the XML element is wrapped. An xmlException is rethrown as
		// ModuleException, so main prints it and exits with 1.
		try {
			root = new Element("PayInitPost",null);
			root.setAttribute("Url" , postURL);
			root.setAttribute("Data", postData);
			root.setAttribute("Signature", postSignature);

		} catch (xmlException e) {

			throw new ModuleException("Valvanor.createPayInitPost()", "Error while creating XML Document: " + e.getMessage());
		
		}
		// root is non-null here, since a failed build has already thrown.
		System.out.print( root.toString() );		
			
	}
	
	/**
	 * Requires path, data and signature and also accepts -of. attributes is passed as null, so -a
	 * pairs are not collected. The verified message goes to the output file when one is given,
	 * otherwise to standard output.
	 */
	private void verifyPayConfirm( String[] args) throws ModuleException {
		Parameter[]	needed =  { path, data, signature };
		// The list is local, so the proxy parameters that parseArguments appends to it affect only
		// this call.
		List optional = new ArrayList();
		optional.add( outputfile);
		parseArguments( args, needed, optional, null);
		MessageFactory mf = new MessageFactory();
		mf.Open( path.Value);
		// Both values are verified as given, not URL-decoded, as the usage text says.
		MessageObject mo = mf.VerifyPayConfirm( data.Value, signature.Value);
		if ( outputfile.Value != null) {
			saveObject( mo, outputfile.Value);
		}
		else
		{
			printObject( mo);
		}		
	}
	
	/**
	 * Builds a PayComplete, either from an identifier with an optional token or from a saved
	 * message file. It sets the -a pairs, sends it with Capture, and then saves or prints the
	 * response.
	 */
	private void capture( String[] args) throws ModuleException {
		Parameter[]	needed =  { path };
		List optional = new ArrayList();
		optional.add( inputfile);
		optional.add( outputfile);
		optional.add( id);
		optional.add( token);
		Parameter[]	attributes = new Parameter[50];
		parseArguments( args, needed, optional, attributes);
		// Exactly one source is allowed. Having neither an identifier nor an input file fails
		// here, and an input file together with an identifier or token fails below. Example: -i
		// 123 alone passes with a null token, while -if f.xml -t x is rejected.
		if ( id.Value == null && inputfile.Value == null) throw new ModuleException( "Valvanor.capture", "ERROR: missing argument --identifier");
		if ( inputfile.Value != null && ( token.Value != null || id.Value != null)) {
			throw new ModuleException( "Valvanor.capture", "ERROR: specify either --filename or --identifier (optional --token)");		
		}

		MessageFactory mf = new MessageFactory();
		mf.Open( path.Value);
		MessageObject mo;
		// Without a file, the token may still be null and is passed on as is.
		if ( inputfile.Value == null) mo = mf.CreatePayComplete( id.Value, token.Value);
		else {
			// This request only supplies an Xml for loadObject to parse the file into. Its ID and
			// TOKEN attributes then feed a new PayComplete. If the file does not exist, loadObject
			// returns without error, and ID and TOKEN are read from this request instead.
			mo = mf.CreateRequest( "ERROR");
			loadObject( mo, inputfile.Value);
			mo = mf.CreatePayComplete( mo.GetAttribute("ID"), mo.GetAttribute("TOKEN"));			
		}
		// The -a pairs go onto the PayComplete after it is created and before Capture sends it.
		for ( int i=0; i<attributes.length; i++) if ( attributes[i].Name != null) mo.SetAttribute( attributes[i].Name, attributes[i].Value);
		MessageObject response = mo.Capture();
		if ( outputfile.Value != null) {
			saveObject( response, outputfile.Value);
		}
		else
		{
			printObject( response);
		}			
	}
	
	
	/**
	 * General exchange: requires path and message type and accepts -of. It creates a request of
	 * that type, sets the -a pairs, sends it with Execute, and saves or prints the response.
	 */
	private void execute( String[] args) throws ModuleException {
		Parameter[] needed =  { path, messagetype };
		List optional = new ArrayList();
		optional.add( outputfile);
		Parameter[] attributes = new Parameter[50];
		parseArguments( args, needed, optional, attributes);
		if ( messagetype.Value == null) throw new ModuleException( "Valvanor.execute", "ERROR: missing argument --messagetype");
		MessageFactory mf = new MessageFactory();
		mf.Open( path.Value);
		MessageObject mo = mf.CreateRequest( messagetype.Value);
		for ( int i=0; i<attributes.length; i++) if ( attributes[i].Name != null) mo.SetAttribute( attributes[i].Name, attributes[i].Value);
		MessageObject response = mo.Execute();
		if ( outputfile.Value != null) {
			saveObject( response, outputfile.Value);
		}
		else
		{
			printObject( response);
		}			
	}
	
	
	/**
	 * Parses the file into msg's Xml, which replaces its root. A file that does not exist is
	 * skipped silently and msg is left unchanged. FileNotFoundException arises only when the file
	 * exists but cannot be opened. A parse failure propagates as the ModuleException thrown by
	 * getXmlFromStream.
	 */
	private void loadObject( MessageObject msg, String filename) throws ModuleException {
		try {
			File inputFile = new File( Utils.convertPath( filename));
			if ( inputFile.exists()) {
				msg.xml.getXmlFromStream( new FileInputStream( inputFile));
			}		
		} catch ( FileNotFoundException e) {
			throw new ModuleException( "Valvanor.loadObject(1)", "file not found");
		}
	}
	
	/**
	 * Writes msg's XML text to the file, creating it or overwriting an existing one. The finally
	 * block closes the writer even when the write throws.
	 */
	private void saveObject( MessageObject msg, String filename) throws ModuleException{
		try {
			File outFile = new File(Utils.convertPath( filename));
			FileWriter out = new FileWriter( outFile);
			try {
				out.write( msg.toString());
			} finally {
				out.close();
			}
		} catch ( FileNotFoundException e) {
			throw new ModuleException( "Valvanor.saveObject(1)", "file not found");
		} catch ( IOException e) {
			throw new ModuleException( "Valvanor.saveObject(2)", "IO error:" + e.getMessage());
		}
		
	}
	
	/**
	 * Prints with no trailing newline, like the other commands' output.
	 */
	private void printObject( MessageObject msg) {
		System.out.print( msg.toString());
	}
	
	
	/**
	 * Prints the fixed help text. main reaches it only through -h or --help, before the try block,
	 * so showing help ends with exit status 0.
	 */
	private static void displayUsage() {		
		System.out.println( "\nVALVANOR COMMAND LINE UTILITY " + Valvanor_2.VERSION);
		System.out.println( "\n       syntax: java -jar valvanor.jar -option [arguments]\n");
		System.out.println( "The valvanor command line utility allows access to the Valvanor Application");
		System.out.println( "Component. The SAC exposes a set of interfaces for transaction processing");
		System.out.println( "and administration.\n\n");
		System.out.println( "      Configuration options:" );
		System.out.println( "               -conf               Starts the configuration process" );
		System.out.println( "               -attr               Sets default attributes"  );
		System.out.println( "\n      Transaction options:" );
		System.out.println( "               -payinit            Creates a digital offer" );
		System.out.println( "               -getpayinitpost     Creates a digital offer for POST" );
		System.out.println( "               -payconfirm         Verifies the valvanor reservation");
		System.out.println( "               -capt               Financial transfer");
		System.out.println( "\n      Additional options:");
		System.out.println( "               -exec               General message exchange");
		System.out.println( "               -h, --help          Shows this help");
		System.out.println( "\n\n      Arguments:");
		System.out.println( "               -p, --path          path to your valvanor component");
		System.out.println( "               -r, --serverurl     URL to the valvanor server");
		System.out.println( "               -u, --username      unique identification of each user");
		System.out.println( "               -w, --password");
		System.out.println( "               -a, --attribute     valvanor attributes");
		System.out.println( "               -s, --signature");
		System.out.println( "               -d, --data          XML encoded string");
		System.out.println( "               -t, --token         aditional signed data");
		System.out.println( "               -i, --identifier    unique transaction identifier");
		System.out.println( "               -m, --messagetype   valvanor message type");
		System.out.println( "               -if, --inputfile    input filename");
		System.out.println( "               -of, --outputfile   output filename");
		System.out.println( "\n      Http Options:");
		System.out.println( "               --proxyHost         DNS name of the proxy server, optional");
		System.out.println( "               --proxyPort         port of the proxy server, ");
		System.out.println( "                                   only mandatory if proxyHost is set");
		System.out.println( "               --proxyUser         name of the user for authentication to ");
		System.out.println( "                                   proxy, optional");
		System.out.println( "               --proxyPassword     password for authentication to proxy, ");
		System.out.println( "                                   only mandatory if proxyUser is set");
		System.out.println( "\n\n" );
		System.out.println( "USAGE:");
		System.out.println( "-----\n");
		System.out.println( "   Configuration:");
		System.out.println( "   -------------");
		System.out.println( "         Defines the path for the configuration store, creates");
        System.out.println( "         or updates the valvanor client module in the specified");
        System.out.println( "         path and sets the default attributes.\n\n");
        System.out.println( "      syntax:");
        System.out.println( "         java -jar valvanor.jar -conf --path --serverurl --username --password");
        System.out.println( "                  { --attribute AttributeName DefaultValue }");
        System.out.println( "\n      e.g. java -jar valvanor.jar -conf -p /opt/valvanor");
        System.out.println( "                -r https://www.valvanor.com/user/setup.asp" );
        System.out.println( "                -u <username> -w <password>\n");
		System.out.println( "           ServerURL: <https://www.valvanor.com/user/setup.asp>");
		System.out.println( "                      as default.\n");	
		System.out.println( "           test password and username...\n\n");
        System.out.println( "      Set default attributes seperately:\n");
        System.out.println( "      syntax:");
        System.out.println( "         java -jar valvanor.jar -attr --path");
        System.out.println( "           { --attribute AttributeName DefaultValue }\n");
        System.out.println( "      e.g. java -jar valvanor.jar -attr -p /opt/valvanor");
        System.out.println( "                -a DELIVERY no -a ALLOWCOLLECT no\n");
		System.out.println( "\n\n   Digital offer (PayInit message creation):" );
		System.out.println( "   -------------");
		System.out.println( "         The digital offer is the starting point of a transaction." );
		System.out.println( "         It's data is digitally signed by the issuing merchant" );
		System.out.println( "         and packed into an URL called \"PayInit message\". Needs" );
		System.out.println( "         all the mandatory PayInit attributes, which are not set in" );
		System.out.println( "         the default attributes (/{VALVANOR_DIR}/default.xml).\n" );
		System.out.println( "\n      syntax:" );
		System.out.println( "         java -jar valvanor.jar -payinit" );
		System.out.println( "              --path { --attribute AttributeName Value }" );
		System.out.println( "\n\n      e.g. java -jar valvanor.jar -payinit" );
		System.out.println( "                    -p /opt/valvanor -a AMOUNT 1560 -a CURRENCY EUR"); 
		System.out.println( "                    -a DESCRIPTION \"Test Purchase with valvanor\"");
		System.out.println( "                    -a SUCCESSLINK <success link> BACKLINK <back link>"); 
		System.out.println( "                    -a FAILLINK <fail link> -a ACCOUNTID <account id>\n");
		System.out.println( "           SUCCESSLINK: A URL identifing the web page to dispay after the");
		System.out.println( "                        reservation has been succesfully completed. The");
		System.out.println( "                        comfirmation message will be appended to this URL.\n" );
		System.out.println( "           FAILLINK:    This parameter indicates the page to display after");
		System.out.println( "                        a reservation attempt has failed.\n" );
		System.out.println( "           BACKLINK:    This page is displayed in the client's browser if");
		System.out.println( "                        the transaction is aborted.\n" );
		System.out.println( "\n\n   Reservation (PayConfirm message verification):");
        System.out.println( "   -----------");
        System.out.println( "         Checks the PayInit message, which was sent by the Valvanor");
        System.out.println( "         host. Parameters must not be URL-encoded.\n" );
        System.out.println( "\n      syntax:");
        System.out.println( "         java -jar valvanor.jar -payconfirm --path --data");
        System.out.println( "              --signature { --filename }\n");
        System.out.println( "      e.g. java -jar valvanor.jar -payconfirm" );
		System.out.println( "                -p /opt/valvanor/" );
		System.out.println( "                -d < datastring >" );
        System.out.println( "                -s < signature >\n");
        System.out.println( "         If the message have been verified successfully, the XML-encoded" );
        System.out.println( "         data string could be stored in a file for a later use (eg. capturing).");
        System.out.println( "         In this case specify the path with the '--filename' argument.\n\n" );
        
		System.out.println( "\n   Financial transfer (Capturing):");
        System.out.println( "   -----------------");
        System.out.println( "         Creates the PayComplete message, sends it to the Valvanor");
        System.out.println( "         host and checks the response. Id and Token can be taken");
        System.out.println( "         from the PayConfirm Message or from a file if a valid argument" );
        System.out.println( "         '--filename' is specified (Id+Token=Transaction Handle).\n\n" );
        System.out.println( "      syntax:");
        System.out.println( "         java -jar valvanor.jar -capt --path --identifier --token");
        System.out.println( "                  { --attribute AttributeName Value }\n");
        System.out.println( "         java -jar valvanor.jar -capt --path --filename" );
        System.out.println( "                  { --attribute AttributeName Value }\n");
        System.out.println( "      e.g. java -jar valvanor.jar -capt -p /opt/valvanor/ -f ./confirmed.xml\n" );
        System.out.println( "\n\n   General message exchange: Creates a Valvanor request," );
        System.out.println( "   ------------------------  adds additional attributes,");
        System.out.println( "                             sends it to the host and gets the response.\n" );
        System.out.println( "      java -jar valvanor.jar -exec -p Path -m MsgType" );
        System.out.println( "                 [-f FileName] {-a AttributeName Value }");
        System.out.println( "      e.g. java -jar valvanor.jar -exec -p /opt/valvanor");
        System.out.println( "                -m Authorization -f ./exec.log -a ATTRIBUTES\n\n" );
        System.out.println( "\nRETURN VALUES:");
        System.out.println( "-------------");
        System.out.println( "   valvanor returns 0 on success, 1 on wrong usage, else the error code");
        System.out.println( "   returned by the Valvanor API.\n" );
	}	
	

    /**
     * Only the first argument selects the command. An unknown command prints nothing and, like a
     * missing command or a failed one, ends with exit code 1. Each command runs on a new instance.
     */
    public static void main(String[] args) 
    {
        // Exits before args[0] is read, which would otherwise throw on an empty array.
        if ( args.length == 0 ) {
        	System.out.println( "Error: not enough parameters specified;" );
        	System.out.println( "type valvanor -h to view usage\r\n" );
        	System.exit( 1);
        }
        // Help is checked before any command and returns normally, so the exit status is 0.
        if ( args[0].equals("-h")  || args[0].equals( "--help")) {
        	displayUsage();
        	return;
        }
        try {
	        if ( args[0].equals("-conf")) {	new Valvanor_2().configure( args); return;	}
	        if ( args[0].equals("-attr")) { new Valvanor_2().setDefaultAttributes( args); return; }
			if ( args[0].equals("-payinit"))	{ new Valvanor_2().createPayInit( args); return; }
			if ( args[0].equals("-getpayinitpost"))	{ new Valvanor_2().createPayInitPost( args); return; }			
	        if ( args[0].equals("-payconfirm")) { new Valvanor_2().verifyPayConfirm( args); return; }
	        if ( args[0].equals("-capt")) { new Valvanor_2().capture( args); return; }
	        if ( args[0].equals("-exec")) { new Valvanor_2().execute( args); return; }
        } catch (ModuleException e) {
        	// Errors are printed to standard output; the API gives no error code of its own.
        	System.out.println( e.Message);
        }
        System.exit( 1);
    }
}
