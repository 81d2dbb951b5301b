package io.bmuskalla.system.properties;

/**
 * Stand-in for the scoped system properties library (not served by Maven Central).
 */
public class ScopedSystemProperties {

	public static PropertyEnvironment newPropertyEnvironment() {
		return new PropertyEnvironment();
	}
}
