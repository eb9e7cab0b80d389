/*
 * Logs in to the provider's customer area with the customer number and password from the
 * properties. It opens the invoice list, submits the search form with a fixed earliest date, and
 * downloads one PDF per "Anzeigen" button. Each invoice is fetched by posting three values parsed
 * from the button's onclick call. It is saved under the hex SHA-1 of its bytes, so content already
 * present is skipped. The logout request and the client close run in a finally block.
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.eclipse.core.runtime.IProgressMonitor;

public class Blu1 extends DefaultProvider {

	@Override
	public void execute( IProgressMonitor monitor ) throws NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException {
		Properties p = getProperties();
		String destination = p.getProperty( "destination" );
		String kundennummer = p.getProperty( "kundennummer" );
		String password = p.getProperty( "password" );

		CloseableHttpClient httpClient = PageFragment.createHttpClient();
		PageFragment log = PageFragment.get( httpClient, "https://login.1blu.de/login.php" )
				.select( "form" )
				.postForm( "CUSTNO", kundennummer, "PASSWD", password );
		try {
			log.select( "a:contains(Rechnungen einsehen)" )
					.getByHref()
					.select( "form[name=frmbillsearch]" )
					.postForm( "search_lastdate", "2005-11-25" )
					.forEach( "input[value=Anzeigen]", new Handle() {
						@Override
						public void handle( PageFragment pageFragment ) throws ClientProtocolException, IOException {
							// the onclick call's arguments hold id, lo and d of the invoice
							String r = pageFragment.attr( "onclick" );
							// Worked example: onclick "show('12', 'ab', 'x')" becomes "'12', 'ab',
							// 'x'" after these two cuts, then "12,ab,x" once quotes and spaces are
							// removed, and split gives 12, ab and x in that order. The call needs
							// at least three comma-separated arguments, otherwise rs[2] throws.
							r = r.substring( r.indexOf( '(' ) + 1 );
							r = r.substring( 0, r.indexOf( ')' ) );
							r = r.replace( "'", "" );
							r = r.replace( " ", "" );
							final String[] rs = r.split( "," );
							PageFragment d = pageFragment.post( "http://bm.1blu.de/reports/invoice_hosting_blu.php", "id", rs[ 0 ], "lo", rs[ 1 ], "d", rs[ 2 ] );
							final byte[] data = d.getData();
							try {
								MessageDigest sha1 = MessageDigest.getInstance( "SHA1" );
								// Naming by content hash maps identical bytes to the same file
								// name, but the data has already been downloaded before this
								// check.
								final Path path = Paths.get( destination, Hex.encodeHexString( sha1.digest( data ) ) + ".pdf" );
								if( Files.exists( path ) ) {
									return;
								}
								Files.write( path, data );
							} catch( NoSuchAlgorithmException e ) {
								e.printStackTrace();
							}
						}
					} );
		} finally {
			// The nested finally closes the client even if the logout request throws.
			try {
				log.select( "a:contains(Abmelden)" ).getByHref();
			} finally {
				httpClient.close();
			}
		}
	}
}
