package com.ixrovel.billoader;

import java.util.Properties;

/**
 * Keeps the properties handed to the provider; execute is left to each provider.
 */
public abstract class DefaultProvider implements IProvider {

	private Properties properties;

	@Override
	public Properties getProperties() {
		return properties;
	}

	@Override
	public void setProperties(Properties properties) {
		this.properties = properties;
	}

}
