package com.selberix.gateway;

/**
 * The exception the Java Gateway throws for its own failures.
 */
public class GatewayException extends Exception {

	public GatewayException(String message) {
		super(message);
	}
}
