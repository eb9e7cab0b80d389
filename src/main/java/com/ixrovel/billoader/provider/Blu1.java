/*
 * Logs in to a hosting customer portal with the kundennummer and password properties, opens the
 * invoice list and posts its search form with a fixed earliest date. It then downloads the invoice
 * behind each Anzeigen button on the result page into the destination directory, naming each PDF
 * by the hex SHA-1 of its bytes. The session ends by following the Abmelden link, and the HTTP
 * client is closed even if that request fails.
 */
package com.ixrovel.billoader.provider;

import com.ixrovel.billoader.DefaultProvider;
import com.ixrovel.billoader.utils.PageFragment;

import java.io.IOException;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.impl.client.CloseableHttpClient;
import org.eclipse.core.runtime.IProgressMonitor;

public class Blu1 extends DefaultProvider {

	@Override
	public void execute(IProgressMonitor monitor)
			throws NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException {
		Properties properties = getProperties();
		String destination = properties.getProperty("destination");
		String kundennummer = properties.getProperty("kundennummer");
		String password = properties.getProperty("password");
		CloseableHttpClient httpClient = PageFragment.createHttpClient();
		PageFragment loginPage = PageFragment.httpGet(httpClient, "https://login.1blu.de/login.php");
		PageFragment welcomePage = loginPage
				.selectElements("form")
				.httpPostForm("CUSTNO", kundennummer,
							  "PASSWD", password);
		try {
			PageFragment resultPage = welcomePage
					.selectElements("a:contains(Rechnungen einsehen)")
					.httpGetByElementHref()
					.selectElements("form[name=frmbillsearch]")
					.httpPostForm("search_lastdate", "2005-11-25");
			resultPage.forEachElement(
					"input[value=Anzeigen]",
					d -> {
						// the onclick handler carries the invoice parameters as quoted arguments
						String r = d.attr("onclick");
						// Cuts out the argument list. For onclick "show('12', 'ab', '3')" the
						// steps below give "12", "ab" and "3" as id, lo and d. A missing ')'
						// throws StringIndexOutOfBoundsException, and fewer than three arguments
						// throw ArrayIndexOutOfBoundsException.
						r = r.substring(r.indexOf('(') + 1);
						r = r.substring(0, r.indexOf(')'));
						r = r.replace("'", "");
						r = r.replace(" ", "");
						String[] rs = r.split(",");
						d = d.httpPost("http://bm.1blu.de/reports/invoice_hosting_blu.php",
									   "id", rs[0],
									   "lo", rs[1],
									   "d", rs[2]);
						try {
							MessageDigest sha1 = MessageDigest.getInstance("SHA1");
							// Identical bytes always give the same 40-character name. The checked
							// NoSuchAlgorithmException from getInstance and any save failure are
							// wrapped in IOException.
							d.saveData(Paths.get(destination), Hex.encodeHexString(sha1.digest(d.getData())) + ".pdf");
						} catch (Exception e) {
							throw new IOException(e);
						}
					});
		} finally {
			try {
				welcomePage.selectElements("a:contains(Abmelden)").httpGetByElementHref();
			} finally {
				// Closing sits in an inner finally so the client is released even when logout
				// throws.
				httpClient.close();
			}
		}
	}
}
