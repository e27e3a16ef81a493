package com.parse;

/**
 * Robolectric starts the Application anew for every test in one class loader, while Parse keeps
 * its set-up in statics: this drops it so each start initialises Parse as a fresh process would.
 */
public final class ParseReset {
    private ParseReset() {}

    public static void reset() {
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
