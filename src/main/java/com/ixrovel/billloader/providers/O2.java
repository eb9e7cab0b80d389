/*
 * Provider whose execute is empty: running it reads no properties, contacts no server and writes
 * no files.
 */
package com.ixrovel.billloader.providers;

import com.ixrovel.billoader.DefaultProvider;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.eclipse.core.runtime.IProgressMonitor;

public class O2 extends DefaultProvider{

	@Override
	public void execute( IProgressMonitor monitor ) throws NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException {
		// no download implemented for this provider
	}

}
