// Stand-in for the Facebook SDK's GraphUser: the user a stand-in "me" request answers with.
package com.facebook.model;

public interface GraphUser extends GraphObject {
	/**
	 * Only the name; no id.
	 */
	String getName();
}
