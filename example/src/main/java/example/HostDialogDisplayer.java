package example;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/**
 * The host's dialog displayer: a dialog whose only option is "closed" (the module's options
 * dialogs) gets a Close button, as the platform gives it; everything else goes to the plain
 * displayer that the NetBeans APIs fall back to outside the platform.
 */
public final class HostDialogDisplayer extends DialogDisplayer {

    private final DialogDisplayer plain;

    public HostDialogDisplayer() throws ReflectiveOperationException {
        java.lang.reflect.Constructor<?> c = Class.forName("org.openide.DialogDisplayer$Trivial").getDeclaredConstructor();
        c.setAccessible(true);
        plain = (DialogDisplayer) c.newInstance();
    }

    @Override
    public Object notify(NotifyDescriptor descriptor) {
        if (!(descriptor instanceof DialogDescriptor)
                || !Arrays.asList(descriptor.getOptions()).equals(Arrays.asList(DialogDescriptor.CLOSED_OPTION))) {
            return plain.notify(descriptor);
        }
        JDialog dialog = new JDialog((Dialog) null, descriptor.getTitle(), true);
        dialog.add((Component) descriptor.getMessage(), BorderLayout.CENTER);
        JButton close = new JButton("Close");
        close.addActionListener(e -> dialog.dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(close);
        dialog.add(buttons, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
        descriptor.setValue(DialogDescriptor.CLOSED_OPTION);
        return DialogDescriptor.CLOSED_OPTION;
    }

    @Override
    public Dialog createDialog(DialogDescriptor descriptor) {
        return plain.createDialog(descriptor);
    }
}
