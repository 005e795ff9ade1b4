/*
 * Empty common base of the parsed reply classes.
 */
package com.garnotra.client.core.api;

public class ServerResponse {

	public ServerResponse() {
		
	}
	
}
