/*
 * Checked exception that carries a message, a cause or both, passed unchanged to the matching
 * Exception constructors.
 */
package de.lanritro.integration.adapter.mail;

public class Pkcs12Exception extends Exception {

	private static final long serialVersionUID = 7329253950889186233L;

	public Pkcs12Exception() {
		super();
	}

	public Pkcs12Exception(String message) {
		super(message);
	}

	public Pkcs12Exception(Throwable cause) {
		super(cause);
	}

	public Pkcs12Exception(String message, Throwable cause) {
		super(message, cause);
	}

}
