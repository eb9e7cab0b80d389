/*
 * Stand-in for the web portals that the providers log in to, which cannot be reached from here.
 * Start: java stubs/Portals.java <data folder> <accounts file>, from the project's root. It listens
 * on 127.0.0.1:443 (HTTPS, the site picked by the Host header) and 127.0.0.1:80 (HTTP, bm.1blu.de),
 * accepts only the credentials of the accounts file, keeps a session cookie from login to logout,
 * and serves the files of the data folder's subfolder for each portal. Its certificate is made with
 * keytool into target/portals.p12 when that file is missing; clients trust it as their trust store.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Portals {

	static final String PASSWORD = "portals";
	/**
	 * Every HTTPS host is served by one server on one port, with the Host header picking the
	 * handler, unlike real portals, which are separate servers.
	 */
	static final Map<String, Site> SITES = Map.of(
			"ccp.netcup.net", Portals::netcup,
			"app.unitymedia.de", Portals::unitymedia,
			"login.1blu.de", Portals::blu1,
			"banking.dkb.de", Portals::dkb,
			"banking.spk-gifhorn-wolfsburg.de", Portals::sparkasse,
			"kunde.comdirect.de", Portals::comdirect);
	/** Documents to a result page, where a portal pages its lists. */
	static final int PAGE = 2;
	static final String DKB_FOLDERS = "<a href=\"/dkb/DownloadPostbox\">Briefkasten</a> "
			+ "<a href=\"/dkb/DownloadSecuritySettlement\">Wertpapierabrechnungen</a> "
			+ "<a href=\"/dkb/DownloadAnnualTaxCertificate\">Steuerinformationen</a> ";

	static Path data;
	static Properties accounts = new Properties();
	/**
	 * Sessions from every host share this one in-memory set and end only at logout or process
	 * exit, so a cookie from one site is accepted by the others, unlike separate portals.
	 */
	static Set<String> sessions = ConcurrentHashMap.newKeySet();
	/** The Sparkasse login forms handed out: login field name to PIN field name. */
	static Map<String, String> loginFields = new ConcurrentHashMap<>();

	interface Site {
		void serve(Call c) throws IOException;
	}

	/**
	 * One request: its path, its query and form parameters, and its live session cookie or null.
	 */
	static class Call {
		HttpExchange x;
		String path;
		boolean post;
		String session;
		Map<String, String> p = new HashMap<>();
	}

	public static void main(String[] args) throws Exception {
		data = Paths.get(args[0]).toAbsolutePath().normalize();
		try(InputStream in = Files.newInputStream(Paths.get(args[1]))) {
			accounts.load(in);
		}
		Path keystore = Paths.get("target", "portals.p12");
		if(!Files.exists(keystore)) {
			Files.createDirectories(keystore.getParent());
			new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
					"-keystore", keystore.toString(), "-storepass", PASSWORD, "-alias", "portals", "-keyalg", "RSA",
					"-dname", "CN=portals", "-validity", "3650", "-ext", "SAN=dns:" + String.join(",dns:", SITES.keySet()))
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start().waitFor();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(KeyStore.getInstance(keystore.toFile(), PASSWORD.toCharArray()), PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", x -> serve(x, SITES));
		https.start();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", x -> serve(x, Map.of("bm.1blu.de", Portals::blu1Reports)));
		http.start();
		System.out.println("ready");
	}

	static void serve(HttpExchange x, Map<String, Site> sites) throws IOException {
		Call c = new Call();
		c.x = x;
		c.path = x.getRequestURI().getPath();
		c.post = x.getRequestMethod().equals("POST");
		parse(c.p, x.getRequestURI().getRawQuery());
		parse(c.p, new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
		for(String cookie : x.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for(String s : cookie.split(";\\s*")) {
				if(sessions.contains(s)) {
					c.session = s;
				}
			}
		}
		try {
			Site site = sites.get(x.getRequestHeaders().getFirst("Host"));
			if(site == null) {
				missing(c);
			}else{
				site.serve(c);
			}
		} catch(IOException | RuntimeException e) {
			e.printStackTrace();
			send(c, 500, "text/plain", e.toString().getBytes(StandardCharsets.ISO_8859_1));
		}
	}

	static void parse(Map<String, String> p, String form) {
		if(form == null) {
			return;
		}
		for(String pair : form.split("&")) {
			int i = pair.indexOf('=');
			if(i > 0) {
				p.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
	}

	static void send(Call c, int code, String type, byte[] body) throws IOException {
		c.x.getResponseHeaders().set("Content-Type", type);
		c.x.sendResponseHeaders(code, body.length);
		c.x.getResponseBody().write(body);
		c.x.close();
	}

	static void page(Call c, String body) throws IOException {
		send(c, 200, "text/html", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.ISO_8859_1));
	}

	static void missing(Call c) throws IOException {
		send(c, 404, "text/plain", "not found".getBytes(StandardCharsets.ISO_8859_1));
	}

	static void deny(Call c) throws IOException {
		send(c, 403, "text/plain", "forbidden".getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * Answers the login post: the page after login with a new session, or 403 for a wrong account.
	 */
	static void login(Call c, String userKey, String user, String secretKey, String secret, String body) throws IOException {
		if(!accounts.getProperty(userKey).equals(user) || !accounts.getProperty(secretKey).equals(secret)) {
			deny(c);
			return;
		}
		String session = "session=" + UUID.randomUUID();
		sessions.add(session);
		c.x.getResponseHeaders().add("Set-Cookie", session + "; Path=/");
		page(c, body);
	}

	static void logout(Call c) throws IOException {
		sessions.remove(c.session);
		page(c, "Abgemeldet");
	}

	static List<Path> files(String folder) throws IOException {
		try(Stream<Path> s = Files.list(data.resolve(folder))) {
			return s.sorted().collect(Collectors.toList());
		}
	}

	/**
	 * One link a file, from a format that gets the file name and the name without ".pdf".
	 */
	static String links(List<Path> files, String format) {
		StringBuilder b = new StringBuilder();
		for(Path f : files) {
			String name = f.getFileName().toString();
			b.append(String.format(format, name, name.replaceFirst("\\.pdf$", "")));
		}
		return b.toString();
	}

	static List<Path> slice(List<Path> files, int from, int count) {
		return files.subList(Math.min(from, files.size()), Math.min(from + count, files.size()));
	}

	static void download(Call c, String folder, String name) throws IOException {
		Path file = data.resolve(folder).resolve(name).normalize();
		if(!file.startsWith(data) || !Files.isRegularFile(file)) {
			missing(c);
			return;
		}
		c.x.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getFileName() + "\"");
		send(c, 200, "application/pdf", Files.readAllBytes(file));
	}

	static void netcup(Call c) throws IOException {
		if(c.path.equals("/") && !c.post) {
			page(c, "<form action=\"/\" method=\"post\"><input name=\"gsfe_user\"><input type=\"password\" name=\"gsfe_password\"></form>");
		}else if(c.path.equals("/")) {
			login(c, "kundennummer", c.p.get("gsfe_user"), "password", c.p.get("gsfe_password"), "<a class=\"logout\" href=\"/logout\">Logout</a>");
		}else if(c.session == null) {
			deny(c);
		}else if(c.path.equals("/logout")) {
			logout(c);
		}else if(c.path.equals("/run/rechnungen.php")) {
			page(c, links(files("netcup"), "<a href=\"/run/rechnung.php?datei=%s\"><img alt=\"PDF Rechnung ansehen\"></a>"));
		}else if(c.path.equals("/run/rechnung.php")) {
			download(c, "netcup", c.p.get("datei"));
		}else{
			missing(c);
		}
	}

	static void unitymedia(Call c) throws IOException {
		if(c.path.equals("/kundencenter/sitzung/anmelden") && !c.post) {
			page(c, "<form action=\"/kundencenter/sitzung/anmelden\" method=\"post\"><input name=\"email\"><input type=\"password\" name=\"password\"></form>");
		}else if(c.path.equals("/kundencenter/sitzung/anmelden")) {
			login(c, "login", c.p.get("email"), "password", c.p.get("password"), "<a href=\"/kundencenter/rechnungen\">Meine Rechnungen</a>");
		}else if(c.session == null) {
			deny(c);
		}else if(c.path.equals("/kundencenter/rechnungen")) {
			page(c, links(files("unitymedia"), "<a class=\"download\" href=\"rechnungen/%s\">Rechnung</a>"));
		}else if(c.path.startsWith("/kundencenter/rechnungen/")) {
			download(c, "unitymedia", Paths.get(c.path).getFileName().toString());
		}else{
			missing(c);
		}
	}

	static void blu1(Call c) throws IOException {
		if(c.path.equals("/login.php") && !c.post) {
			page(c, "<form action=\"/login.php\" method=\"post\"><input name=\"CUSTNO\"><input type=\"password\" name=\"PASSWD\"></form>");
		}else if(c.path.equals("/login.php")) {
			login(c, "kundennummer", c.p.get("CUSTNO"), "password", c.p.get("PASSWD"),
					"<a href=\"/rechnungen.php\">Rechnungen einsehen</a> <a href=\"/logout.php\">Abmelden</a>");
		}else if(c.session == null) {
			deny(c);
		}else if(c.path.equals("/logout.php")) {
			logout(c);
		}else if(c.path.equals("/rechnungen.php") && !c.post) {
			page(c, "<form name=\"frmbillsearch\" action=\"/rechnungen.php\" method=\"post\"><input name=\"search_lastdate\" value=\"\"></form>");
		}else if(c.path.equals("/rechnungen.php")) {
			StringBuilder b = new StringBuilder();
			for(String[] invoice : invoices()) {
				if(invoice[2].compareTo(c.p.get("search_lastdate")) >= 0) {
					b.append(String.format("<input type=\"button\" value=\"Anzeigen\" onclick=\"showInvoice('%s', '%s', '%s')\">", (Object[]) invoice));
				}
			}
			page(c, b.toString());
		}else{
			missing(c);
		}
	}

	/**
	 * Each 1blu invoice as id (its file name without ".pdf"), customer number and date (its file's).
	 */
	static List<String[]> invoices() throws IOException {
		List<String[]> invoices = new ArrayList<>();
		for(Path f : files("1blu")) {
			invoices.add(new String[] { f.getFileName().toString().replaceFirst("\\.pdf$", ""), accounts.getProperty("kundennummer"),
					Files.getLastModifiedTime(f).toString().substring(0, 10) });
		}
		return invoices;
	}

	/**
	 * bm.1blu.de answers an invoice's bytes when id, lo and d match one invoice.
	 */
	static void blu1Reports(Call c) throws IOException {
		for(String[] invoice : invoices()) {
			if(c.path.equals("/reports/invoice_hosting_blu.php") && invoice[0].equals(c.p.get("id"))
					&& invoice[1].equals(c.p.get("lo")) && invoice[2].equals(c.p.get("d"))) {
				download(c, "1blu", invoice[0] + ".pdf");
				return;
			}
		}
		missing(c);
	}

	static void dkb(Call c) throws IOException {
		String[] path = c.path.split("/");
		if(c.path.equals("/dkb/-")) {
			page(c, "<a href=\"/dkb/login\">Zur Anmeldung</a>");
		}else if(c.path.equals("/dkb/login") && !c.post) {
			page(c, "<form id=\"login\" action=\"/dkb/login\" method=\"post\"><input name=\"j_username\"><input type=\"password\" name=\"j_password\"></form>");
		}else if(c.path.equals("/dkb/login")) {
			login(c, "login", c.p.get("j_username"), "pin", c.p.get("j_password"), DKB_FOLDERS + "<a id=\"logout\" href=\"/dkb/logout\">Abmelden</a>");
		}else if(c.session == null) {
			deny(c);
		}else if(c.path.equals("/dkb/logout")) {
			logout(c);
		}else if(path.length == 3 && Files.isDirectory(data.resolve("dkb").resolve(path[2]))) {
			// one page of a folder, with the link to the next while more follow
			int page = Integer.parseInt(c.p.getOrDefault("seite", "0"));
			List<Path> files = files("dkb/" + path[2]);
			String next = (page + 1) * PAGE < files.size() ? "<a class=\"butNext0\" href=\"?seite=" + (page + 1) + "\">weiter</a>" : "";
			page(c, DKB_FOLDERS + links(slice(files, page * PAGE, PAGE),
					"<a href=\"/dkb/" + path[2] + "/" + path[2] + "/%2$s?event=download\"><span class=\"iconSpeichern0\"></span></a>") + next);
		}else if(path.length == 5 && path[2].equals(path[3])) {
			download(c, "dkb/" + path[2], path[4] + ".pdf");
		}else{
			missing(c);
		}
	}

	static void sparkasse(Call c) throws IOException {
		if(c.path.equals("/portal/portal/") && !c.post) {
			String loginField = "f" + UUID.randomUUID().toString().substring(0, 8);
			String pinField = "f" + UUID.randomUUID().toString().substring(0, 8);
			loginFields.put(loginField, pinField);
			page(c, String.format("<form class=\"tx_anmelden\" action=\"/portal/portal/\" method=\"post\"><input class=\"loginfeld\" id=\"%1$s\" name=\"%1$s\">"
					+ "<input class=\"loginfeld\" type=\"password\" id=\"%2$s\" name=\"%2$s\"></form>", loginField, pinField));
		}else if(c.path.equals("/portal/portal/")) {
			String loginField = loginFields.keySet().stream().filter(c.p::containsKey).findFirst().orElse("");
			login(c, "login", c.p.get(loginField), "pin", c.p.get(loginFields.remove(loginField)), "<a href=\"/portal/postfach\">Postfach</a>"
					+ "<form class=\"tx_anmelden\" action=\"/portal/abmelden\" method=\"post\"><input type=\"submit\" name=\"abmelden\" value=\"Abmelden\"></form>");
		}else if(c.session == null) {
			deny(c);
		}else if(c.path.equals("/portal/abmelden")) {
			logout(c);
		}else if(c.path.equals("/portal/postfach")) {
			page(c, "<a href=\"/portal/kontoauszuege\">Kontoausz&uuml;ge</a>");
		}else if(c.path.equals("/portal/kontoauszuege")) {
			// as many rows as the second select asks for, all for "alle"
			String rows = c.p.getOrDefault("anzahl", String.valueOf(PAGE));
			List<Path> files = files("sparkasse");
			page(c, "<form action=\"/portal/suche\" method=\"post\"><input name=\"suchbegriff\"></form>"
					+ "<form action=\"\" method=\"post\"><select name=\"konto\"><option value=\"1\">Girokonto</option></select>"
					+ "<select name=\"anzahl\"><option value=\"" + PAGE + "\">" + PAGE + "</option><option value=\"alle\">alle</option></select></form><table>"
					+ links(rows.equals("alle") ? files : slice(files, 0, Integer.parseInt(rows)),
							"<tr class=\"tableroweven\"><td><a href=\"/portal/kontoauszug/%s\">Kontoauszug</a></td></tr>") + "</table>");
		}else if(c.path.startsWith("/portal/kontoauszug/")) {
			download(c, "sparkasse", Paths.get(c.path).getFileName().toString());
		}else{
			missing(c);
		}
	}

	static void comdirect(Call c) throws IOException {
		// each entry links as <label>/<name>.pdf; an entry that is a folder answers as a page of links
		String documents = "<a href=\"/itx/dokument?id=%2$s&amp;target=%3$s/%2$s.pdf\">Dokument</a>";
		if(c.path.equals("/lp/wt/login") && !c.post) {
			page(c, "<form name=\"login\" action=\"/lp/wt/login?execution=e2s1\" method=\"post\"><input name=\"param1\"><input type=\"password\" name=\"param3\">"
					+ "<input type=\"hidden\" name=\"loginAction\" value=\"\"><input type=\"hidden\" name=\"direktzu\" value=\"\"></form>");
		}else if(c.path.equals("/lp/wt/login")) {
			login(c, "login", c.p.get("param1"), "pin", c.p.get("param3"), "<a name=\"logoutLink\" href=\"/lp/wt/logout\">Abmelden</a>");
		}else if(c.session == null) {
			deny(c);
		}else if(c.path.equals("/lp/wt/logout")) {
			logout(c);
		}else if(c.path.equals("/itx/posteingangsuche") && !c.post) {
			page(c, "<form id=\"f1\" action=\"/itx/posteingangsuche\" method=\"post\"><a href=\"#\" class=\"button extraParams:{'aktion':'suche','seite':'0'}\">Suche starten</a></form>");
		}else if(c.path.equals("/itx/posteingangsuche")) {
			int page = Integer.parseInt(c.p.get("seite"));
			List<Path> entries = files("comdirect");
			String next = (page + 1) * PAGE < entries.size() ? "<span class=\"extraParams:{'aktion':'blaettern','seite':'" + (page + 1) + "'}\"><img alt=\"next\"></span>" : "";
			page(c, "<form id=\"f1\" action=\"/itx/posteingangsuche\" method=\"post\">" + next + "</form>"
					+ links(slice(entries, page * PAGE, PAGE), documents.replace("%3$s", "posteingang")));
		}else if(c.path.equals("/itx/dokument")) {
			String target = c.p.get("target").replaceFirst("^posteingang/", "");
			Path folder = data.resolve("comdirect").resolve(target.replaceFirst("\\.pdf$", ""));
			if(Files.isDirectory(folder)) {
				page(c, links(files("comdirect/" + folder.getFileName()), documents.replace("%3$s", folder.getFileName().toString())));
			}else{
				download(c, "comdirect", target);
			}
		}else{
			missing(c);
		}
	}

}
