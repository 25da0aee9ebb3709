package com.ralnonex.run;

import com.dalrivia.goldkeygui.example.VaultExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the goldkeygui library example with Robolectric as the host (not a test). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunExample {
    @Test
    public void run() throws Exception {
        Host.run(VaultExampleActivity.class);
    }
}
