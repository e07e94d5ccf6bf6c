// Stands in for the integration server's API, which is not part of this project.
package de.lanritro.integration.adapter.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * One value a parameter may take.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface AllowedPropertyValue {
	String displayName();

	String value();
}
