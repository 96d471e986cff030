package de.ralvalix.messages;

import com.ser.blueline.ISession;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Texts for message keys, read from messages.properties beside this class.
 */
public final class BluelineMessage {
	private static final BluelineMessage INSTANCE = new BluelineMessage();
	private final Properties messages = new Properties();

	private BluelineMessage() {
		try (InputStream in = BluelineMessage.class.getResourceAsStream("messages.properties")) {
			messages.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static BluelineMessage getInstance() {
		return INSTANCE;
	}

	/**
	 * The text for the key with the params filled in; the key itself when no text is known. The
	 * session is not used.
	 */
	public String getMessage(ISession session, String key, String[] params) {
		return MessageFormat.format(messages.getProperty(key, key), (Object[]) params);
	}
}
