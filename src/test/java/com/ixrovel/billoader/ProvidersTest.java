/*
 * Starts stubs/Portals.java as a separate Java process that serves document folders written into a
 * shared temporary directory. Each test then runs a provider through BillLoader.main and compares
 * the files it saved, by name and content, with the folder it should have downloaded. startPortals
 * must see the process print ready before any test connects, and stopPortals ends the process
 * after all tests. Tests marked BothCopies run once for each of two package prefixes, and the
 * provider's class name is appended to the prefix.
 */
package com.ixrovel.billoader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Runs each provider of both copies through BillLoader against the stand-in portals
 * (stubs/Portals.java), which serve the documents written here.
 */
class ProvidersTest {

	/**
	 * Both the portals process and every run read this account text; each provider uses only its
	 * own keys, and the wrong-password test swaps geheim for falsch.
	 */
	static final String ACCOUNT = "kundennummer=12345\nlogin=kunde\npassword=geheim\npin=4711\n";

	@TempDir
	static Path dir;
	static Process portals;

	/**
	 * RUNTIME retention lets JUnit read this meta-annotation, so each marked method becomes a
	 * parameterized test fed each prefix in turn.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@ParameterizedTest
	@ValueSource(strings = { "com.ixrovel.billloader.providers.", "com.ixrovel.billoader.provider." })
	@interface BothCopies {
	}

	@BeforeAll
	static void startPortals() throws IOException {
		documents("netcup", "n1.pdf", "n2.pdf");
		documents("unitymedia", "u1.pdf", "u2.pdf");
		documents("1blu", "R-1.pdf", "R-2.pdf");
		// more documents than one page holds (the stand-in's PAGE)
		documents("dkb/DownloadPostbox", "p1.pdf", "p2.pdf", "p3.pdf");
		documents("dkb/DownloadSecuritySettlement", "w1.pdf", "w2.pdf", "w3.pdf");
		documents("dkb/DownloadAnnualTaxCertificate", "s1.pdf", "s2.pdf", "s3.pdf");
		// With three statements and a default list of two rows, the test passes only if the
		// provider selects alle.
		documents("sparkasse", "k1.pdf", "k2.pdf", "k3.pdf");
		documents("comdirect", "c1.pdf", "c2.pdf", "c3.pdf");
		// The mappe folder is listed among comdirect's entries and served as a page of links;
		// documents("comdirect") walks into it, so m1 and m2 are expected as well.
		documents("comdirect/mappe", "m1.pdf", "m2.pdf");
		Files.writeString(dir.resolve("accounts.properties"), ACCOUNT);
		// Launches the portals source file with the tests' own java binary; stderr is inherited so
		// the server's stack traces show up, while stdout is kept for the ready line.
		portals = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "stubs/Portals.java",
				dir.resolve("data").toString(), dir.resolve("accounts.properties").toString())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// main prints ready only after both servers have started, so this readLine blocks until
		// requests can be served; a process that dies first gives null and fails here.
		assertEquals("ready", new BufferedReader(new InputStreamReader(portals.getInputStream())).readLine());
	}

	@AfterAll
	static void stopPortals() throws InterruptedException {
		portals.destroy();
		portals.waitFor();
	}

	/**
	 * Each body names its folder and file, so every document's content is distinct and a wrong or
	 * swapped download fails the map comparison.
	 */
	static void documents(String folder, String... names) throws IOException {
		for(String name : names) {
			Path file = dir.resolve("data").resolve(folder).resolve(name);
			Files.createDirectories(file.getParent());
			Files.writeString(file, "%PDF-1.4 " + folder + "/" + name);
		}
	}

	/**
	 * Every document of a portal's data folder, by file name.
	 */
	static Map<String, String> documents(String folder) throws IOException {
		return read(dir.resolve("data").resolve(folder));
	}

	/**
	 * Walks every depth and keys each file by its bare name in a TreeMap; two files of the same
	 * name in different subfolders keep only the one walked last.
	 */
	static Map<String, String> read(Path folder) throws IOException {
		Map<String, String> files = new TreeMap<>();
		try(Stream<Path> s = Files.walk(folder)) {
			for(Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
				files.put(f.getFileName().toString(), Files.readString(f));
			}
		}
		return files;
	}

	/**
	 * Runs the provider as a user does, with a properties file, and returns what it saved.
	 */
	static Map<String, String> run(String provider, String account) throws Throwable {
		// Each run saves into a fresh directory whose properties file sits beside it, e.g.
		// bills123 and bills123.properties, so the properties file is not part of the compared
		// folder.
		Path destination = Files.createTempDirectory(dir, "bills");
		Path properties = Paths.get(destination + ".properties");
		Files.writeString(properties, account + "destination=" + destination + "\n");
		BillLoader.main(new String[] { provider, properties.toString() });
		// a saved file still open here is an output stream the provider never closed
		Path saved = destination.toRealPath();
		// /proc/self/fd holds this JVM's open descriptors as symbolic links, so the check needs
		// Linux; a link into the destination is a file still open.
		try(Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			for(Path fd : fds.collect(Collectors.toList())) {
				try {
					assertFalse(Files.readSymbolicLink(fd).startsWith(saved), provider + " left open " + fd);
				} catch(NoSuchFileException closedSinceListed) {
					// not open any more
				}
			}
		}
		// The folder is read only after the descriptor check, so the streams opened by read are
		// not counted.
		return read(destination);
	}

	@BothCopies
	void netcup(String copy) throws Throwable {
		assertEquals(documents("netcup"), run(copy + "Netcup", ACCOUNT));
	}

	@BothCopies
	void unitymedia(String copy) throws Throwable {
		assertEquals(documents("unitymedia"), run(copy + "Unitymedia", ACCOUNT));
	}

	@BothCopies
	void blu1NamesEachInvoiceBySha1(String copy) throws Throwable {
		// Blu1 names each saved invoice by the SHA-1 hex of its content plus .pdf, so the expected
		// names come from the data files' contents.
		Map<String, String> expected = new TreeMap<>();
		for(String invoice : documents("1blu").values()) {
			expected.put(DigestUtils.sha1Hex(invoice) + ".pdf", invoice);
		}
		assertEquals(expected, run(copy + "Blu1", ACCOUNT));
	}

	@BothCopies
	void dkbPagesThroughAllThreeFolders(String copy) throws Throwable {
		// documents("dkb") walks all three folders, giving nine files, and with two per page the
		// provider must reach page two of each.
		assertEquals(documents("dkb"), run(copy + "Dkb", ACCOUNT));
	}

	@BothCopies
	void sparkasseListsAllStatements(String copy) throws Throwable {
		assertEquals(documents("sparkasse"), run(copy + "SparkasseGfWob", ACCOUNT));
	}

	@BothCopies
	void comdirectPagesAndFollowsAnHtmlPage(String copy) throws Throwable {
		assertEquals(documents("comdirect"), run(copy + "Comdirekt", ACCOUNT));
	}

	@Test
	void wrongPasswordFailsTheLogin() {
		// The portal answers the login post with 403, and the test expects this to leave
		// BillLoader.main as an IOException whose message contains 403.
		IOException e = assertThrows(IOException.class,
				() -> run("com.ixrovel.billloader.providers.Netcup", ACCOUNT.replace("geheim", "falsch")));
		assertTrue(e.getMessage().contains("403"), e.getMessage());
	}

}
