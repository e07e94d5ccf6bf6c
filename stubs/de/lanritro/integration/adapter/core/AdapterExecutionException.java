// Stands in for the integration server's API, which is not part of this project.
package de.lanritro.integration.adapter.core;

/**
 * Unchecked failure while an operation runs.
 */
public class AdapterExecutionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AdapterExecutionException(String message) {
		super(message);
	}

	public AdapterExecutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
