package Valvanor;

/**
 * Manage the configuration file entries
 * 
 */
class ConfigurationSetupX extends ConfigurationSetup {

	/**
	 * Constructor
	 */
	public ConfigurationSetupX() throws ModuleException {
		super();
	}

	/**
	 * Set an Option
	 * 
	 * @param name
	 *            Option name
	 * @param value
	 *            Option value
	 * @throws ModuleException
	 */
	public void SetOption(final String name, final String value) throws ModuleException {
		this.ctx.setOption(name, value);
	}

	/**
	 * Read from the configuration file
	 * 
	 * @param filename
	 *            filename relative to the configuration data directory
	 * @param name
	 *            attribute name to query (ignored for config file)
	 * @return attribute value
	 * @throws ModuleException
	 */
	public String GetAttribute(final String filename, final String name) throws ModuleException {

		String result = "";

		if ((filename != null) && (filename.compareTo(this.ctx.Config.getFilename()) != 0)) {
			if (name == null) {
				result = this.ctx.loadFile(filename);
			} else {
				result = this.ctx.queryValue(filename, name);
			}
		} else {
			result = this.ctx.Config.getAttribute(name);
		}

		return result;
	}

	/**
	 * Write to the configuration file
	 * 
	 * @param filename
	 *            filename relative to the configuration data directory
	 * @param name
	 *            attribute name to write
	 * @param value
	 *            attribute value
	 * @throws ModuleException
	 */
	public void SetAttribute(final String filename, final String name, final String value) throws ModuleException {

		if (value != null) {
			this.ctx.setValue(filename, name, value);
		}

	}
}
