/*
 * Logs in to a customer portal with email and password and follows the Meine Rechnungen link. It
 * saves each a.download target in the destination directory under the file name its fetched
 * fragment suggests, after checking that the name stays inside that directory. No logout request
 * is sent; the finally block only closes the client.
 */
package com.ixrovel.billoader.provider;

import com.ixrovel.billoader.DefaultProvider;
import com.ixrovel.billoader.utils.PageFragment;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import org.apache.http.impl.client.CloseableHttpClient;
import org.eclipse.core.runtime.IProgressMonitor;

public class Unitymedia extends DefaultProvider {

	@Override
	public void execute(IProgressMonitor monitor)
			throws NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException {
		Properties properties = getProperties();
		String destination = properties.getProperty("destination");
		String login = properties.getProperty("login");
		String password = properties.getProperty("password");
		CloseableHttpClient httpClient = PageFragment.createHttpClient();
		PageFragment log = PageFragment.httpGet(httpClient, "https://app.unitymedia.de/kundencenter/sitzung/anmelden")
				.selectElements("form")
			   	.httpPostForm("email", login,
			   				  "password", password);
		try {
			log
					.selectElements("a:contains(Meine Rechnungen)").httpGetByElementHref()
					.forEachElement(
							"a.download",
							d -> {
								PageFragment d2 = d.httpGetByElementHref();
								// The name comes from the downloaded fragment, not from
								// configuration, so it passes through resolveInDestination before
								// saving.
								d2.saveData(resolveInDestination(destination, d2.getSuggestedFileName()));
							});
		} finally {
			httpClient.close();
		}
	}

	/**
	 * Throws IOException for a name that normalizes outside the destination or to the destination
	 * itself, such as "../a.pdf" or an empty name.
	 */
	private static Path resolveInDestination(String destination, String fileName) throws IOException {
		Path base = Paths.get(destination).toAbsolutePath().normalize();
		Path target = base.resolve(fileName).normalize();
		if (!target.startsWith(base) || target.equals(base)) {
			throw new IOException("File name outside of destination: " + fileName);
		}
		return target;
	}
}
