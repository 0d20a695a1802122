package com.renrelio.twipster;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * Base de datos de imagenes: la tabla aliasImagenes guarda una imagen en Base64 por alias.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "twipster.db";

    public DatabaseHelper(Context context) {
        // This is version 1 and onUpgrade does nothing, so raising the number leaves the old table
        // as it is.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This runs only when the database file does not exist yet.
        db.execSQL("CREATE TABLE aliasImagenes (_id INTEGER PRIMARY KEY AUTOINCREMENT, usuario TEXT, imagen TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Crea la base de datos y su tabla si aun no existen.
     */
    public void createDataBase() throws IOException {
        // Opening the database is what runs onCreate. The returned database is not kept.
        getWritableDatabase();
    }

    public void openDataBase() throws SQLException {
        getReadableDatabase();
    }
}
