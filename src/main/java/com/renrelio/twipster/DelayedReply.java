package com.renrelio.twipster;

/**
 * Confirma y manda al movil la respuesta dictada en Detalle; el texto ya viene como
 * "@alias¨idStatus¨texto".
 */
public class DelayedReply extends DelayedEnvio {

	@Override
	String mensaje() {
		// spokenText already holds alias, status id and text, joined by ¨.
		return "REPLY" + spokenText;
	}
}
