/*
 * Logs in to an online banking site, posts its document search form with empty filters and walks
 * the result pages. It downloads each linked PDF unless a file with its target name already exists
 * in the destination. The site puts the parameters for the search and paging posts in an
 * extraParams object inside a link's class attribute. getExtraParams turns that object into the
 * flat key/value array that httpPostForm takes, and extend appends the fixed search fields. A PDF
 * link that returns HTML is searched one level deeper. Logout and client close run in nested
 * finally blocks.
 */
package com.ixrovel.billoader.provider;

import com.ixrovel.billoader.DefaultProvider;
import com.ixrovel.billoader.utils.PageFragment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Properties;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.HTTP;
import org.eclipse.core.runtime.IProgressMonitor;

public class Comdirekt extends DefaultProvider {

	@Override
	public void execute(IProgressMonitor monitor)
			throws NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException {
		Properties properties = getProperties();
		String destination = properties.getProperty("destination");
		String login = properties.getProperty("login");
		String pin = properties.getProperty("pin");
		CloseableHttpClient httpClient = PageFragment.createHttpClient();
		PageFragment pageFragment = PageFragment
				.httpGet(httpClient, "https://kunde.comdirect.de/lp/wt/login?execution=e2s1")
				.selectElements("form[name=login]")
				.httpPostForm("param1", login,
							  "param3", pin,
							  "loginAction", "loginAction",
							  "direktzu", "PersoenlicherBereich");
		try {
			PageFragment searchForm = pageFragment
					.httpGet("https://kunde.comdirect.de/itx/posteingangsuche")
					.selectElements("form#f1");
			String[] extraParams = getExtraParams(
					searchForm.selectElements("a:contains(Suche starten)").attr("class"));
			extraParams = extend(extraParams,
								 "f1-monatInput", "",
								 "f1-jahrInput1", "",
								 "f1-wkn1", "",
								 "d1-docTyp1", "");
			searchForm
					.httpPostForm(extraParams)
					.nextElement(
							resultPage -> {
								resultPage.forEachElement(
										"a[href$=.pdf]",
										dokumentPage -> {
											String href = dokumentPage.attr("href");
											String fileName = getTargetFilename(href);
											// Skipping existing files means reruns only fetch new
											// documents; the lookup also throws before downloading
											// if the name would leave the destination.
											if (Files.exists(resolveInDestination(destination, fileName))) {
												return;
											}
											PageFragment d = dokumentPage.httpGetByElementHref();
											if (new String(d.getData()).contains("<html>")) {
												// Haben ein HTML-File als Zwischenschritt, das wir ignorieren wollen.
												// Stattdessen in den Links weitersuchen
												d.forEachElement(
														"a[href$=.pdf]",
														subDokumentPage -> {
															String subHref = subDokumentPage.attr("href");
															String subFileName = getTargetFilename(subHref);
															if (Files.exists(resolveInDestination(destination, subFileName))) {
																return;
															}
															PageFragment dokument = subDokumentPage.httpGetByElementHref();
															dokument.saveData(Paths.get(destination), subFileName);
														});
											} else {
												d.saveData(Paths.get(destination), fileName);
											}
										});
								PageFragment form = resultPage.selectElements("form#f1");
								PageFragment nextTag = form.selectElements("img[alt=next]");
								// No next-page image means this is the last page, and returning
								// null ends the paging. Otherwise the image's parent carries the
								// extraParams for the next post.
								if (nextTag.isEmpty()) {
									return null;
								}
								nextTag = nextTag.getParent();
								return form.httpPostForm(getExtraParams(nextTag.attr("class")));
							});
		} finally {
			try {
				pageFragment.selectElements("a[name=logoutLink]").httpGetByElementHref();
			} finally {
				httpClient.close();
			}
		}
	}

	/**
	 * Resolves fileName against the absolute, normalized destination and throws IOException if the
	 * result lies outside it or equals it. With destination /d, "../x.pdf" normalizes to /x.pdf
	 * and an empty name to /d, so both are rejected.
	 */
	private static Path resolveInDestination(String destination, String fileName) throws IOException {
		Path base = Paths.get(destination).toAbsolutePath().normalize();
		Path target = base.resolve(fileName).normalize();
		if (!target.startsWith(base) || target.equals(base)) {
			throw new IOException("File name outside of destination: " + fileName);
		}
		return target;
	}

	/**
	 * Concatenates two key/value arrays, keeping order: {"a","1"} extended by "b","2" gives
	 * {"a","1","b","2"}.
	 */
	static String[] extend(String[] statKeyValue, String... keyValue) {
		String[] result = new String[statKeyValue.length + keyValue.length];
		for (int i = 0; i < statKeyValue.length; i++) {
			result[i] = statKeyValue[i];
		}
		for (int i = 0; i < keyValue.length; i++) {
			result[statKeyValue.length + i] = keyValue[i];
		}
		return result;
	}

	/**
	 * Parses the first extraParams:{...} object in text into alternating keys and values with
	 * single quotes removed. "x extraParams:{'k':'v','p':'q'}" gives {"k","v","p","q"}. Text
	 * without extraParams throws StringIndexOutOfBoundsException. Keys and values must contain no
	 * comma, colon or closing brace, since these split or end the object.
	 */
	static String[] getExtraParams(String text) {
		String start = "extraParams:{";
		text = text.substring(text.indexOf(start));
		text = text.substring(start.length(), text.indexOf('}'));
		String[] pairs = text.split(",");
		int i = 0;
		String[] keyValue = new String[pairs.length * 2];
		for (String pair : pairs) {
			String[] kv = pair.split(":");
			keyValue[i++] = kv[0].replace("'", "");
			keyValue[i++] = kv[1].replace("'", "");
		}
		return keyValue;
	}

	/**
	 * Prefers the value of a target parameter when location parses as form-encoded pairs, dropping
	 * everything up to its first slash: "a=1&target=box/x.pdf" gives "x.pdf". Otherwise it returns
	 * the last path segment, so "/docs/y.pdf" gives "y.pdf". A trailing slash yields an empty
	 * name.
	 */
	static String getTargetFilename(String location) {
		List<NameValuePair> parse = URLEncodedUtils.parse(location, HTTP.DEF_CONTENT_CHARSET);
		for (NameValuePair nvp : parse) {
			if (nvp.getName().equals("target")) {
				String v = nvp.getValue();
				return v.substring(v.indexOf('/') + 1);
			}
		}

		int slashIndex = location.lastIndexOf('/');
		if (slashIndex > -1) {
			return location.substring(slashIndex + 1);
		} else {
			return location;
		}
	}
}
