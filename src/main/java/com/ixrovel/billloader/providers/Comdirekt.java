/*
 * Logs in with login and PIN, opens the inbox search, and posts its form with parameters read from
 * the "Suche starten" link's class attribute plus four empty filter fields. On each result page it
 * saves every link ending in .pdf under destination, with the name taken from getTargetFilename
 * and checked by resolveTarget. It then moves to the next page by posting the form with the
 * next-image link's parameters until no such image is left. A download that turns out to be an
 * HTML page is scanned for its own .pdf links. Logout and the client close run in finally.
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
import java.util.List;
import java.util.Properties;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.HTTP;
import org.eclipse.core.runtime.IProgressMonitor;

public class Comdirekt extends DefaultProvider {

	@Override
	public void execute( IProgressMonitor monitor ) throws NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException {
		Properties p = getProperties();
		String destination = p.getProperty( "destination" );
		String login = p.getProperty( "login" );
		String pin = p.getProperty( "pin" );

		CloseableHttpClient httpClient = PageFragment.createHttpClient();
		PageFragment pageFragment = PageFragment.get( httpClient, "https://kunde.comdirect.de/lp/wt/login?execution=e2s1" )
				.select( "form[name=login]" )
				.postForm( "param1", login, "param3", pin,
								"loginAction", "loginAction",
								"direktzu", "PersoenlicherBereich" );
		try {
			PageFragment form = pageFragment.get( "https://kunde.comdirect.de/itx/posteingangsuche" )
											.select( "form#f1" );
			// The search is submitted with the key/value pairs embedded in the link's class
			// attribute (see getExtraParams), not with the form's normal inputs.
			String[] extraParams = getExtraParams( form.select( "a:contains(Suche starten)" ).attr( "class" ) );
			extraParams = extend( extraParams,
								"f1-monatInput", "",
								"f1-jahrInput1", "",
								"f1-wkn1", "",
								"d1-docTyp1", "" );
			form.postForm( extraParams )
				.next( new Next() {
					@Override
					public PageFragment next( PageFragment pageFragment ) throws ClientProtocolException, IOException {
						pageFragment.forEach( "a[href$=.pdf]", new Handle() {

							@Override
							public void handle( PageFragment pageFragment ) throws ClientProtocolException, IOException {
								// A name that already exists in destination is skipped before
								// anything is downloaded.
								Path path = resolveTarget( destination, getTargetFilename( pageFragment.attr( "href" ) ) );
								if( Files.exists( path ) ) {
									return;
								}
								PageFragment d = pageFragment.getByHref();
								// The bytes are decoded with the platform default charset only to
								// look for an "<html>" marker; anything without it is written
								// as-is.
								if( !new String( d.getData() ).contains( "<html>" ) ) {
									Files.write( path, d.getData() );
									return;
								}
								// an HTML page instead of the PDF: follow its PDF links
								Handle h = new Handle() {
									@Override
									public void handle( PageFragment pageFragment ) throws ClientProtocolException, IOException {
										Path path = resolveTarget( destination, getTargetFilename( pageFragment.attr( "href" ) ) );
										if( Files.exists( path ) ) {
											return;
										}
										Files.write( path, pageFragment.getByHref()
																   .getData() );
									}
								};
								d.forEach( "a[href$=.pdf]", h );
							}
						} );
						PageFragment form = pageFragment.select( "form#f1" );
						PageFragment nextTag = form.select( "img[alt=next]" );
						// Without a next-page image this is the last page; returning null ends the
						// paging.
						if( nextTag.isEmpty() ) {
							return null;
						}
						return form.postForm( getExtraParams( nextTag.parent()
																	 .attr( "class" ) ) );
					}
				} );
		} finally {
			try {
				pageFragment.select( "a[name=logoutLink]" )
							.getByHref();
			} finally {
				httpClient.close();
			}
		}
	}

	/**
	 * Joins two alternating key/value arrays and keeps their order: {"a","1"} plus ("b","2") gives
	 * {"a","1","b","2"}.
	 */
	static String[] extend( String[] statKeyValue, String... keyValue ) {
		String[] ret = new String[ statKeyValue.length + keyValue.length ];
		for( int i = 0; i < statKeyValue.length; i++ ) {
			ret[ i ] = statKeyValue[ i ];
		}
		for( int i = 0; i < keyValue.length; i++ ) {
			ret[ statKeyValue.length + i ] = keyValue[ i ];
		}
		return ret;

	}

	/**
	 * Example: class "btn {extraParams:{'p':'1','q':'x'}}" is cut to "'p':'1','q':'x'", split at
	 * commas and colons, and returns {"p","1","q","x"} without quotes. The text must contain
	 * "extraParams:{" and a later '}', and every pair a ':', otherwise substring or kv[1] throws.
	 */
	static String[] getExtraParams( String p ) {
		String start = "extraParams:{";
		p = p.substring( p.indexOf( start ) );
		p = p.substring( start.length(), p.indexOf( '}' ) );
		String[] pairs = p.split( "," );
		int i = 0;
		String[] keyValue = new String[ pairs.length * 2 ];
		for( String pair : pairs ) {
			String[] kv = pair.split( ":" );
			keyValue[ i++ ] = kv[ 0 ].replace( "'", "" );
			keyValue[ i++ ] = kv[ 1 ].replace( "'", "" );
		}
		return keyValue;
	}

	/**
	 * Searches the '&'-separated pairs of the whole string for a "target" parameter and returns
	 * its value after the first '/'. For example "...&target=docs/r1.pdf" gives "r1.pdf", and a
	 * value without '/' comes back whole. Without that parameter it returns the text after the
	 * last '/', or the input unchanged if it has no '/'.
	 */
	static String getTargetFilename( String location ) {
		List<NameValuePair> parse = URLEncodedUtils.parse( location, HTTP.DEF_CONTENT_CHARSET );
		for( NameValuePair nvp : parse ) {
			if( nvp.getName()
				   .equals( "target" ) ) {
				String v = nvp.getValue();
				v = v.substring( v.indexOf( '/' ) + 1 );
				return v;
			}
		}
		int s = location.lastIndexOf( '/' );
		if( s > -1 ) {
			return location.substring( s + 1 );
		}
		return location;
	}

	/**
	 * Normalizes both paths so ".." segments are resolved. It then throws IOException when the
	 * result lies outside destination or is destination itself, as with "../x.pdf" or an empty
	 * name.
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
