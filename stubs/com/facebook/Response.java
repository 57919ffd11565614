// Stand-in for the Facebook SDK's Response: the graph object or the error of one stand-in request.
package com.facebook;

import com.facebook.model.GraphObject;

/**
 * Holds only these two; no request or connection.
 */
public class Response {
	private final GraphObject graphObject;
	private final FacebookRequestError error;

	Response(GraphObject graphObject, FacebookRequestError error) {
		this.graphObject = graphObject;
		this.error = error;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	public FacebookRequestError getError() {
		return error;
	}
}
