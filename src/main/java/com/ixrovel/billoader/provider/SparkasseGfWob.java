/*
 * Logs in to an online banking portal whose login input names are read from the page. It opens the
 * statements list via the Postfach link and reposts that list's form with the alle option of its
 * second select. It then saves the document linked from each tr.tableroweven row into the
 * destination directory. Logout posts the form.tx_anmelden form from the logged-in page, and the
 * client is closed in an inner finally.
 */
package com.ixrovel.billoader.provider;

import com.ixrovel.billoader.DefaultProvider;
import com.ixrovel.billoader.utils.PageFragment;

import java.io.IOException;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Properties;

import org.apache.http.impl.client.CloseableHttpClient;
import org.eclipse.core.runtime.IProgressMonitor;

public class SparkasseGfWob extends DefaultProvider {

	@Override
	public void execute(IProgressMonitor monitor)
			throws NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException {
		Properties properties = getProperties();
		String destination = properties.getProperty("destination");
		String login = properties.getProperty("login");
		String pin = properties.getProperty("pin");
		CloseableHttpClient httpClient = PageFragment.createHttpClient();
		PageFragment log = PageFragment.httpGet(httpClient, "https://banking.spk-gifhorn-wolfsburg.de/portal/portal/")
				.selectElements("form.tx_anmelden");
		// The input names are not fixed. The first .loginfeld element's id takes the login and the
		// second's the pin, so fewer than two such fields throw IndexOutOfBoundsException.
		PageFragment fields = log.selectElements(".loginfeld");
		List<PageFragment> inputFields = fields.getElements();
		String loginId = inputFields.get(0).attr("id");
		String pinId = inputFields.get(1).attr("id");
		log = log.httpPostForm(loginId, login,
							   pinId, pin);
		try {
			PageFragment auszuege = log.selectElements("a:contains(Postfach)").httpGetByElementHref()
					.selectElements("a:contains(Kontoausz)").httpGetByElementHref();
			List<PageFragment> f = auszuege.selectElements("form").getElements();
			// The statements form is the last form on the page, and its second select
			// (proSeiteSelect) is posted with the value of the option whose text contains alle.
			PageFragment kontoauszuegeForm = f.get(f.size() - 1);
			List<PageFragment> s = kontoauszuegeForm.selectElements("select").getElements();
			PageFragment proSeiteSelect = s.get(1);
			PageFragment alleOption = proSeiteSelect.selectElements("option:contains(alle)");
			auszuege = kontoauszuegeForm.httpPostForm(proSeiteSelect.attr("name"), alleOption.attr("value"));
			auszuege.forEachElement(
					"tr.tableroweven",
					p -> {
						PageFragment auszug = p.selectElements("a").httpGetByElementHref();
						auszug.saveData(Paths.get(destination));
					});
		} finally {
			try {
				// log was reassigned to the post-login page, so this form is looked up there and
				// posted without fields.
				log.selectElements("form.tx_anmelden").httpPostForm();
			} finally {
				httpClient.close();
			}
		}
	}
}
