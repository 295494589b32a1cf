package Valvanor;

/**
 * configure the Valvanor Java Client Library
 * 
 */
public class ConfigurationSetup {

	Context ctx;

	/**
	 * Constructor
	 * 
	 * @throws ModuleException
	 */
	public ConfigurationSetup() throws ModuleException {
		ctx = new Context();
	}

	/**
	 * Configure the library
	 * 
	 * @param path
	 *            path of configuration directory
	 * @throws ModuleException
	 */
	public void SetConfiguration(String path) throws ModuleException {
		ctx.Config.openConfiguration(path);
		Trace.setTraceOptions(ctx.loadFile("settings.xml"));
	}

	/**
	 * Reconfigure the library using data received from setup server
	 * 
	 * @param VTAutoUrl
	 *            server address for query
	 * @param Username
	 *            username
	 * @param Password
	 *            password
	 * @throws ModuleException
	 */
	public void Reconfigure(final String VTAutoUrl, final String Username, final String Password)
			throws ModuleException {
		if ((VTAutoUrl != null) && (VTAutoUrl.length() > 0)) {
			this.ctx.setOption("VTAUTOURL", VTAutoUrl);
		}

		this.ctx.setOption("UserName", Username);
		this.ctx.setOption("Password", Password);

		this.ctx.Reconfigure();
	}

	/**
	 * Choose the TrustManager used when connecting via https
	 * 
	 * @param enable
	 *            true: use the default TrustManager false: use the
	 *            MyX509TrustManager
	 */
	public void UseTrustManager(boolean enable) {
		ctx.setTrustManager(enable);
	}
}
