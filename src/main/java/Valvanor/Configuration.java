package Valvanor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Manages access to the configuration file
 * 
 */
class Configuration {
	// configuration directory
	private String path;

	private Xml xml = new Xml();

	private final String configFilename = "config.xml";

	public Configuration() throws ModuleException {
	}

	/**
	 * creates a directory
	 * 
	 * @param path
	 *            directory to create
	 * @throws ModuleException
	 */
	public void createPath(final String path) throws ModuleException {
		if ((path == null) || (path.length() == 0)) {
			throw new ModuleException("Context", "createPath: 'path' must contain a value");
		}
		File myPath = new File(path);
		if (!myPath.exists()) {
			myPath.mkdirs();
			Trace.Write("new directory '" + myPath.getAbsolutePath() + "' created.");
		}
		if (!myPath.exists()) {
			throw new ModuleException("Context", "createPath: cannot create path " + path);
		}
	}

	private String getDefaultConfiguration() {
		File root = new File("");
		return root.getAbsolutePath();
	}

	/**
	 * Sets the configuration directory
	 * 
	 * @param path
	 *            path name of the configuration directory relative to the
	 *            current directory
	 * @throws ModuleException
	 */
	public void openConfiguration(String path) throws ModuleException {
		if ((path == null) || (path.length() == 0)) {
			path = getDefaultConfiguration();
		}
		this.path = Utils.convertPath(path);
		createPath(this.path);
		setConfiguration();
	}

	private void setConfiguration() throws ModuleException {
		if (path == null) {
			throw new ModuleException("Configuration", "setConfiguration: path not set");
		}

		try {
			File inputFile = new File(Utils.convertPath(path + "/" + configFilename));
			xml.getXmlFromStream(new FileInputStream(inputFile));
		} catch (FileNotFoundException e) {
			xml.getXml("<IDP/>");
		}
	}

	/**
	 * 
	 * @return true: set
	 */
	public boolean isSet() {
		if (path != null) {
			return true;
		}
		return false;
	}

	/**
	 * Get an attribute value from the configuration file
	 * 
	 * @param name
	 *            attribute name
	 * @return attribute value
	 * @throws ModuleException
	 */
	public String getAttribute(final String name) throws ModuleException {
		if (!isSet()) {
			throw new ModuleException("Configuration", "getAttribute: no config path set");
		}

		return this.xml.getAttribute(name);
	}

	/**
	 * Get directory name of the configuration directory
	 * 
	 * @return configuration path name
	 * @throws ModuleException
	 */
	public String getPath() throws ModuleException {
		if (!isSet()) {
			throw new ModuleException("Configuration", "getPath: no config path set");
		}

		return this.path;
	}

	/**
	 * Get configuration file name
	 * 
	 * @return configuration file name
	 */
	public String getFilename() {
		return this.configFilename;
	}
}
