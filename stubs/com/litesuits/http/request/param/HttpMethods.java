// Stand-in for lite-http (com.litesuits.http), which no registry serves: only what this app calls.
package com.litesuits.http.request.param;

public enum HttpMethods {
	Get("GET"), Post("POST");

	private final String name;

	HttpMethods(String name) {
		this.name = name;
	}

	public String getMethodName() {
		return name;
	}
}
