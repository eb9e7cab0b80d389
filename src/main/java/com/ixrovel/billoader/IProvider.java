/*
 * Contract for a runnable provider: its Properties are set and read back, and execute runs it
 * under an IProgressMonitor.
 */
package com.ixrovel.billoader;

import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IProvider {

	Properties getProperties();
	
	void setProperties(Properties properties);

	void execute(IProgressMonitor monitor) throws Throwable;

}
