/*
 * Implements execute with an empty body: it reads no properties, sends no request and saves no
 * file.
 */
package com.ixrovel.billoader.provider;

import com.ixrovel.billoader.DefaultProvider;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.eclipse.core.runtime.IProgressMonitor;

public class O2 extends DefaultProvider {

	@Override
	public void execute(IProgressMonitor monitor)
			throws NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException {
	}
}
