package de.lanritro.integration.adapter.imap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.integration.server.Runner;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class AdapterTest {

	@RegisterExtension
	static final GreenMailExtension MAIL = new GreenMailExtension(ServerSetupTest.SMTP_IMAP)
			.withConfiguration(GreenMailConfiguration.aConfig().withUser("user@localhost", "user", "secret"));

	private final EngineContext context = new EngineContext(7);

	/** Runs one operation of the adapter against the test server, as the runner does. */
	private Runner.Result run(String operation, String... params) throws Exception {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("imapServer", "127.0.0.1");
		map.put("port", "3143");
		map.put("login", "user");
		map.put("password", "secret");
		for (String param : params) {
			map.put(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
		}
		return Runner.run(context, 1, Adapter.class.getName(), operation, map, Collections.emptyList());
	}

	@Test
	void listMessages() throws Exception {
		GreenMailUtil.sendTextEmail("user@localhost", "a@localhost", "first", "one", ServerSetupTest.SMTP);
		GreenMailUtil.sendTextEmail("user@localhost", "b@localhost", "second", "two", ServerSetupTest.SMTP);

		Runner.Result all = run("List Messages", "folder=INBOX");
		String xml = all.document.getAsString();
		assertEquals(1, all.status);
		assertTrue(xml.matches("(?s)<\\?xml.*<list><mail MessageID=\"INBOX/&lt;.*UID=\"1\"><from>a@localhost</from>"
				+ "<to type=\"to\">user@localhost</to>.*<subject>first</subject>.*<size>.*<flags .*seen=\"false\".*"), xml);
		assertTrue(xml.contains("<subject>second</subject>"), xml);

		String one = run("List Messages", "folder=INBOX", "maxMessages=1").document.getAsString();
		assertTrue(one.contains("<subject>first</subject>") && !one.contains("second"), one);
	}
}
