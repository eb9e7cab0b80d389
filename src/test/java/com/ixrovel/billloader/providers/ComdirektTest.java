/*
 * Checks two static helpers of Comdirekt: one turns an extraParams class string into alternating
 * keys and values, the other takes a file name from a target parameter or a path's last segment.
 */
package com.ixrovel.billloader.providers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ComdirektTest {

	@Test
	void extraParamsAndTargetFilename() {
		assertArrayEquals(new String[] { "aktion", "suche", "seite", "0" },
				Comdirekt.getExtraParams("button extraParams:{'aktion':'suche','seite':'0'} x"));
		// The name comes from the target parameter's last segment, not from the id before it.
		assertEquals("a.pdf", Comdirekt.getTargetFilename("/itx/dokument?id=a&target=posteingang/a.pdf"));
		assertEquals("b.pdf", Comdirekt.getTargetFilename("/docs/2026/b.pdf"));
		assertEquals("c.pdf", Comdirekt.getTargetFilename("c.pdf"));
	}

}
