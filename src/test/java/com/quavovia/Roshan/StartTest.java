package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The Midlet starts in MicroEmulator, and a first run reaches the login screen. */
public class StartTest {
    @Test
    public void firstRunTestsTheManualConnectionAndReachesLogin() throws Exception {
        Phone.start();
        Phone.waitForScreen(49);
        Phone.connect();
        assertEquals("127.0.0.1", Phone.get("com.quavovia.Roshan.SocketConnection", "host"));
        Phone.press("SELECT");
        Phone.waitForScreen(15);
    }
}
