/*
 * Drives an HTML session over Apache HttpClient: a page fetched by the static get holds its URL,
 * the closed response and the body bytes, and select, forEach, parent and getElements derive
 * fragments that share these and add a jsoup element set. Every fragment carries the same client,
 * so its cookie store keeps a login across get, post, postForm and getByHref, and each of those
 * returns a new page whose relative links resolve against its own request URL. A fetched page has
 * no element set, so attr, isEmpty, getElements, parent, getByHref and postForm need a select or
 * forEach first.
 */
package com.ixrovel.billoader.utils;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PageFragment {

	/**
	 * Passed on to every derived and fetched fragment, so all requests share one cookie store.
	 */
	private CloseableHttpClient httpclient;
	/**
	 * Already closed when the constructor receives it; only its headers are read later, by
	 * getSuggestedFileName.
	 */
	private CloseableHttpResponse response = null;
	/**
	 * The requested URI, not the one reached after redirects; newUrl resolves relative links
	 * against it.
	 */
	private URL url;
	private byte[] data = null;
	/**
	 * Null on a freshly fetched page; set only by the copying constructor.
	 */
	private Elements elements = null;

	private PageFragment(CloseableHttpClient httpclient, CloseableHttpResponse response, URL url, byte[] data) {
		this.httpclient = httpclient;
		this.response = response;
		this.url = url;
		this.data = data;
	}

	/**
	 * Keeps the client, response, URL and body of the source and swaps in a new element set.
	 */
	private PageFragment(PageFragment pageFragment, Elements elements) {
		this.httpclient = pageFragment.httpclient;
		this.response = pageFragment.response;
		this.url = pageFragment.url;
		this.data = pageFragment.data;
		this.elements = elements;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public URL getUrl() {
		return url;
	}
	
	/**
	 * Calls step on this, then on each fragment it returns, until it returns null; three pages
	 * mean three calls, the last returning null. This fragment, not the last page, is returned.
	 */
	public PageFragment next(Next step) throws ClientProtocolException, IOException {
		PageFragment next = step.next(this);
		while(next != null) {
			next = step.next(next);
		}
		return this;
	}

	/**
	 * One single-element fragment per selected element, in selection order.
	 */
	public List<PageFragment> getElements() {
		List<PageFragment> l = new ArrayList<PageFragment>();
		for(Element e : elements) {
			l.add(new PageFragment(this, new Elements(e)));
		}
		return l;
	}
	
	/**
	 * Each element is replaced by its parent, so two siblings give the same parent twice.
	 */
	public PageFragment parent() {
		Collection<Element> c = new Vector<Element>();
		for(Element e : elements) {
			c.add(e.parent());
		}
		return new PageFragment(this, new Elements(c));
	}
	
	/**
	 * Parses the whole body again and ignores the current element set, so the query searches the
	 * entire page. An exception from the handler stops the loop.
	 */
	public PageFragment forEach(String cssQuery, Handle handler) throws ClientProtocolException, IOException {
		// Decodes as ISO-8859-1 (HTTP.DEF_CONTENT_CHARSET) whatever charset the response declares.
		Document d = Jsoup.parse(new String(data, HTTP.DEF_CONTENT_CHARSET));
		Elements select = d.select(cssQuery);
		for(Element e : select) {
			handler.handle(new PageFragment(this, new Elements(e)));
		}
		return new PageFragment(this, select);
	}
	
	/**
	 * Each call on a fetched page builds a separate jsoup document; later calls narrow within the
	 * current elements.
	 */
	public PageFragment select(String cssQuery) {
		if(elements == null) {
			Document d = Jsoup.parse(new String(data, HTTP.DEF_CONTENT_CHARSET));
			return new PageFragment(this, d.select(cssQuery));
		}else{
			return new PageFragment(this, elements.select(cssQuery));
		}
	}

	/**
	 * Elements.attr takes the href of the first element that has one.
	 */
	public PageFragment getByHref() throws ClientProtocolException, IOException {
		return get(httpclient, newUrl(elements.attr("href")));
	}

	
	/**
	 * The SSL context gets no trust or key material of its own, so it uses the JVM defaults with
	 * the default hostname verifier.
	 */
	public static CloseableHttpClient createHttpClient() throws NoSuchAlgorithmException, KeyStoreException,
			KeyManagementException {
		HttpClientBuilder httpClientBuilder = HttpClients.custom();
		SSLContextBuilder sslBuilder = SSLContextBuilder.create();
		SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslBuilder.build(),
				SSLConnectionSocketFactory.getDefaultHostnameVerifier());
		httpClientBuilder = httpClientBuilder.setSSLSocketFactory(sslsf);
		httpClientBuilder.setDefaultCookieStore(new BasicCookieStore());
		// follow redirects for POST requests too
		httpClientBuilder.setRedirectStrategy(new DefaultRedirectStrategy() {
			// Other methods, such as PUT or DELETE, are not redirected.
			private String[] REDIRECT_METHODS = new String[] { "GET", "POST", "HEAD" };

			protected boolean isRedirectable(final String method) {
				for (final String m : REDIRECT_METHODS) {
					if (m.equalsIgnoreCase(method)) {
						return true;
					}
				}
				return false;
			}
		});
		return httpClientBuilder.build();
	}

	/**
	 * Resolves url against this page and reuses its client, so cookies set earlier are sent.
	 */
	public PageFragment get(String url) throws ClientProtocolException, IOException {
		return PageFragment.get(httpclient, newUrl(url));
	}

	/**
	 * Entry point for a session: pass a client from createHttpClient and an absolute URL.
	 */
	public static PageFragment get(CloseableHttpClient httpclient, String url)
			throws ClientProtocolException, IOException {
		HttpGet httpget = new HttpGet(url);
		CloseableHttpResponse response = httpclient.execute(httpget);
		try {
			// Runs before the body is read, so an error page is never buffered.
			checkHttpCode(response);
			byte[] b = EntityUtils.toByteArray(response.getEntity());
			return new PageFragment(httpclient, response, httpget.getURI().toURL(), b);
		} finally {
			// Runs on success and on any exception, so the returned fragment holds a closed
			// response and its body is only in b.
			response.close();
		}
	}

	private String newUrl(String ref) {
		String u = ref;
		if ((!u.toLowerCase().startsWith("https://")) && (!u.toLowerCase().startsWith("http://"))) {
			u = URIUtils.resolve(URI.create(url.toString()), u).toString();
		}
		return u;
	}

	/**
	 * idValue holds name, value pairs; a repeated name replaces its earlier value and moves to the
	 * end, so ("a","1","b","2","a","3") posts b=2, a=3. An odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public PageFragment post(String url, String... idValue) throws IOException {
		List<NameValuePair> nv = new ArrayList<NameValuePair>();
		for (int i = 0; i < idValue.length; i += 2) {
			NameValuePair found = null;
			for (NameValuePair p : nv) {
				if (p.getName().equals(idValue[i])) {
					found = p;
					break;
				}
			}
			if (found != null) {
				nv.remove(found);
			}
			nv.add(new BasicNameValuePair(idValue[i], idValue[i + 1]));
		}
		HttpPost httpPost = new HttpPost(newUrl(url));
		httpPost.setEntity(new UrlEncodedFormEntity(nv));
		CloseableHttpResponse response = httpclient.execute(httpPost);
		try {
			checkHttpCode(response);
			byte[] b = EntityUtils.toByteArray(response.getEntity());
			return new PageFragment(httpclient, response, httpPost.getURI().toURL(), b);
		} finally {
			response.close();
		}

	}
	
	public PageFragment postForm(String... idValue) throws IOException {
		List<NameValuePair> nv = new ArrayList<NameValuePair>();
		// Checkbox and radio inputs are sent whether checked or not.
		for(Element e : elements.select("input")) {
			String n = e.attr("name");
			String v = e.attr("value");
			String t = e.attr("type");
			// Elements.attr returns "" for a missing attribute, so an input without a type is
			// kept.
			if(t == null || t.equalsIgnoreCase("image")) {
				continue;
			}
			// A field is kept if it has a name or a value, so a nameless input with a value is
			// sent under an empty name.
			if(((n == null) || n.isEmpty()) && ((v == null) || v.isEmpty())) {
				continue;
			}
			nv.add(new BasicNameValuePair(n, v != null && !v.isEmpty() ? v : ""));
		}
		// Every named button is included, not just one that would be clicked.
		for(Element e : elements.select("button")) {
			String n = e.attr("name");
			String v = e.attr("value");
			if(((n == null) || n.isEmpty()) && ((v == null) || v.isEmpty())) {
				continue;
			}
			nv.add(new BasicNameValuePair(n, v != null && !v.isEmpty() ? v : ""));
		}
		for(Element select : elements.select("select")) {
			String n = select.attr("name");
			if((n == null) || n.isEmpty()) {
				continue;
			}
			String v = select.attr("value");
			// Falls back to the first option's value, not the option marked selected.
			if((v == null) ||v.isEmpty()) {
				Elements options = select.select("option");
				if(options.isEmpty()) {
					continue;
				}
				v = options.first().attr("value");
			}
			nv.add(new BasicNameValuePair(n, v != null && !v.isEmpty() ? v : ""));
		}
		
		// Only the first collected field with a given name is removed, so a name appearing twice
		// in the form keeps its second copy next to the caller's value.
		for (int i = 0; i < idValue.length; i += 2) {
			NameValuePair found = null;
			for (NameValuePair p : nv) {
				if (p.getName().equals(idValue[i])) {
					found = p;
					break;
				}
			}
			if (found != null) {
				nv.remove(found);
			}
			nv.add(new BasicNameValuePair(idValue[i], idValue[i + 1]));
		}
		// The action comes from the first selected element that has one; an empty action posts to
		// the page itself.
		HttpPost httpPost = new HttpPost(newUrl(elements.attr("action")));
		httpPost.setEntity(new UrlEncodedFormEntity(nv));
		CloseableHttpResponse response = httpclient.execute(httpPost);
		try {
			checkHttpCode(response);
			byte[] b = EntityUtils.toByteArray(response.getEntity());
			return new PageFragment(httpclient, response, httpPost.getURI().toURL(), b);
		} finally {
			response.close();
		}
	}

	
	/**
	 * "attachment; filename=bill.pdf" gives "bill.pdf"; "inline; filename=x", a missing header or
	 * an attachment without filename gives "".
	 */
	public String getSuggestedFileName() {
		Header header = response.getLastHeader("Content-Disposition");
		if(header == null) {
			return "";
		}
		if(header.getValue() == null) {
			return "";
		}
		for(HeaderElement e : header.getElements()) {
			if(e.getName().equalsIgnoreCase("attachment")) {
				NameValuePair filename = e.getParameterByName("filename");
				if(filename == null) {
					continue;
				}
				return filename.getValue();
			}
		}
		return ""; 
	}
	
	/**
	 * Value from the first element that has the attribute, or "" if none does.
	 */
	public String attr(String attributeKey) {
		return elements.attr(attributeKey);
	}
	
	public boolean isEmpty() {
		return elements.isEmpty();
	}
	
	/**
	 * Writes the data into folder under fileName, replacing a file already there.
	 */
	public void saveData(Path folder, String fileName) throws IOException {
		Files.write(folder.resolve(fileName), data);
	}

	/**
	 * A folder gets the file named by getSuggestedFileName, which must stay inside it; any other
	 * path is written as it is.
	 */
	public void saveData(Path path) throws IOException {
		// Example: with base /tmp/out, a suggested "../x" normalizes to /tmp/x and fails
		// startsWith, and an empty suggestion equals base; both throw.
		if(Files.isDirectory(path)) {
			Path base = path.toAbsolutePath().normalize();
			path = base.resolve(getSuggestedFileName()).normalize();
			if(!path.startsWith(base) || path.equals(base)) {
				throw new IOException("Target file name outside of destination: " + getSuggestedFileName());
			}
		}
		Files.write(path, data);
	}

	// The names below are the ones the providers of com.ixrovel.billoader.provider call.

	public static PageFragment httpGet(CloseableHttpClient httpclient, String url)
			throws ClientProtocolException, IOException {
		return get(httpclient, url);
	}

	public PageFragment httpGet(String url) throws ClientProtocolException, IOException {
		return get(url);
	}

	public PageFragment selectElements(String cssQuery) {
		return select(cssQuery);
	}

	public PageFragment httpPostForm(String... idValue) throws IOException {
		return postForm(idValue);
	}

	public PageFragment httpPost(String url, String... idValue) throws IOException {
		return post(url, idValue);
	}

	public PageFragment httpGetByElementHref() throws ClientProtocolException, IOException {
		return getByHref();
	}

	public PageFragment forEachElement(String cssQuery, Handle handler) throws ClientProtocolException, IOException {
		return forEach(cssQuery, handler);
	}

	public PageFragment nextElement(Next step) throws ClientProtocolException, IOException {
		return next(step);
	}

	public PageFragment getParent() {
		return parent();
	}

	/**
	 * Only 200 and 302 pass; any other status, such as 201, 204 or 404, throws with the status
	 * line, and the caller's finally still closes the response.
	 */
	static void checkHttpCode(CloseableHttpResponse response) throws IOException {
		StatusLine statusLine = response.getStatusLine();
		if(statusLine.getStatusCode() != HttpStatus.SC_OK && statusLine.getStatusCode() != HttpStatus.SC_MOVED_TEMPORARILY) {
			throw new IOException("Server responded bad response ["+statusLine+"]");
		}
	}

}
