/* Stand-in for the vendor's Foundation biometric SDK (not available here), written from its callers in this project. */
package com.galrilin.sdk.foundation;

/** Search options of an identification; the project uses the defaults. */
public class ProbeDescriptor extends Handle {
}
