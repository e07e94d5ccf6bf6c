// Stands in for the integration server's API, which is not part of this project.
package de.lanritro.integration.adapter.annotations;

/**
 * Shows a converter's icon.
 */
public @interface ConverterIcon {
}
