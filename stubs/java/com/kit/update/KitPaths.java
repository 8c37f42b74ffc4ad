// Stand-in for the loading app's paths (com.kit.update): the base address that the SDK sends
// along with its requests.
package com.kit.update;

public class KitPaths {

	public static String getBaseUrl() {
		return "http://api.adhost.example:8001/";
	}
}
