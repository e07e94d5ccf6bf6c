// Stands in for the integration server's API, which is not part of this project.
package de.lanritro.integration.adapter.exceptions;

/**
 * An operation the adapter does not offer.
 */
public class UnsupportedOperationException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnsupportedOperationException(String message) {
		super(message);
	}
}
