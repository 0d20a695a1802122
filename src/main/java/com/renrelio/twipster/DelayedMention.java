package com.renrelio.twipster;

/**
 * Confirma y pide al movil las menciones ("MENTION"). Listado la abre con la clave "   ".
 */
public class DelayedMention extends DelayedEnvio {

	@Override
	String claveTexto() {
		// This must match the key under which Listado puts the text.
		return "   ";
	}

	@Override
	String mensaje() {
		return "MENTION";
	}
}
