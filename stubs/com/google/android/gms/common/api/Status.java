// Stand-in for Google Play services (not served by any registry reachable here): the status of a
// data layer call.
package com.google.android.gms.common.api;

public class Status {
    private final boolean exito;

    public Status(boolean exito) {
        this.exito = exito;
    }

    public boolean isSuccess() {
        return exito;
    }

    @Override
    public String toString() {
        return exito ? "Status{SUCCESS}" : "Status{ERROR}";
    }
}
