// Stand-in for outside code: the vendor's configuration API (com.norbevia.cclcfgapi) is not served
// by any registry. Callers: request/PropCallback and properties/FactoryDefault
// (getInstance().getValue("temp", false)) and the stubs' dispatcher host, which hands the
// configuration to the handlers.
package com.norbevia.cclcfgapi;

/**
 * Gives the server configuration, read from the java .properties file that the system property
 * {@value #FILE_PROPERTY} names (see {@link SettingsFileConfiguration} for the keys). Without the
 * property every value is null and the lists come from the JDK and ICU.
 */
public final class CCLConfigurationFactory
{
	public static final String FILE_PROPERTY = "cclcfg.file";

	private static SettingsFileConfiguration s_instance = null;

	private CCLConfigurationFactory()
	{
	}

	/**
	 * The configuration for the current value of {@value #FILE_PROPERTY}; it is read again when
	 * that value changes. A file that cannot be read makes the configuration's methods throw.
	 */
	public static synchronized ICCLConfiguration getInstance()
	{
		String file = System.getProperty(FILE_PROPERTY);
		if (file != null && file.trim().length() == 0)
			file = null;
		if (s_instance == null || !same(file, s_instance.getFileName()))
			s_instance = new SettingsFileConfiguration(file);
		return s_instance;
	}

	private static boolean same(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
