// Stands in for the integration server's API, which is not part of this project.
package de.lanritro.integration.util;

import java.util.regex.Pattern;

/**
 * Matches names against a pattern where '*' stands for any run of characters and '?' for one.
 */
public class SimpleGlobber {

	private Pattern pattern = Pattern.compile(".*", Pattern.DOTALL);

	/**
	 * A null or empty spec matches every name.
	 */
	public void setMatchSpec(String spec) {
		if (spec == null || spec.isEmpty()) {
			spec = "*";
		}
		StringBuilder regex = new StringBuilder();
		for (String literal : spec.split("((?<=[*?])|(?=[*?]))")) {
			if (literal.equals("*")) {
				regex.append(".*");
			} else if (literal.equals("?")) {
				regex.append('.');
			} else if (!literal.isEmpty()) {
				regex.append(Pattern.quote(literal));
			}
		}
		this.pattern = Pattern.compile(regex.toString(), Pattern.DOTALL);
	}

	public boolean isMatched(String name) {
		return pattern.matcher(name).matches();
	}
}
