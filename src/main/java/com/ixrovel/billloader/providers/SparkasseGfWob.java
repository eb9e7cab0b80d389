/*
 * Logs in through the portal's login form and opens the account statements in the mailbox. It sets
 * the page-size selection to "alle" and saves each listed statement under destination, named by
 * the server's suggested file name and written only if absent. The finally block posts the login
 * form found on the logged-in page with no fields, then closes the client.
 */
package com.ixrovel.billloader.providers;

import com.ixrovel.billoader.DefaultProvider;
import com.ixrovel.billoader.utils.Handle;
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

import org.apache.http.client.ClientProtocolException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.eclipse.core.runtime.IProgressMonitor;

public class SparkasseGfWob extends DefaultProvider {

	@Override
	public void execute( IProgressMonitor monitor ) throws NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException {
		Properties p = getProperties();
		String destination = p.getProperty( "destination" );
		String login = p.getProperty( "login" );
		String pin = p.getProperty( "pin" );

		CloseableHttpClient httpClient = PageFragment.createHttpClient();
		PageFragment log = PageFragment.get( httpClient, "https://banking.spk-gifhorn-wolfsburg.de/portal/portal/" )
				.select( "form.tx_anmelden" );
		// the login field names are generated, so take them from the form
		PageFragment fields = log.select( ".loginfeld" );
		List<PageFragment> inputFields = fields.getElements();
		// The first two .loginfeld elements are taken as login and PIN, and their id values become
		// the posted field names; with fewer than two elements get(1) throws.
		String loginId = inputFields.get( 0 ).attr( "id" );
		String pinId = inputFields.get( 1 ).attr( "id" );
		log = log.postForm( loginId, login, pinId, pin );

		try {
			PageFragment auszuege = log
					.select( "a:contains(Postfach)" )
					.getByHref()
					.select( "a:contains(Kontoausz)" )
					.getByHref();
			List<PageFragment> f = auszuege.select( "form" ).getElements();
			// The statements form is taken to be the last form on the page, and its second select
			// the per-page count.
			PageFragment kontoauszuegeForm = f.get( f.size() - 1 );
			List<PageFragment> s = kontoauszuegeForm.select( "select" ).getElements();
			PageFragment proSeiteSelect = s.get( 1 );
			PageFragment alleOption = proSeiteSelect.select( "option:contains(alle)" );
			// Posting only the page-size field with the "alle" option's value requests a list that
			// shows all rows on one page.
			auszuege = kontoauszuegeForm.postForm( proSeiteSelect.attr( "name" ), alleOption.attr( "value" ) );
			auszuege.forEach( "tr.tableroweven", new Handle() {
				@Override
				public void handle( PageFragment p ) throws ClientProtocolException, IOException {
					// Only rows with class tableroweven are visited, and the statement is fetched
					// before the existence check because its name comes from the response.
					PageFragment auszug = p.select( "a" ).getByHref();
					final Path path = resolveTarget( destination, auszug.getSuggestedFileName() );
					if( Files.exists( path ) ) {
						return;
					}
					Files.write( path, auszug.getData() );
				}
			} );
		} finally {
			try {
				// By now log refers to the page after login, and this posts its tx_anmelden form
				// without any fields.
				log.select( "form.tx_anmelden" ).postForm();
			} finally {
				httpClient.close();
			}
		}
  }

	private static Path resolveTarget( String destination, String filename ) throws IOException {
		Path base = Paths.get( destination ).toAbsolutePath().normalize();
		Path path = Paths.get( destination, filename ).toAbsolutePath().normalize();
		if( !path.startsWith( base ) || path.equals( base ) ) {
			throw new IOException( "Target file name outside of destination: " + filename );
		}
		return path;
	}

}
