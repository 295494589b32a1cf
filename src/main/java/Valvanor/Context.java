package Valvanor;

import Valvanor.xml.Element;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * the communication class for the Valvanor Java Client Library
 * 
 */
class Context {
	public String RequestToURL(String BaseUrl, String Request, String Signature) throws ModuleException {
		String PostUrl = BaseUrl + "?DATA=" + URLEncoder.encode(Request);
		if (Signature != null && Signature.length() != 0) {
			PostUrl += "&SIGNATURE=" + Signature;
		}
		
		return PostUrl;
	}
	
	private Connect Connect;

	// configuration
	public Configuration Config;

	/**
	 * Constructor
	 * 
	 * @throws ModuleException
	 */
	public Context() throws ModuleException {
		this.Connect = new Connect();
		this.Config = new Configuration();
	}

	/**
	 * Get the connection object
	 * 
	 * @return connection object
	 */
	public Connect getConnect() {
		return this.Connect;
	}

	/**
	 * Set whether to use the default TrustManager or the supplied
	 * MyX509TrustManager when connecting via HTTPS
	 * 
	 * @param enable
	 *            true: use default TrustManager false: use MyX509TrustManager
	 */
	public void setTrustManager(boolean enable) {
		this.Connect.useTrustManager = enable;
	}

	private String UserName = "";
	private String Password = "";
	private String VTAutoUrl = "";
	private String PostData = "";
	private String AttributesInfoUrl = "";

	/**
	 * Set an Option
	 * 
	 * @param name
	 *            Option name
	 * @throws ModuleException
	 */
	public void setOption(final String name, final String value) throws ModuleException {
		if (name == "UserName") {
			this.UserName = value;
		} else if (name == "Password") {
			this.Password = value;
		} else if (name == "VTAUTOURL") {
			this.VTAutoUrl = value;
		} else {
			throw new ModuleException("Context", "setOption: invalid option '" + name + "'");
		}
	}

	/**
	 * Update a file
	 * 
	 * @param SubPath
	 *            file name relative to the configuration directory
	 * @param Data
	 *            file data
	 * @throws ModuleException
	 */
	public void updateFile(String SubPath, String Data) throws ModuleException {
		try {
			File outFile = new File(Utils.convertPath(this.Config.getPath() + "/" + SubPath));
			FileWriter out = new FileWriter(outFile);
			out.write(Data);
			out.close();
		} catch (FileNotFoundException e) {
			throw new ModuleException("Context", "updateFile: file not found");
		} catch (IOException e) {
			throw new ModuleException("Context", "updateFile: IO error");
		}

	}

	/**
	 * Load a file
	 * 
	 * @param filename
	 *            file name relative to the configuration directory
	 * @return file contents
	 * @throws ModuleException
	 */
	public String loadFile(String filename) throws ModuleException {
		String result = "";
		if (filename == null || filename.length() == 0) {
			throw new ModuleException("Context", "loadFile: missing filename");
		}

		try {
			File inputFile = new File(Utils.convertPath(this.Config.getPath() + "/" + filename));
			if (inputFile.exists()) {

				BufferedReader in = null;
				try {
					in = new BufferedReader(new FileReader(inputFile));
					String inputLine;
					StringBuffer inputBuffer = new StringBuffer();

					while ((inputLine = in.readLine()) != null) {
						inputBuffer.append(inputLine);
					}
					result = inputBuffer.toString();
				} finally {
					if (in != null) {
						in.close();
					}
				}
			}
		} catch (IOException e) {
			throw new ModuleException("Context", "loadFile: IO error");
		}
		return result;
	}

	/**
	 * Query the value of an attribute in a xml file
	 * 
	 * @param filename
	 *            file name relative to the configuration directory
	 * @param ItemAttribute
	 *            attribute name
	 * @return attribute value
	 * @throws ModuleException
	 */
	public String queryValue(String filename, String ItemAttribute) throws ModuleException {
		String result = "";

		try {
			File inputFile = new File(Utils.convertPath(this.Config.getPath() + "/" + filename));

			if (!inputFile.exists()) {
				return "";
			}
			Xml xml = new Xml();
			xml.getXmlFromStream(new FileInputStream(inputFile));
			result = xml.root.getAttribute(ItemAttribute);

		} catch (IOException e) {
			throw new ModuleException("Context", "queryValue: IO error");
		}
		return result;
	}

	/**
	 * Write value to attribute in a xml file
	 * 
	 * @param filename
	 *            file name relative to the configuration directory
	 * @param name
	 *            attibute name
	 * @param value
	 *            attribute value
	 * @throws ModuleException
	 */
	public void setValue(String filename, String name, String value) throws ModuleException {
		String data = this.loadFile(filename);
		if (data.length() == 0) {
			data = "<IDP/>";
		}
		Xml xml = new Xml();
		xml.getXml(data);
		xml.setAttribute(name, value);
		this.updateFile(filename, xml.toString());
	}

	/**
	 * Checks the return value of a received xml document
	 * 
	 * @param xmlMessage
	 *            received xml document
	 * @param MsgType
	 *            expected return value
	 * @throws ModuleException
	 *             invalid return value
	 */
	public void checkResponseMsgType(Element xmlMessage, String MsgType) throws ModuleException {

		String receivedMsgType = xmlMessage.getAttribute("MSGTYPE");
		if (receivedMsgType.length() == 0) {
			throw new ModuleException("Context", "missing message type");
		}

		if (receivedMsgType.compareToIgnoreCase("Error") == 0) {
			String msg = xmlMessage.getAttribute("MESSAGE");
			throw new ModuleException("Context", msg);
		}

		if (receivedMsgType.compareTo(MsgType) != 0) {
			throw new ModuleException("Context",
			  "Response MSGTYPE: receive '" + receivedMsgType + "', " + "expected '" + MsgType + "'");
		}
	}

	public void initVTAutoUrl() throws ModuleException {
		if ((this.VTAutoUrl == null) || (this.VTAutoUrl.length() == 0)) {
			this.VTAutoUrl = this.Config.getAttribute("VTAUTOURL");
		}
		if (this.VTAutoUrl.length() == 0) {
			throw new ModuleException("Context", "initVTAutoUrl: missing setup url");
		}
	}

	/**
	 * Receive a configuration file from valvanor
	 * 
	 * @throws ModuleException
	 */
	public void Setup() throws ModuleException {
		try {
			String version = Config.getAttribute("VERSION");
			version = version.length() != 0 ? version : "0";

			HashMap reqAttributes = new HashMap();
			reqAttributes.put("VERSION", version);
			reqAttributes.put("USERNAME", UserName);

			createRequest("SetupRequest", reqAttributes);

			InputStream server = Connect.openURL(VTAutoUrl, AttributesInfoUrl, PostData, UserName, Password);
			Xml xmlResponse = new Xml();
			xmlResponse.getXmlFromStream(server);
			Trace.Write("<-- Response:" + xmlResponse.toString());

			// check the return message !

			checkResponseMsgType(xmlResponse.root, "SetupResponse");

			updateFile(Config.getFilename(), xmlResponse.toString());

			// reopen configuration
			Config.openConfiguration(Config.getPath());
		} catch (IOException e) {
			e.printStackTrace();
			throw new ModuleException("Context", "Setup: IO error");
		}
	}

	// send a download request to valvanor and store the returned default
	// configuration file
	/**
	 * Receive a default configuration from valvanor
	 * 
	 * @throws ModuleException
	 */
	public void loadDefaults() throws ModuleException {
		try {
			createRequest("LoadDefaultsRequest", null);

			Xml xmlResponse = new Xml();
			xmlResponse.getXmlFromStream(this.Connect.openURL(VTAutoUrl, AttributesInfoUrl, PostData, UserName, Password));
			Trace.Write("<-- Response:" + xmlResponse.toString());
			// check the return message !
			checkResponseMsgType(xmlResponse.root, "LoadDefaultsResponse");
			Trace.Write("LOAD DEFAULTS");
			updateFile("default.xml", xmlResponse.toString());

		} catch (IOException e) {
			throw new ModuleException("Context", "loadDefaults: IO error");
		}
	}

	private Xml createRequest(String reqName, HashMap reqAttributes) {
		// Create Request
		Xml xmlRequest = new Xml();
		xmlRequest.createRequest(reqName);
		xmlRequest = Version.AddClientMetaInformation(xmlRequest);
		if (reqAttributes != null) {
			Set keys = reqAttributes.keySet();
			Iterator keyIter = keys.iterator();
			while (keyIter.hasNext()) {
				Object key = keyIter.next();
				xmlRequest.setAttribute((String) key, (String) reqAttributes.get(key));
			}
		}
		PostData = "DATA=" + URLEncoder.encode(xmlRequest.toString());
		try {
			this.AttributesInfoUrl = MessageObject.getUrlInfoAttributes(xmlRequest);
		} catch (UnsupportedEncodingException e) {
			System.out.println(e.getMessage());
		}
		Trace.Write("--> Request:" + xmlRequest.toString());
		return xmlRequest;
	}

	/**
	 * Download the valvanor public key
	 * 
	 * @param keyid
	 *            key name
	 * @throws ModuleException
	 */
	public void importKey(String keyid) throws ModuleException {
		String keyblob;
		try {
			HashMap attributeMap = new HashMap();
			attributeMap.put("KEYID", keyid);
			createRequest("KeyQueryRequest",attributeMap);

			InputStream server = this.Connect.openURL(VTAutoUrl, AttributesInfoUrl, PostData, UserName, Password);
			Xml xmlResponse = new Xml();
			xmlResponse.getXmlFromStream(server);
			Trace.Write("<-- Response:" + xmlResponse.toString());

			// check the return message !
			checkResponseMsgType(xmlResponse.root, "KeyQueryResponse");

			keyid = xmlResponse.root.getAttribute("KEYID");
			keyblob = xmlResponse.root.getAttribute("KEYBLOB");
			String keyfile = "keys/public/" + keyid;
			updateFile(keyfile, keyblob);

		} catch (IOException e) {
			throw new ModuleException("Context", "importKey: IO error");
		}
	}

	/**
	 * generates a RSA key pair and saves keys to key directory
	 * 
	 * @param keyid
	 *            key name
	 * @throws ModuleException
	 */
	private void generateKey(String keyid) throws ModuleException {
		Crypto crypto = new Crypto();
		crypto.generateKeyPair();
		String PublicKey = crypto.getPublicKeyPKCS1();
		String PrivateKey = crypto.getPrivateKeyPKCS1();
		updateFile("keys/public/" + keyid, PublicKey);
		updateFile("keys/private/" + keyid, PrivateKey);
	}

	/**
	 * send the public key for upload to an public keys server
	 * 
	 * @param keyid
	 *            key name
	 * @throws ModuleException
	 */
	private void publishKey(String keyid) throws ModuleException {
		try {
			String PublicKey = loadFile("keys/public/" + keyid);
			if (PublicKey.length() == 0)
				throw new ModuleException("ctxContext",
				  "publishKey:cannot load private key");

			HashMap reqAttributes = new HashMap();
			reqAttributes.put("KEYID", keyid);
			reqAttributes.put("KEYBLOB", PublicKey);

			createRequest("KeyExportRequest", reqAttributes);

			InputStream server = this.Connect.openURL(VTAutoUrl, AttributesInfoUrl, PostData, UserName, Password);
			Xml xmlResponse = new Xml();
			xmlResponse.getXmlFromStream(server);
			Trace.Write("Response:" + xmlResponse.toString());
			// check the return message !
			checkResponseMsgType(xmlResponse.root, "KeyExportResponse");
			updateFile("keys/current", keyid);
			Trace.Write("KEY PUBLISHED");
		} catch (IOException e) {
			throw new ModuleException("Context", "publishKey: IO error");
		}
	}

	// reconfigure the module using data received from setup server

	/**
	 * The basic reconfigure procedure
	 * 
	 * @throws ModuleException
	 */
	public void Reconfigure() throws ModuleException {
		// check VTAutoUrl

		this.initVTAutoUrl();
		if (this.Config.isSet() == false) {
			throw new ModuleException("Context", "missing config path");
		}

		this.Config.createPath(this.Config.getPath() + "/keys");
		this.Config.createPath(this.Config.getPath() + "/keys/public");
		this.Config.createPath(this.Config.getPath() + "/keys/private");

		Trace.Write("START RECONFIGURE");

		boolean ResetDefaults = false;

		String tag = queryValue("default.xml", "ISVALID");
		// if default file corrupt/missing load new default file
		if (tag.compareTo("yes") != 0) {
			// Reset defaults after setup
			ResetDefaults = true;
		}

		Setup();

		if (ResetDefaults) {
			loadDefaults();
		}

		String vtkeyid = Config.getAttribute("VTKEYID");

		if (vtkeyid.length() == 0) {
			throw new ModuleException("Context", "missing config value VTKEYID");
		}

		importKey(vtkeyid);

		// generate a key id using the following format:
		// 0-<customerid>-<uuid>
		String customerid = Config.getAttribute("CUSTOMERID");

		String keyid = "0-" + customerid + "-" + UUID.createUUID();

		generateKey(keyid);

		publishKey(keyid);

	}

	public String signData(String data, String keyid) throws ModuleException {
		String KeyFile = "keys/private/" + keyid;
		String KeyData = loadFile(KeyFile);
		if (KeyData.length() == 0)
			throw new ModuleException("ctxContext", "signData:cannot load private key");
		Crypto crypto = new Crypto();
		return crypto.sign(data, KeyData);
	}

	public boolean verifyData(String data, String keyid, String signature)
	  throws ModuleException {
		String KeyFile = "keys/public/" + keyid;
		String KeyData = loadFile(KeyFile);
		if (KeyData.length() == 0)
			throw new ModuleException("ctxContext", "verifyData:cannot load public key");
		Crypto crypto = new Crypto();
		return crypto.verify(data, KeyData, signature);
	}

	/**
	 * Test function
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			Context ctx = new Context();
			ctx.Config.openConfiguration("c:/tmp/idpTest");
			ctx.UserName = "<username>";
			ctx.Password = "<password>";

			Trace.setTraceOptions("rawhttp");
			System.setProperty("com.valvanor.connect.timeout", "10");

			ctx.VTAutoUrl = "https://www.valvanor.com/user/setup.asp";

			ctx.Reconfigure();

		} catch (Exception e) {
			System.out.println("\r\n*** EXCEPTION ! ! ! ***");
			System.out.println(e.getMessage());
		}
	}
}
