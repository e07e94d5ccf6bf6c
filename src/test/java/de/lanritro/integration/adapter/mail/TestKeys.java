package de.lanritro.integration.adapter.mail;

import java.io.File;
import java.nio.file.Path;

/**
 * A PKCS12 keystore for the S/MIME tests, made with the JDK's keytool: alias "mail", password "secret".
 */
public final class TestKeys {

	private TestKeys() {
	}

	public static Path create(Path dir) throws Exception {
		Path keystore = dir.resolve("mail.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
				"-genkeypair", "-alias", "mail", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=user@localhost",
				"-validity", "30", "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "secret")
				.inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IllegalStateException("keytool failed");
		}
		return keystore;
	}
}
