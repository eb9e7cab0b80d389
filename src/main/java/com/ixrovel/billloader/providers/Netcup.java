/*
 * Logs in with customer number and password, opens the invoice list with jahr=0, and for each "PDF
 * Rechnung ansehen" image downloads the link that encloses it. Each file is named by the
 * response's suggested file name, checked by resolveTarget, and written only when not already
 * present. Logout and the client close run in finally, and the client is closed even if logout
 * fails.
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

public class Netcup extends DefaultProvider{

    @Override
    public void execute(IProgressMonitor monitor) throws NoSuchAlgorithmException, KeyStoreException, IOException,
            KeyManagementException {
        Properties p = getProperties();
        String destination = p.getProperty("destination");
        String kundennummer = p.getProperty("kundennummer");
        String password = p.getProperty("password");

        CloseableHttpClient httpClient = PageFragment.createHttpClient();
        PageFragment log = PageFragment.get(httpClient, "https://ccp.netcup.net/")
                .select("form")
                .postForm( "gsfe_user", kundennummer, "gsfe_password", password);
        try {
            log.get("/run/rechnungen.php?jahr=0")
                    .forEach("img[alt=PDF Rechnung ansehen]", new Handle() {
                @Override
                public void handle(PageFragment pageFragment) throws ClientProtocolException, IOException {
                    // The image sits inside the download link, so its parent carries the href.
                    PageFragment p = pageFragment.parent();

                    // The name comes from the response, so the download happens before the
                    // existence check and every invoice is fetched on each run.
                    PageFragment d = p.getByHref();
                    final Path path = resolveTarget(destination, d.getSuggestedFileName());
                    if (Files.exists(path)) {
                        return;
                    }
                    Files.write(path, d.getData());
                }
            });
        } finally {
            try {
                log.select("a.logout").getByHref();
            } finally {
                httpClient.close();
            }
        }
    }

    /**
     * Normalizes destination and destination/filename, then throws IOException if the target lies
     * outside destination or is destination itself, for example with "../x.pdf".
     */
    private static Path resolveTarget(String destination, String filename) throws IOException {
        Path base = Paths.get(destination).toAbsolutePath().normalize();
        Path path = Paths.get(destination, filename).toAbsolutePath().normalize();
        if (!path.startsWith(base) || path.equals(base)) {
            throw new IOException("Target file name outside of destination: " + filename);
        }
        return path;
    }

}
