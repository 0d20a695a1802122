package com.renrelio.twipster;

import android.content.SharedPreferences;

/**
 * Confirma y manda al movil la busqueda dictada ("SEARCH" + texto). Guarda el texto en
 * "mypre"/"Busqueda", que Busqueda muestra en su cabecera.
 */
public class DelayedSearch extends DelayedEnvio {

	@Override
	String mensaje() {
		SharedPreferences pref = getSharedPreferences("mypre", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("Busqueda", spokenText);
		// The text is written with commit before the message goes out, so Busqueda finds it.
		editor.commit();
		return "SEARCH" + spokenText;
	}
}
