/* Stand-in for the vendor's Foundation biometric SDK (not available here), written from its callers in this project. */
package com.galrilin.sdk.foundation;

import java.io.File;

public class Common {

	/** The folder the SDK reads its own settings from; it must exist (this stand-in needs no settings). */
	public static void setGlobalConfigurationPath(String path) throws CustomException {
		if (path == null || !new File(path).isDirectory()) {
			throw new CustomException("Global configuration path is not a folder: " + path);
		}
	}

	/** Level 0: the number of SDK objects created and not yet disposed. */
	public String getObjectInformation(int level) {
		return "Foundation objects alive: " + Handle.live();
	}
}
