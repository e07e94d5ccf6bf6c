package de.lanritro.integration.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.integration.server.Runner;
import de.lanritro.integration.util.x4documents.X4Document;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class XrouteMailTest {

	@RegisterExtension
	static final GreenMailExtension MAIL = new GreenMailExtension(ServerSetupTest.SMTP_POP3)
			.withConfiguration(GreenMailConfiguration.aConfig().withUser("user@localhost", "user", "secret"));

	/** Runs one action of XrouteMail, as the runner does. */
	private static Runner.Result run(String action, List<X4Document> inputs, String... params) throws Exception {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String param : params) {
			map.put(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
		}
		return Runner.run(new EngineContext(1), 1, XrouteMail.class.getName(), action, map, inputs);
	}

	private static Runner.Result send(String... params) throws Exception {
		String[] all = Arrays.copyOf(new String[] { "smtp=127.0.0.1", "smtpPort=3025", "from=me@localhost" },
				3 + params.length);
		System.arraycopy(params, 0, all, 3, params.length);
		return run("send", java.util.Collections.<X4Document>emptyList(), all);
	}

	@Test
	void send() throws Exception {
		Runner.Result result = send("to=user@localhost", "subject=Hello", "body=Hi there");

		assertEquals(1, result.status);
		assertNull(result.document);
		MimeMessage mail = MAIL.getReceivedMessages()[0];
		assertEquals("Hello", mail.getSubject());
		assertEquals("me@localhost", mail.getFrom()[0].toString());
		assertEquals("Hi there", ((String) mail.getContent()).trim());
	}
}
