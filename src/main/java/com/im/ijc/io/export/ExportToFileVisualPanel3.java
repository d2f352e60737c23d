/*
 * Swing panel for the last export step. It embeds a progress component supplied by its
 * ExportToFileWizardPanel3 owner and offers a button that asks the owner to go on running in the
 * background. Two check boxes keep their states between sessions through module preferences. The
 * constructor builds the widgets, swaps in the progress component and then reads both stored
 * flags. The owner reads the current box states, enables or disables the button, and calls
 * savePreferences to write the states back.
 */
package com.im.ijc.io.export;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

@SuppressWarnings("serial")
final class ExportToFileVisualPanel3 extends JPanel {

    private final ExportToFileWizardPanel3 wizard;
    private final JPanel progressPContent;
    /**
     * Module-scoped NetBeans preferences; the two keys below name the stored check box states.
     */
    private final Preferences preferences = NbPreferences.forModule(ExportToFileVisualPanel3.class);
    /**
     * Renaming a key drops what users saved under the old one, and the defaults in the constructor
     * apply again.
     */
    private static final String OPEN_FILE = "openFileB";
    private static final String OPEN_DIR = "openDirB";

    ExportToFileVisualPanel3(ExportToFileWizardPanel3 wizard) {
        this.wizard = wizard;
        // The progress component is fetched from the owner before initComponents runs, so the
        // owner must already be able to supply it here.
        progressPContent = wizard.getFgProgress();
        initComponents();
        // initComponents leaves progressP with a placeholder GroupLayout; replacing it with
        // BorderLayout lets the owner's progress component fill the whole area.
        progressP.setLayout(new BorderLayout());
        progressP.add(progressPContent, BorderLayout.CENTER);
        progressP.validate();
        // Applied only after initComponents has created the boxes; on first use the file is opened
        // and its directory is not.
        openFileB.setSelected(preferences.getBoolean(OPEN_FILE, true));
        openDirB.setSelected(preferences.getBoolean(OPEN_DIR, false));
    }

    private void initComponents() {

        progressP = new JPanel();
        runOnBackgrB = new JButton();
        jLabel1 = new JLabel();
        openFileB = new JCheckBox();
        openDirB = new JCheckBox();

        setPreferredSize(new Dimension(450, 340));

        progressP.setPreferredSize(new Dimension(450, 279));

        GroupLayout progressPLayout = new GroupLayout(progressP);
        progressP.setLayout(progressPLayout);
        // Placeholder layout made only of stretchable gaps; the constructor replaces it.
        progressPLayout.setHorizontalGroup(
            progressPLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        progressPLayout.setVerticalGroup(
            progressPLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 251, Short.MAX_VALUE)
        );

        // Texts come from the resource bundle, and Mnemonics turns an ampersand marker in the text
        // into the button's mnemonic key.
        org.openide.awt.Mnemonics.setLocalizedText(runOnBackgrB, NbBundle.getMessage(ExportToFileVisualPanel3.class, "RunOnBackground")); // NOI18N
        runOnBackgrB.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                runOnBackgrBActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(ExportToFileVisualPanel3.class, "ExportToFileVisualPanel3.jLabel1.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(openFileB, NbBundle.getMessage(ExportToFileVisualPanel3.class, "OpenFileButton")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(openDirB, NbBundle.getMessage(ExportToFileVisualPanel3.class, "OpenDirectoryButton")); // NOI18N

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Horizontally the progress area spans the width. Below it the label sits left of a column
        // holding the open-file box, and the open-directory box with the background button pushed
        // right by a stretchable gap.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(progressP, GroupLayout.DEFAULT_SIZE, 430, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(openFileB)
                                .addGap(0, 0, Short.MAX_VALUE))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(openDirB)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 148, Short.MAX_VALUE)
                                .addComponent(runOnBackgrB)))))
                .addContainerGap())
        );
        // Vertically the progress area comes first and takes the spare height. Then come the label
        // with the open-file box on one baseline, and the open-directory box with the background
        // button on the next.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(progressP, GroupLayout.DEFAULT_SIZE, 263, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(openFileB))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(openDirB)
                    .addComponent(runOnBackgrB))
                .addContainerGap())
        );
    }                                            

    /**
     * The panel does no work itself; the owner decides what running in the background does.
     */
    private void runOnBackgrBActionPerformed(ActionEvent evt) {
        wizard.runOnBackground();
    }

    /**
     * The owner controls when the background button can be pressed.
     */
    void enableBackgroundButton(boolean enabled) {
        runOnBackgrB.setEnabled(enabled);
    }

    /**
     * These getters read the live box states, so changes made in this dialog are seen even before
     * they are saved.
     */
    boolean isOpenFileSelected() {
        return openFileB.isSelected();
    }

    boolean isOpenDirectorySelected() {
        return openDirB.isSelected();
    }

    /**
     * Until this is called, changes to the boxes are not stored for the next time the panel is
     * built.
     */
    void savePreferences() {
        preferences.putBoolean(OPEN_FILE, openFileB.isSelected());
        preferences.putBoolean(OPEN_DIR, openDirB.isSelected());
    }

    // Variables declaration - do not modify
    private JLabel jLabel1;
    private JCheckBox openDirB;
    private JCheckBox openFileB;
    private JPanel progressP;
    private JButton runOnBackgrB;
    // End of variables declaration
}
