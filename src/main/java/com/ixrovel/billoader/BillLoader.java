/*
 * Runs one provider from the command line: creates the named class through its no-argument
 * constructor, loads the properties file, hands those properties to the provider, then calls
 * execute with a monitor that reports nothing.
 */
package com.ixrovel.billoader;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Starts one provider: BillLoader &lt;provider class name&gt; &lt;properties file&gt;. Whatever
 * execute throws reaches the caller.
 */
public class BillLoader {

	public static void main(String[] args) throws Throwable {
		if(args.length != 2) {
			System.err.println("Usage: BillLoader <provider class name> <properties file>");
			System.exit(2);
		}
		// A class that does not implement IProvider fails here with ClassCastException.
		IProvider provider = (IProvider) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		Properties properties = new Properties();
		try(InputStream in = Files.newInputStream(Paths.get(args[1]))) {
			properties.load(in);
		}
		// Properties must be set before execute, which reads them through getProperties.
		provider.setProperties(properties);
		provider.execute(new NullProgressMonitor());
	}

}
