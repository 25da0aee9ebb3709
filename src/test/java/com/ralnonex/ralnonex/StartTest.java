/*
 * Robolectric tests of the app's start. MainActivity first opens SignInActivity, and it opens
 * RalnonexWebActivity only after that screen finishes and MainActivity resumes. The web screen
 * gets a lesson URL from the test server, and its WebView loads that URL. A "Sign In Error" result
 * from the web screen sends MainActivity back to sign-in, and destroying the sign-in screen
 * without a user finishes MainActivity.
 */
package com.ralnonex.ralnonex;

import static com.dalrivia.goldkeygui.TestSupport.addActiveUser;
import static com.dalrivia.goldkeygui.TestSupport.settle;
import static com.dalrivia.goldkeygui.TestSupport.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dalrivia.goldkeygui.SignInActivity;
import com.dalrivia.goldkeygui.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start signs in on the web and opens the lesson site with the session URL. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    @Test
    public void signsInThenOpensTheSessionUrlAndSignsInAgainOnSignInError() throws Exception {
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = start.get();
        SignInActivity signIn = startNext(main, SignInActivity.class);
        // Pausing and stopping the main screen mimics it going behind the sign-in screen, so the
        // later restart().resume() replays what a device does when sign-in closes.
        start.pause().stop();
        addActiveUser(signIn, "pat@example.com", "1234");
        assertNull("the page waits until the sign-in screen has closed", shadowOf(main).peekNextStartedActivity());

        start.restart().resume();
        RalnonexWebActivity web = startNext(main, RalnonexWebActivity.class);
        String url = web.getIntent().getStringExtra("url");
        assertTrue(url, url.startsWith(TestSupport.server.baseUrl() + "/lesson/"));
        assertEquals(url, shadowOf(web.webView).getLastLoadedUrl());
        assertTrue(signIn.isFinishing());

        // The web screen was started for a result, so its own request intent is fed back with
        // RESULT_OK and the same result extra the web screen sets when it reaches the sign-in
        // page.
        Intent error = new Intent().putExtra("result", "Sign In Error");
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, error);
        settle();
        assertEquals(SignInActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCancelledSignInEndsTheApp() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.content.Intent next = shadowOf(main).getNextStartedActivity();
        // The sign-in screen is built from the intent MainActivity sent and destroyed without any
        // user being added, which counts as a cancelled sign-in.
        Robolectric.buildActivity(SignInActivity.class, next).setup().destroy();
        assertTrue(main.isFinishing());
    }
}
