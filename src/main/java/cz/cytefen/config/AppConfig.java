/*
 * Application-wide access to the one ConfigStore, kept in the user's configuration folder.
 */
package cz.cytefen.config;

public final class AppConfig {
	private static final AppConfig INSTANCE = new AppConfig();

	private final ConfigStore configStore = new ConfigStore("fensaren.properties");

	private AppConfig() {
	}

	public static AppConfig getInstance() {
		return INSTANCE;
	}

	public ConfigStore getConfigStore() {
		return configStore;
	}
}
