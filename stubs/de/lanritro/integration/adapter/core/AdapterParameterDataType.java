// Stands in for the integration server's API, which is not part of this project.
package de.lanritro.integration.adapter.core;

/**
 * Data types of adapter parameters.
 */
public enum AdapterParameterDataType {
	STRING, PASSWORD, BOOLEAN, INTEGER, ARRAY
}
