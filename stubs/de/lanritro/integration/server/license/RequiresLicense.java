// Stands in for the integration server's API, which is not part of this project.
package de.lanritro.integration.server.license;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The class runs under a licence; without one the reaction applies.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresLicense {
	Reaction violationReaction();
}
