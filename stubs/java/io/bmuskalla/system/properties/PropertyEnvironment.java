package io.bmuskalla.system.properties;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the scoped system properties library (not served by Maven Central): system
 * properties set through it get their earlier values back on close.
 */
public class PropertyEnvironment implements AutoCloseable {

	private final Map<String, String> earlierValues = new HashMap<>();

	public void setProperty(String key, String value) {
		if (!earlierValues.containsKey(key)) {
			earlierValues.put(key, System.getProperty(key));
		}
		System.setProperty(key, value);
	}

	@Override
	public void close() {
		for (Map.Entry<String, String> e : earlierValues.entrySet()) {
			if (e.getValue() == null) {
				System.clearProperty(e.getKey());
			} else {
				System.setProperty(e.getKey(), e.getValue());
			}
		}
		earlierValues.clear();
	}
}
