package com.parse;

/**
 * Robolectric makes a new Application, and so a new Parse.initialize, for every test; this undoes
 * the last one (Parse.destroy() itself fails under Robolectric).
 */
public class ParseTestReset {
    public static void reset() {
        if (Parse.eventuallyQueue != null) {
            Parse.eventuallyQueue.pause();
            Parse.eventuallyQueue = null;
        }
        // Clears the registered plugins, so the next test's initialize starts from none.
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
