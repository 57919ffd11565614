// Stand-in for the Facebook SDK's GraphObject: the properties of one stand-in graph answer.
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

public interface GraphObject {
	Object getProperty(String name);

	final class Factory {
		/**
		 * Holds one property and always gives a GraphUser, unlike the SDK.
		 */
		public static GraphUser create(String name, Object value) {
			final Map<String, Object> properties = new HashMap<String, Object>();
			properties.put(name, value);
			return new GraphUser() {
				@Override
				public Object getProperty(String key) {
					return properties.get(key);
				}

				@Override
				public String getName() {
					return (String) properties.get("name");
				}
			};
		}
	}
}
