// Stands in for the integration server's API, which is not part of this project.
package de.lanritro.integration.server.license;

/**
 * What the server does when a class that requires a licence has none.
 */
public enum Reaction {
	/** Log a warning and run the class all the same. */
	Log
}
