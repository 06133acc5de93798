/*
 * Builds the path of an XML file named after the given id, placed in the folder that the
 * osgi.instance.area.default property resolves to, or in .eclipse under the user home when that
 * property is missing, empty or cannot be resolved to a file.
 */
package com.pelladex.videosupport;

import java.io.File;
import java.net.URI;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;

public class PerspectiveHelper {

	public static String getFileNameForPersistence(String id) {
		String location = System.getProperty("user.home") + File.separator+".eclipse";
		String area = System.getProperty("osgi.instance.area.default");
		if (area != null && !area.isEmpty()) {
			try {
				URL urlArea = FileLocator.resolve(new URI(area).toURL());
				location = (new File(urlArea.toURI())).toString();
			}
			catch (Exception e1) {
				// keep the default location under the user home
			}
		}
		
		return location+File.separator+id+".xml";
	}

}
