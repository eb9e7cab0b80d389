/*
 * Logs in with login and PIN through the first link of the start page. It then downloads three
 * document lists reached from the mailbox page: the mailbox itself, securities settlements and tax
 * certificates. Each list is walked page by page through its "a.butNext0" link, and the parent
 * link of every span.iconSpeichern0 icon is fetched and written under destination. File names are
 * the link path with its section prefix and query removed, plus ".pdf", and existing files are
 * skipped before downloading. Logout and the client close run in finally.
 */
package com.ixrovel.billloader.providers;

import com.ixrovel.billoader.DefaultProvider;
import com.ixrovel.billoader.utils.Handle;
import com.ixrovel.billoader.utils.Next;
import com.ixrovel.billoader.utils.PageFragment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.eclipse.core.runtime.IProgressMonitor;

public class Dkb extends DefaultProvider {

	@Override
	public void execute( IProgressMonitor monitor ) throws NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException {
		Properties p = getProperties();
		String destination = p.getProperty( "destination" );
		String login = p.getProperty( "login" );
		String pin = p.getProperty( "pin" );

		CloseableHttpClient httpClient = PageFragment.createHttpClient();
		PageFragment log = PageFragment.get( httpClient, "https://banking.dkb.de/dkb/-" )
				.select( "a" )
				.getByHref()
				.select( "form#login" )
				.postForm( "j_username", login, "j_password", pin );
		try {
			PageFragment briefkasten = log
					.select( "a:contains(Briefkasten)" )
					.getByHref();
			briefkasten.next( new Next() {
				@Override
				public PageFragment next( PageFragment pageFragment ) throws ClientProtocolException, IOException {
					pageFragment.forEach( "span.iconSpeichern0", new Handle() {
						@Override
						public void handle( PageFragment pageFragment ) throws ClientProtocolException, IOException {
							// The save icon sits inside the download link, so its parent carries
							// the href.
							PageFragment p = pageFragment.parent();
							String url = p.attr( "href" );
							String filename = url.replace( "/dkb/DownloadPostbox/DownloadPostbox/", "" );
							// Example: "/dkb/DownloadPostbox/DownloadPostbox/ab12?x=1" becomes
							// "ab12", then "ab12.pdf". The href must contain '?', otherwise
							// substring(0, -1) throws and ends the whole run.
							filename = filename.substring( 0, filename.indexOf( '?' ) );
							final Path path = resolveTarget( destination, filename + ".pdf" );
							if( Files.exists( path ) ) {
								return;
							}
							PageFragment d = p.getByHref();
							Files.write( path, d.getData() );
						}
					} );
					PageFragment select = pageFragment.select( "a.butNext0" );
					// A page without the next link is the last one; returning null ends this list.
					if( select.isEmpty() ) {
						return null;
					}
					return select.getByHref();
				}
			} );
			// The two remaining lists are opened from the first mailbox page, not from a later
			// page of the paging above.
			PageFragment wertpapierabrechnungen = briefkasten
					.select( "a:contains(Wertpapierabrechnungen)" )
					.getByHref();
			wertpapierabrechnungen.next( new Next() {
				@Override
				public PageFragment next( PageFragment pageFragment ) throws ClientProtocolException, IOException {
					pageFragment.forEach( "span.iconSpeichern0", new Handle() {
						@Override
						public void handle( PageFragment pageFragment ) throws ClientProtocolException, IOException {
							PageFragment p = pageFragment.parent();
							String url = p.attr( "href" );
							// Same naming as in the mailbox list, but with the settlement download
							// prefix removed.
							String filename = url.replace( "/dkb/DownloadSecuritySettlement/DownloadSecuritySettlement/", "" );
							filename = filename.substring( 0, filename.indexOf( '?' ) );
							final Path path = resolveTarget( destination, filename + ".pdf" );
							if( Files.exists( path ) ) {
								return;
							}
							PageFragment d = p.getByHref();
							Files.write( path, d.getData() );
						}
					} );
					PageFragment select = pageFragment.select( "a.butNext0" );
					if( select.isEmpty() ) {
						return null;
					}
					return select.getByHref();
				}
			} );
			PageFragment steuerinformationen = briefkasten
					.select( "a:contains(Steuerinformationen)" )
					.getByHref();
			steuerinformationen.next( new Next() {
				@Override
				public PageFragment next( PageFragment pageFragment ) throws ClientProtocolException, IOException {
					pageFragment.forEach( "span.iconSpeichern0", new Handle() {
						@Override
						public void handle( PageFragment pageFragment ) throws ClientProtocolException, IOException {
							PageFragment p = pageFragment.parent();
							String url = p.attr( "href" );
							// Same naming again, with the tax certificate prefix removed.
							String filename = url.replace( "/dkb/DownloadAnnualTaxCertificate/DownloadAnnualTaxCertificate/", "" );
							filename = filename.substring( 0, filename.indexOf( '?' ) );
							final Path path = resolveTarget( destination, filename + ".pdf" );
							if( Files.exists( path ) ) {
								return;
							}
							PageFragment d = p.getByHref();
							Files.write( path, d.getData() );
						}
					} );
					PageFragment select = pageFragment.select( "a.butNext0" );
					if( select.isEmpty() ) {
						return null;
					}
					return select.getByHref();
				}
			} );
		} finally {
			try {
				// The logout link is looked up on the page returned right after login.
				log.select( "a#logout" ).getByHref();
			} finally {
				httpClient.close();
			}
		}
	}

	/**
	 * Throws IOException for any name that, after normalization, leaves destination or equals it,
	 * such as "../a.pdf".
	 */
	private static Path resolveTarget( String destination, String filename ) throws IOException {
		Path base = Paths.get( destination ).toAbsolutePath().normalize();
		Path path = Paths.get( destination, filename ).toAbsolutePath().normalize();
		if( !path.startsWith( base ) || path.equals( base ) ) {
			throw new IOException( "Target file name outside of destination: " + filename );
		}
		return path;
	}
}
