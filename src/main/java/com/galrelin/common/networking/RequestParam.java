/*
 * Immutable name, value and placement; HttpRequest reads the fields directly and groups parameters
 * by method when it builds the request.
 */
package com.galrelin.common.networking;

/**
 * One parameter of an HttpRequest: GET goes into the query, POST into the form body and DIR
 * into the path as /name/value.
 */
public class RequestParam {
	public enum HttpMethod {
		GET,
		POST,
		DIR
	}

	public final String name;
	public final String value;
	public final HttpMethod method;

	public RequestParam(String name, String value, HttpMethod method) {
		this.name = name;
		this.value = value;
		this.method = method;
	}
}
