package com.zenmerix.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/** The README's start: runs the file of JSON lines named by -Dcalls through the harness. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Harness.run(Files.readAllLines(Paths.get(System.getProperty("calls"))));
    }
}
