package com.im.ijc.io;

import java.awt.Dialog;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/**
 * Tests' dialog displayer (registered in META-INF/services): records every message and answers it
 * with {@link #answer}, so that code showing dialogs runs headless.
 */
public class RecordingDialogDisplayer extends DialogDisplayer {

    public static final List<NotifyDescriptor> SHOWN = new CopyOnWriteArrayList<>();
    public static volatile Object answer = NotifyDescriptor.OK_OPTION;
    /** What the user does while a message is shown, before it is answered. */
    public static volatile Consumer<NotifyDescriptor> whileShown = descriptor -> { };

    @Override
    public Object notify(NotifyDescriptor descriptor) {
        SHOWN.add(descriptor);
        whileShown.accept(descriptor);
        descriptor.setValue(answer);
        return answer;
    }

    @Override
    public Dialog createDialog(DialogDescriptor descriptor) {
        throw new UnsupportedOperationException("no windows in tests: " + descriptor.getTitle());
    }
}
