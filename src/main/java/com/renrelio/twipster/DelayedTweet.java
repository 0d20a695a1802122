package com.renrelio.twipster;

/**
 * Confirma y manda al movil el tweet dictado ("TWEET" + texto).
 */
public class DelayedTweet extends DelayedEnvio {

	@Override
	String mensaje() {
		// The text travels in the path itself. No data bytes are sent.
		return "TWEET" + spokenText;
	}
}
