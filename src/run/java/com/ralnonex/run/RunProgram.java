package com.ralnonex.run;

import com.ralnonex.ralnonex.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the program from its launcher, MainActivity, with Robolectric as the host (not a test). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunProgram {
    @Test
    public void run() throws Exception {
        Host.run(MainActivity.class);
    }
}
