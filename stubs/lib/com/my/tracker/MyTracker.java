package com.my.tracker;

/**
 * Stand-in for the MyTracker analytics library, which is not served: it sends nothing.
 */
public final class MyTracker {
    private MyTracker() {
    }

    public static void trackRegistrationEvent() {
    }
}
