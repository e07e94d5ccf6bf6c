package de.lanritro.integration.adapter.mail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.Certificate;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStoreBuilder;
import org.bouncycastle.util.Store;

/**
 * Helpers shared by the readers of the mail adapters.
 */
public final class MailTools {

	private MailTools() {
	}

	/**
	 * A signer's certificate is trusted when the key store holds it, or when a certificate path
	 * leads from it to a certificate of the key store (with the chains of its keys); the
	 * certificates that the message carries may complete the path. Revocation is not checked.
	 */
	public static boolean isTrusted(X509Certificate cert, Store<X509CertificateHolder> certs, KeyStore keyStore)
			throws GeneralSecurityException {
		Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
		for (String alias : Collections.list(keyStore.aliases())) {
			Certificate[] chain = keyStore.isKeyEntry(alias) ? keyStore.getCertificateChain(alias)
					: new Certificate[] { keyStore.getCertificate(alias) };
			for (int i = 0; chain != null && i < chain.length; i++) {
				if (cert.equals(chain[i])) {
					return true;
				}
				if (chain[i] instanceof X509Certificate) {
					anchors.add(new TrustAnchor((X509Certificate) chain[i], null));
				}
			}
		}
		if (anchors.isEmpty()) {
			return false;
		}
		X509CertSelector target = new X509CertSelector();
		target.setCertificate(cert);
		PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, target);
		params.setRevocationEnabled(false);
		params.addCertStore(new JcaCertStoreBuilder().setProvider("BC").addCertificates(certs).build());
		try {
			CertPathBuilder.getInstance("PKIX", "BC").build(params);
			return true;
		} catch (CertPathBuilderException e) {
			return false;
		}
	}

	/**
	 * The whole message as it would be sent; ISO-8859-1 keeps each byte as one character.
	 */
	public static String toText(MimeMessage message) throws IOException, MessagingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.writeTo(out);
		return out.toString("ISO-8859-1");
	}
}
