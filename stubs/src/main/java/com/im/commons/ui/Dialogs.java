/* Stand-in for the host application's dialogs: messages shown through the NetBeans DialogDisplayer. */
package com.im.commons.ui;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.Mutex;

public final class Dialogs {

    private Dialogs() {
    }

    public static void showError(String message) {
        show(message, NotifyDescriptor.ERROR_MESSAGE);
    }

    public static void showWarning(String message) {
        show(message, NotifyDescriptor.WARNING_MESSAGE);
    }

    public static void showInfo(String message) {
        show(message, NotifyDescriptor.INFORMATION_MESSAGE);
    }

    private static void show(String message, int type) {
        final NotifyDescriptor nd = new NotifyDescriptor.Message(message, type);
        // on the event thread; a caller on another thread waits until the message is closed
        Mutex.EVENT.writeAccess(new Runnable() {
            @Override
            public void run() {
                DialogDisplayer.getDefault().notify(nd);
            }
        });
    }
}
