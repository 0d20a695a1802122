/*
 * Shows the signed-in Twitter user's name and profile picture and lets the user sign in or out
 * with one button. onCreate builds a TwitterApp from the consumer credentials and fills the views
 * when a stored access token exists. onRegistrar either clears that token or starts authorization,
 * and mTwLoginDialogListener then fills the same views on success. postAsToast maps a source and
 * result pair to a toast message. clearCache empties the aliasImagenes table through
 * DatabaseHelper.
 */
package com.renrelio.twipster;

import android.TwitterApp;
import android.TwitterSession;
import android.app.Activity;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.File;
import java.io.IOException;

import twitter4j.auth.AccessToken;

public class MyActivity extends Activity {

    /**
     * These credentials are read only by the TwitterApp constructor in onCreate.
     */
    private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

    /**
     * MESSAGE and FROM together choose the toast in postAsToast; pairs it does not handle, such as
     * TWITTER_LOGIN with DUPLICATE or any CANCELLED, show nothing.
     */
    private enum MESSAGE {
        SUCCESS, DUPLICATE, FAILED, CANCELLED
    }

    private enum FROM {
        TWITTER_POST, TWITTER_LOGIN
    }

    private enum PendingAction {
        NONE, POST_PHOTO, POST_STATUS_UPDATE
    }

    /**
     * Created in onCreate and used by every handler below, so those handlers depend on onCreate
     * having run first.
     */
    private TwitterApp mTwitter;
    private Activity context;
    private TwitterSession mSession;
    private AccessToken mAccessToken;
    Button mBtnTwitter;

    File file = null, newFolder = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my);

        // permitAll turns off StrictMode checks for this thread, so blocking work done on the UI
        // thread here and in the handlers is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        mTwitter = new TwitterApp(this, CONSUMER_KEY, CONSUMER_SECRET);
        mBtnTwitter =(Button) findViewById(R.id.mBtnTwitter);

        // Without a stored token the layout's default name, image and button text stay until
        // onRegistrar starts authorization.
        if (mTwitter.hasAccessToken()) {

            try {
                TextView txtUsuario_tw = (TextView) findViewById(R.id.txtUsuario_tw);
                txtUsuario_tw.setText(mTwitter.getUsername());
                Log.i("USURAIO: ",mTwitter.getUsername());
                Log.i("IMAGEN: ",mTwitter.getUserimage());

                final ImageView imageView = (ImageView) findViewById(R.id.profilePicture_tw);
                AsyncHttpClient imageDownloader = new AsyncHttpClient();
                // Clears the previous picture so it does not stay visible while the new one
                // downloads; onSuccess sets the replacement once the bytes arrive.
                imageView.setImageBitmap(null);

                // Only PNG and JPEG responses reach onSuccess; the handler rejects any other
                // content type, so the view then stays empty.
                String[] allowedTypes = new String[] { "image/png", "image/jpeg" };

                imageDownloader.get(mTwitter.getUserimage(), new BinaryHttpResponseHandler(allowedTypes) {

                    @Override
                    public void onSuccess(byte[] fileData) {
                        Log.d("Album Adapter", "Got the image data...");
                        // decodeByteArray returns null for bytes it cannot decode, and
                        // setImageBitmap(null) then leaves the view blank.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(fileData, 0,fileData.length);
                        imageView.setImageBitmap(bitmap);
                    }
                });


                ((Button) findViewById(R.id.mBtnTwitter)).setText("Log Out");

            } catch (Exception e) {

                // The match is a case-sensitive substring test on the message, so "Duplicate"
                // would not match; any other exception is only printed, with no toast.
                if (e.getMessage() != null && e.getMessage().toString().contains("duplicate"))
                    postAsToast(FROM.TWITTER_POST, MESSAGE.DUPLICATE);

                e.printStackTrace();
            }

        }
    }

    /**
     * Acts as a toggle. With a token it signs out and restores the default name, image and button
     * text; without one it calls authorize, and the result arrives through the listener set on the
     * first line.
     */
    public void onRegistrar(View v) {

        // The listener must be set before authorize so that onComplete or onError receives the
        // outcome.
        mTwitter.setListener(mTwLoginDialogListener);
        if (mTwitter.hasAccessToken()) {

            mTwitter.resetAccessToken();
            TextView txtUsuario_tw = (TextView) findViewById(R.id.txtUsuario_tw);
            txtUsuario_tw.setText("usuario_tw");

            ImageView imageView = (ImageView) findViewById(R.id.profilePicture_tw);
            // getIdentifier looks the drawable up by name at run time and returns 0 if no
            // default_img exists, so renaming the resource breaks this lookup without a compile
            // error.
            int iResId = getResources().getIdentifier("com.renrelio.twipster:drawable/" +
                    "default_img", null, null);
            imageView.setImageResource(iResId);

            ((Button) findViewById(R.id.mBtnTwitter)).setText("Sign in with Twitter");

        } else
            mTwitter.authorize();

    }

    /**
     * Repeats the profile display from onCreate without the duplicate-message check and does
     * nothing when no token is stored; failures are only logged.
     */
    public void iniciaTwitter(){
        if (mTwitter.hasAccessToken()) {
            try {

                TextView txtUsuario_tw = (TextView) findViewById(R.id.txtUsuario_tw);
                txtUsuario_tw.setText(mTwitter.getUsername());
                Log.i("USURAIO: ",mTwitter.getUsername());
                Log.i("IMAGEN: ",mTwitter.getUserimage());

                final ImageView imageView = (ImageView) findViewById(R.id.profilePicture_tw);
                AsyncHttpClient imageDownloader = new AsyncHttpClient();
                imageView.setImageBitmap(null);

                String[] allowedTypes = new String[] { "image/png", "image/jpeg" };

                imageDownloader.get(mTwitter.getUserimage(), new BinaryHttpResponseHandler(allowedTypes) {

                    @Override
                    public void onSuccess(byte[] fileData) {
                        Log.d("Album Adapter", "Got the image data...");
                        Bitmap bitmap = BitmapFactory.decodeByteArray(fileData, 0,fileData.length);
                        imageView.setImageBitmap(bitmap);
                    }
                });


                ((Button) findViewById(R.id.mBtnTwitter)).setText("Log Out");
            }catch(Exception e){
                e.printStackTrace();
                Log.d("Leches","NO TENGO TOKEN DE ACESSO");
            }
        }
    }



    /**
     * Receives the result of mTwitter.authorize started from onRegistrar.
     */
    private TwitterApp.TwDialogListener mTwLoginDialogListener = new TwitterApp.TwDialogListener() {

        @Override
        public void onError(String value) {
            postAsToast(FROM.TWITTER_LOGIN, MESSAGE.FAILED);
            Log.e("TWITTER", value);
            // Dropping the token after a failure means the next button press takes the authorize
            // branch again instead of the sign-out branch.
            mTwitter.resetAccessToken();
        }

        @Override
        public void onComplete(String value) {
            try {
                TextView txtUsuario_tw = (TextView) findViewById(R.id.txtUsuario_tw);
                txtUsuario_tw.setText(mTwitter.getUsername());
                Log.i("USURAIO: ",mTwitter.getUsername());
                Log.i("IMAGEN: ",mTwitter.getUserimage());
                final ImageView imageView = (ImageView) findViewById(R.id.profilePicture_tw);
                AsyncHttpClient imageDownloader = new AsyncHttpClient();
                imageView.setImageBitmap(null);

                String[] allowedTypes = new String[] { "image/png", "image/jpeg" };

                imageDownloader.get(mTwitter.getUserimage(), new BinaryHttpResponseHandler(allowedTypes) {

                    @Override
                    public void onSuccess(byte[] fileData) {
                        Log.d("Album Adapter", "Got the image data...");
                        Bitmap bitmap = BitmapFactory.decodeByteArray(fileData, 0,fileData.length);
                        imageView.setImageBitmap(bitmap);
                    }
                });

                ((Button) findViewById(R.id.mBtnTwitter)).setText("Log Out");
                // Shown only after every view update succeeds; an exception earlier in the block
                // skips this success toast.
                postAsToast(FROM.TWITTER_LOGIN, MESSAGE.SUCCESS);

            } catch (Exception e) {

                if (e.getMessage() != null && e.getMessage().contains("duplicate"))
                    postAsToast(FROM.TWITTER_POST, MESSAGE.DUPLICATE);

                e.printStackTrace();
            }
        }
    };




    /**
     * The outer switch picks the source and the inner switch picks the result; combinations that
     * reach a default branch return without a toast.
     */
    private void postAsToast(FROM from, MESSAGE message) {
        switch (from) {
            case TWITTER_LOGIN:
                switch (message) {
                    case SUCCESS:
                        Toast.makeText(this, "Login Successful", Toast.LENGTH_LONG)
                                .show();
                        break;
                    case FAILED:
                        Toast.makeText(this, "Login Failed", Toast.LENGTH_LONG)
                                .show();
                        break;
                    default:
                        break;
                }
                break;
            case TWITTER_POST:
                switch (message) {
                    case SUCCESS:
                        Toast.makeText(this, "Posted Successfully",
                                Toast.LENGTH_LONG).show();
                        break;
                    case FAILED:
                        Toast.makeText(this, "Posting Failed", Toast.LENGTH_LONG)
                                .show();
                        break;
                    case DUPLICATE:
                        Toast.makeText(this,
                                "Posting Failed because of duplicate message...",
                                Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

    }



    /**
     * Create, then open, then take the writable database, in that order. An IOException from
     * createDataBase becomes an Error, which is not caught here, and an SQLException from
     * openDataBase is passed on unchanged.
     */
    public void clearCache(View v) {
        DatabaseHelper myDbHelper = new DatabaseHelper(this);
        try {
            myDbHelper.createDataBase();
        } catch (IOException ioe) {
            throw new java.lang.Error("Unable to create database");
        }
        try {
            myDbHelper.openDataBase();
        } catch (SQLException sqle) {
            throw sqle;
        }

        SQLiteDatabase sqLiteDatabase = myDbHelper.getWritableDatabase();
        // With no WHERE clause this removes every row but keeps the table itself.
        sqLiteDatabase.execSQL("DELETE FROM aliasImagenes;");
        // The database is closed before the helper, and both are closed before the confirmation
        // toast.
        sqLiteDatabase.close();
        myDbHelper.close();
        Toast.makeText(this, "Database is clean...", Toast.LENGTH_SHORT).show();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // The settings item is reported as handled without doing anything, and any other item id
        // is passed to the superclass.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
