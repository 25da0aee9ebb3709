package com.ralnonex.ralnonex;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dalrivia.goldkeygui.GKSignIn;
import com.dalrivia.goldkeygui.GkvFileSystem;

/**
 * The start: signs in on the web through GKSignIn, then, once the sign-in screen has closed (after
 * its fingerprint offer), opens the lesson site at the session URL. A "Sign In Error" from the
 * site signs in again; anything else ends the app.
 */
public class MainActivity extends AppCompatActivity {
    static final int WEB_REQUEST = 1;

    GKSignIn gkSignIn;
    String sessionUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gkSignIn = new GKSignIn(this);
        // Settings: what this app tells the identity server, and where the web session is asked for.
        gkSignIn.gkv.appHashmarker = System.getProperty("ralnonex.hashmarker", "ralnonex");
        gkSignIn.gkv.appQueryPath = System.getProperty("ralnonex.queryPath", "/goldkey/");
        signIn();
    }

    void signIn() {
        String webQueryUrl = System.getProperty("ralnonex.webQueryUrl", "https://signin.examplelearn.example/SignIn/session.php");
        gkSignIn.webSignIn(webQueryUrl, new GkvFileSystem.OnWebSignIn() {
            @Override
            public void onSuccess(String queryString) {
                sessionUrl = queryString;
            }

            @Override
            public void onCanceled() {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sessionUrl != null) {
            Intent web = new Intent(this, RalnonexWebActivity.class);
            web.putExtra("url", sessionUrl);
            sessionUrl = null;
            startActivityForResult(web, WEB_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != WEB_REQUEST) {
            return;
        }
        if (data != null && "Sign In Error".equals(data.getStringExtra("result"))) {
            signIn();
        } else {
            finish();
        }
    }
}
