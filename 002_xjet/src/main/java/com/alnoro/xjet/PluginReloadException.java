/*
 * Unchecked exception type, built with or without a message.
 */
package com.alnoro.xjet;

public class PluginReloadException extends RuntimeException {
	
	public PluginReloadException() {
		super();
	}

	public PluginReloadException(String message) {
		super(message);
	}
	
}
