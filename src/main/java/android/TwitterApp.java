package android;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter sign-in through OAuth: the authorization page is shown in a dialog, and the verifier of
 * the callback URL is traded for the access token that TwitterSession keeps. The network calls run
 * on the calling thread; MyActivity allows that with its StrictMode policy.
 */
public class TwitterApp {
    /**
     * The authorization page sends the browser back to this URL. shouldOverrideUrlLoading treats
     * any URL starting with it as the end of sign-in, so the value sent to Twitter and the value
     * matched must stay the same.
     */
    public static final String CALLBACK_URL = "twitterapp://connect";

    private final Context context;
    private final Twitter mTwitter;
    private final TwitterSession mSession;
    private AccessToken mAccessToken;
    private RequestToken mRequestToken;
    private TwDialogListener mListener;
    private Dialog mDialog;

    public interface TwDialogListener {
        void onComplete(String value);

        void onError(String value);
    }

    public TwitterApp(Context context, String consumerKey, String secretKey) {
        this.context = context;
        ConfigurationBuilder cb = new ConfigurationBuilder();
        cb.setOAuthConsumerKey(consumerKey).setOAuthConsumerSecret(secretKey);
        mTwitter = new TwitterFactory(cb.build()).getInstance();
        mSession = new TwitterSession(context);
        // A token left by an earlier sign-in is loaded here, so hasAccessToken is true without
        // authorizing again.
        mAccessToken = mSession.getAccessToken();
        if (mAccessToken != null) {
            mTwitter.setOAuthAccessToken(mAccessToken);
        }
    }

    public void setListener(TwDialogListener listener) {
        mListener = listener;
    }

    public boolean hasAccessToken() {
        return mAccessToken != null;
    }

    public TwitterSession getSession() {
        return mSession;
    }

    public void resetAccessToken() {
        // Clears the stored token as well as the client's, so the next start asks to sign in
        // again.
        mSession.resetAccessToken();
        mAccessToken = null;
        mTwitter.setOAuthAccessToken(null);
    }

    /** Name of the signed-in account, asked of Twitter. */
    public String getUsername() throws TwitterException {
        // Each call is a request to Twitter on the calling thread.
        return mTwitter.verifyCredentials().getName();
    }

    /** URL of the signed-in account's profile picture, asked of Twitter. */
    public String getUserimage() throws TwitterException {
        User usuario = mTwitter.verifyCredentials();
        return usuario.getProfileImageURL();
    }

    /**
     * Asks for a request token and shows its authorization page; the result reaches the listener.
     */
    public void authorize() {
        try {
            // mRequestToken has to outlive this method, because processVerifier trades it later.
            // mListener must be set before this is called, since errors go to it.
            mRequestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
        } catch (TwitterException e) {
            mListener.onError("Error getting request token: " + e.getMessage());
            return;
        }
        WebView webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Pages of the authorization flow load normally. Only the callback is taken.
                if (!url.startsWith(CALLBACK_URL)) {
                    return false;
                }
                // The dialog is closed before the token exchange, which blocks this thread.
                mDialog.dismiss();
                // A refusal comes back without oauth_verifier, so the value is null and
                // processVerifier reports it.
                processVerifier(Uri.parse(url).getQueryParameter("oauth_verifier"));
                return true;
            }
        });
        mDialog = new Dialog(context);
        mDialog.setContentView(webView);
        mDialog.show();
        webView.loadUrl(mRequestToken.getAuthorizationURL());
    }

    /**
     * Trades the verifier for the access token. The token is stored and the field is set before
     * onComplete, so a listener already sees hasAccessToken as true.
     */
    private void processVerifier(String verifier) {
        if (verifier == null) {
            mListener.onError("Authorization refused");
            return;
        }
        try {
            AccessToken accessToken = mTwitter.getOAuthAccessToken(mRequestToken, verifier);
            mSession.storeAccessToken(accessToken);
            mAccessToken = accessToken;
            mListener.onComplete(accessToken.getScreenName());
        } catch (TwitterException e) {
            mListener.onError("Error getting access token: " + e.getMessage());
        }
    }
}
