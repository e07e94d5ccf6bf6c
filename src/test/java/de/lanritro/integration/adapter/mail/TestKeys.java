package de.lanritro.integration.adapter.mail;

import java.io.File;
import java.nio.file.Path;

/**
 * PKCS12 keystores for the S/MIME tests, made with the JDK's keytool, with the password "secret".
 */
public final class TestKeys {

	private TestKeys() {
	}

	/** A keystore with the key "mail". */
	public static Path create(Path dir) throws Exception {
		Path keystore = dir.resolve("mail.p12");
		keytool("-genkeypair", "-alias", "mail", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=user@localhost",
				"-validity", "30", "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "secret");
		return keystore;
	}

	/** A keystore of another sender: the key "other" and, to encrypt to it, the certificate of "mail". */
	public static Path createOther(Path dir, Path mail) throws Exception {
		Path keystore = dir.resolve("other.p12");
		Path certificate = dir.resolve("mail.cer");
		keytool("-genkeypair", "-alias", "other", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=other@localhost",
				"-validity", "30", "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "secret");
		keytool("-exportcert", "-alias", "mail", "-keystore", mail.toString(), "-storepass", "secret", "-file",
				certificate.toString());
		keytool("-importcert", "-noprompt", "-alias", "mail", "-file", certificate.toString(), "-keystore",
				keystore.toString(), "-storepass", "secret");
		return keystore;
	}

	private static void keytool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		System.arraycopy(args, 0, command, 1, args.length);
		if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
			throw new IllegalStateException("keytool failed");
		}
	}
}
