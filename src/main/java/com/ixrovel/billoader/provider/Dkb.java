/*
 * Logs in to an online banking site through an entry page whose link leads to the login form. It
 * then downloads documents from three sections: the Briefkasten page itself, and the
 * Wertpapierabrechnungen and Steuerinformationen pages reached by links on it. Each section is
 * paged the same way: every save icon's parent link is fetched and saved in the destination
 * directory, then the next-page link is followed until none is found. Sections run in order, so a
 * failure stops the later ones, while logout and client close still run in the finally blocks.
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

public class Dkb extends DefaultProvider {

	@Override
	public void execute(IProgressMonitor monitor)
			throws NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException {
		Properties properties = getProperties();
		String destination = properties.getProperty("destination");
		String login = properties.getProperty("login");
		String pin = properties.getProperty("pin");
		CloseableHttpClient httpClient = PageFragment.createHttpClient();
		PageFragment javascriptTestPage = PageFragment.httpGet(httpClient, "https://banking.dkb.de/dkb/-");
		// The login form is not on the entry page; it is reached by following the link found
		// there.
		PageFragment loginPage = javascriptTestPage.selectElements("a").httpGetByElementHref();
		PageFragment welcomePage = loginPage
				.selectElements("form#login")
				.httpPostForm("j_username", login,
						"j_password", pin);
		try {
			// Briefkasten
			PageFragment briefkastenPage = welcomePage
					.selectElements("a:contains(Briefkasten)")
					.httpGetByElementHref();
			briefkastenPage
					.nextElement(
							uebersichtPage -> {
								uebersichtPage.forEachElement(
										"span.iconSpeichern0",
										dokument -> {
											// The icon sits inside the download link, so the
											// request uses the parent's href.
											PageFragment p = dokument.getParent();
											PageFragment document = p.httpGetByElementHref();
											document.saveData(Paths.get(destination));
										});
								PageFragment nextPage = uebersichtPage.selectElements("a.butNext0");
								// Returning null on the last page ends the paging; otherwise the
								// fetched next page is returned to be processed the same way.
								if (nextPage.isEmpty()) {
									return null;
								} else {
									return nextPage.httpGetByElementHref();
								}
							});

			// Wertpapierabrechnungen
			PageFragment wertpapierabrechnungenPage = briefkastenPage
					.selectElements("a:contains(Wertpapierabrechnungen)")
					.httpGetByElementHref();
			// The section links are looked up on the first Briefkasten page, not on the last page
			// reached by the paging above.
			wertpapierabrechnungenPage
					.nextElement(
							uebersichtPage -> {
								uebersichtPage.forEachElement(
										"span.iconSpeichern0",
										dokument -> {
											PageFragment p = dokument.getParent();
											PageFragment document = p.httpGetByElementHref();
											document.saveData(Paths.get(destination));
										});
								PageFragment nextPage = uebersichtPage.selectElements("a.butNext0");
								if (nextPage.isEmpty()) {
									return null;
								} else {
									return nextPage.httpGetByElementHref();
								}
							});

			// Steuerinformationen
			PageFragment steuerinformationen = briefkastenPage
					.selectElements("a:contains(Steuerinformationen)")
					.httpGetByElementHref();
			steuerinformationen
					.nextElement(
							uebersichtPage -> {
								uebersichtPage.forEachElement(
										"span.iconSpeichern0",
										dokument -> {
											PageFragment p = dokument.getParent();
											PageFragment document = p.httpGetByElementHref();
											document.saveData(Paths.get(destination));
										});
								PageFragment nextPage = uebersichtPage.selectElements("a.butNext0");
								if (nextPage.isEmpty()) {
									return null;
								} else {
									return nextPage.httpGetByElementHref();
								}
							});
		} finally {
			try {
				// Logout uses the link on the welcome page returned by the login post.
				welcomePage.selectElements("a#logout").httpGetByElementHref();
			} finally {
				httpClient.close();
			}
		}
	}
}
