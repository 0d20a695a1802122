// Stand-in for Google Play services (not served by any registry reachable here): a result that
// reaches its callback through the main looper, as the real service delivers it.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {
    private final R resultado;

    public PendingResult(R resultado) {
        this.resultado = resultado;
    }

    public void setResultCallback(final ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(resultado);
            }
        });
    }
}
