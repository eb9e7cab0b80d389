/*
 * Logs in to a customer control panel and requests the invoice list by a site-relative path. It
 * saves every PDF linked from an invoice image into the destination directory, then logs out and
 * closes the client.
 */
package com.ixrovel.billoader.provider;

import com.ixrovel.billoader.DefaultProvider;
import com.ixrovel.billoader.utils.PageFragment;

import java.io.IOException;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import org.apache.http.impl.client.CloseableHttpClient;
import org.eclipse.core.runtime.IProgressMonitor;

public class Netcup extends DefaultProvider {

	@Override
	public void execute(IProgressMonitor monitor)
			throws NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException {
		Properties properties = getProperties();
		String destination = properties.getProperty("destination");
		String kundennummer = properties.getProperty("kundennummer");
		String password = properties.getProperty("password");
		CloseableHttpClient httpClient = PageFragment.createHttpClient();
		PageFragment log = PageFragment.httpGet(httpClient, "https://ccp.netcup.net/")
				.selectElements("form")
			   	.httpPostForm("gsfe_user", kundennummer,
			   				  "gsfe_password", password);
		try {
			log
					.httpGet("/run/rechnungen.php?jahr=0")
					.forEachElement(
							"img[alt=PDF Rechnung ansehen]",
							d -> {
								// The image is wrapped in the link, so the parent's href is the
								// document.
								PageFragment p = d.getParent();
								p.httpGetByElementHref().saveData(Paths.get(destination));
							});
		} finally {
			try {
				log.selectElements("a.logout").httpGetByElementHref();
			} finally {
				// Closing sits in an inner finally so the client is released even if the logout
				// request fails.
				httpClient.close();
			}
		}
	}
}
