/* Stand-in for the host application's UI utilities: event-thread checks and dispatch. */
package com.im.commons.ui;

import java.awt.EventQueue;

public final class UIUtilities {

    private UIUtilities() {
    }

    public static void checkEDT() {
        if (!EventQueue.isDispatchThread()) {
            throw new IllegalStateException("Must be called on the event dispatch thread");
        }
    }

    public static void checkNotEDT() {
        if (EventQueue.isDispatchThread()) {
            throw new IllegalStateException("Must not be called on the event dispatch thread");
        }
    }

    /** Runs now when on the event thread, otherwise later on it. */
    public static void invokeInAwtOrLater(Runnable runnable) {
        if (EventQueue.isDispatchThread()) {
            runnable.run();
        } else {
            EventQueue.invokeLater(runnable);
        }
    }
}
