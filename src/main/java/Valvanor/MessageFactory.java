package Valvanor;

/**
 * Creates the messages of a client module whose configuration directory is opened with Open.
 */
public class MessageFactory
{
	private ConfigurationSetup setup;
	private Context ctx;

	public MessageFactory() throws ModuleException
	{
		setup = new ConfigurationSetup();
		ctx = setup.ctx;
	}

	/**
	 * Opens the configuration directory and its trace and connection settings (settings.xml).
	 */
	public void Open(String path) throws ModuleException
	{
		setup.SetConfiguration(path);
	}

	/**
	 * A new outgoing request of the given MSGTYPE, signed with the current key.
	 */
	public MessageObject CreateRequest(String msgtype) throws ModuleException
	{
		MessageObject mo = new MessageObject(ctx, msgtype);
		mo.outgoing = true;
		return mo;
	}

	/**
	 * An outgoing PayInit that carries the default attributes of default.xml.
	 */
	public MessageObject CreatePayInit() throws ModuleException
	{
		MessageObject mo = CreateRequest("PayInit");
		String defaults = ctx.loadFile("default.xml");
		if (defaults.length() > 0)
		{
			mo.fromString(defaults);
			mo.SetAttribute("MSGTYPE", "PayInit");
			mo.SetAttribute("KEYID", mo.keyid);
		}
		return mo;
	}

	/**
	 * An outgoing PayComplete for a transaction; the token may be null.
	 */
	public MessageObject CreatePayComplete(String id, String token) throws ModuleException
	{
		MessageObject mo = CreateRequest("PayComplete");
		mo.SetAttribute("ID", id);
		if (token != null) mo.SetAttribute("TOKEN", token);
		return mo;
	}

	/**
	 * Parses a PayConfirm and verifies its signature over exactly that data with the public key
	 * that its KEYID names.
	 */
	public MessageObject VerifyPayConfirm(String data, String signature) throws ModuleException
	{
		MessageObject mo = new MessageObject(ctx, "PayConfirm");
		mo.fromString(data);
		if (!ctx.verifyData(data, mo.GetAttribute("KEYID"), signature)) throw new ModuleException("MessageFactory", "VerifyPayConfirm: invalid signature");
		return mo;
	}
}
