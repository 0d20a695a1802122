/*
 * Renders an activity's window for the start runs, as text on standard output and as a PNG file.
 * muestra first drains the main looper, then prints a tree of the visible texts and drawn images,
 * then draws the decor view into an ARGB bitmap and writes it under target/. imprime walks the
 * view tree recursively and skips hidden or fully transparent views together with their subtrees.
 * It lists adapter views through their adapters, and it uses dibuja to decide whether an image
 * counts as shown.
 */
package com.renrelio.twipster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;

/** For the starts: prints what a screen shows and saves it as a PNG under target/. */
class Pantalla {

    static void muestra(Activity activity, String nombre) throws IOException {
        // Idling first lets posted work and layout finish so the decor view has a real size;
        // Bitmap.createBitmap throws IllegalArgumentException when the width or height is 0.
        shadowOf(Looper.getMainLooper()).idle();
        View raiz = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        imprime(raiz, "");
        Bitmap imagen = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(imagen));
        // FileOutputStream creates no directories, so target/ must already exist; for PNG the
        // quality argument of 100 is ignored because the format is lossless.
        try (FileOutputStream salida = new FileOutputStream("target/" + nombre + ".png")) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        System.out.println("=== saved target/" + nombre + ".png (" + raiz.getWidth() + "x" + raiz.getHeight() + ")");
    }

    /** An empty BitmapDrawable (setImageBitmap(null)) draws nothing. */
    private static boolean dibuja(Drawable d) {
        return d != null && !(d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() == null);
    }

    private static void imprime(View v, String sangria) {
        // Returning here also skips every child, so anything inside a gone, invisible or alpha-0
        // parent is left out; only an alpha of exactly 0 counts as transparent.
        if (v.getVisibility() != View.VISIBLE || v.getAlpha() == 0f) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(sangria + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        } else if (v instanceof ImageView && dibuja(((ImageView) v).getDrawable())) {
            System.out.println(sangria + v.getClass().getSimpleName() + ": " + ((ImageView) v).getDrawable().getClass().getSimpleName());
        }
        // AdapterView is itself a ViewGroup, so it is tested first; its real children are only the
        // rows laid out at the moment, while asking the adapter for each position lists every row,
        // each built fresh with no view to reuse.
        if (v instanceof AdapterView) {
            AdapterView<?> lista = (AdapterView<?>) v;
            for (int i = 0; i < lista.getAdapter().getCount(); i++) {
                System.out.println(sangria + "  row " + i + ":");
                imprime(lista.getAdapter().getView(i, null, lista), sangria + "    ");
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                imprime(((ViewGroup) v).getChildAt(i), sangria + "  ");
            }
        }
    }
}
