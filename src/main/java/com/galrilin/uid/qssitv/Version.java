/*
 * Holds the engine's version label as one static string.
 */
package com.galrilin.uid.qssitv;

public class Version {

	public static String version = "QSSEngine2 ver. 2.1.4.1";
}
