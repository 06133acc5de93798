/*
 * Checks, inside the OSGi runtime set up by OsgiExtension, that the bundle holding Activator has
 * the expected symbolic name, reaches the ACTIVE state once started, and can open its save icon
 * through FileLocator.
 */
package com.pelladex.videosupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.InputStream;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

@ExtendWith(OsgiExtension.class)
class BundleTest {

	@Test
	void bundleStartsAndFindsItsIcons() throws Exception {
		Bundle bundle = FrameworkUtil.getBundle(Activator.class);
		assertNotNull(bundle);
		assertEquals("com.pelladex.common.videosupport", bundle.getSymbolicName());
		bundle.start();
		assertEquals(Bundle.ACTIVE, bundle.getState());
		// find returns null when the path is missing, so a missing icon makes the test fail with
		// an exception. The first byte read is compared with a fixed value.
		try (InputStream in = FileLocator.find(bundle, new Path("icons/save.png"), null).openStream()) {
			assertEquals(0x89, in.read());
		}
	}
}
