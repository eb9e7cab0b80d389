/*
 * Logs in with email and password, opens "Meine Rechnungen" and downloads every a.download link.
 * Each file is written under the server's suggested file name in destination unless that file
 * already exists. No logout request is sent; the finally block only closes the client.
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
import java.util.Properties;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.eclipse.core.runtime.IProgressMonitor;

public class Unitymedia extends DefaultProvider {

	@Override
	public void execute( IProgressMonitor monitor ) throws NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException {
		Properties p = getProperties();
		String destination = p.getProperty( "destination" );
		String login = p.getProperty( "login" );
		String password = p.getProperty( "password" );

		CloseableHttpClient httpClient = PageFragment.createHttpClient();
		PageFragment log = PageFragment.get( httpClient, "https://app.unitymedia.de/kundencenter/sitzung/anmelden" )
				.select( "form" )
				.postForm( "email", login, "password", password );
		try {
			log
				.select( "a:contains(Meine Rechnungen)" )
				.getByHref()
				.forEach( "a.download", new Handle() {
					@Override
					public void handle( PageFragment pageFragment ) throws ClientProtocolException, IOException {
						// The file name comes from the response, so each bill is downloaded before
						// the existence check, even when it is already saved.
						PageFragment d = pageFragment.getByHref();
						final Path path = resolveTarget( destination, d.getSuggestedFileName() );
						if( Files.exists( path ) ) {
							return;
						}
						Files.write( path, d.getData() );
					}
				} );
		} finally {
			httpClient.close();
		}
	}

	/**
	 * Normalizes both paths and throws IOException when the target leaves destination or equals
	 * it, for example with "../bill.pdf" or an empty suggested name.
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
