package com.pelladex.videosupport;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Attivatore del bundle: EditorPart ne usa la classe per trovare il bundle e le sue icone.
 */
public class Activator implements BundleActivator {

	@Override
	public void start(BundleContext context) throws Exception {
		// nothing to start: icons and preferences are looked up on demand
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// nothing to release
	}

}
