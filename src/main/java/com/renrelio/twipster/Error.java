/*
 * Shows the error layout when created and holds no other logic.
 */
package com.renrelio.twipster;

import android.app.Activity;
import android.os.Bundle;

public class Error extends Activity {
	private static final String TAG = "Tweet_Reloj_Entrada";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.error);
	}
}
