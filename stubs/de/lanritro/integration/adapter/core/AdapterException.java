// Stands in for the integration server's API, which is not part of this project.
package de.lanritro.integration.adapter.core;

/**
 * Checked failure of an adapter.
 */
public class AdapterException extends Exception {

	private static final long serialVersionUID = 1L;
}
