// Stands in for the integration server's API, which is not part of this project.
package de.lanritro.integration.adapter.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Describes an adapter class and names its configuration bean.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface AdapterDescription {
	String displayName();

	String category();

	String description();

	Class<?> configurationBeanClass();

	String version();
}
