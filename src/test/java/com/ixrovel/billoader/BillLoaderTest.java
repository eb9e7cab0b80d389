/*
 * Runs BillLoader.main with the O2 provider under each of two package prefixes, using a properties
 * file that holds only a destination, and expects nothing to be saved there.
 */
package com.ixrovel.billoader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class BillLoaderTest {

	@ParameterizedTest
	@ValueSource(strings = { "com.ixrovel.billloader.providers.O2", "com.ixrovel.billoader.provider.O2" })
	void o2LeavesDestinationEmpty(String provider, @TempDir Path dir) throws Throwable {
		Path destination = Files.createDirectory(dir.resolve("bills"));
		Path properties = dir.resolve("o2.properties");
		Files.writeString(properties, "destination=" + destination + "\n");
		BillLoader.main(new String[] { provider, properties.toString() });
		// The destination exists as a directory, so list() gives an array, and a length of 0 means
		// no file was written.
		assertEquals(0, destination.toFile().list().length);
	}

}
