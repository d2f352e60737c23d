/*
 * First wizard page view: a read-only text field shows the chosen target file, and a button asks
 * the owning wizard panel to open a file chooser. The wizard panel writes the chosen path back
 * through setFileName and reads it through getFileName. The page counts as valid once the field
 * holds non-blank text. The file selector sits at the top of a settings panel with a fixed
 * preferred size.
 */
package com.im.ijc.io.export;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

final class ExportToFileVisualPanel1 extends JPanel {

	private static final Logger LOG = Logger.getLogger(ExportToFileVisualPanel1.class.getName());
	
    /**
     * The owning wizard panel; the chooser button forwards to it, and it calls back into
     * setFileName.
     */
    private final ExportToFileWizardPanel1 wizard;
	private JLabel fileL;
	private JPanel fileSelectorPanel;
	private JTextField fileTF;
	private JPanel settingsPanel;
	private JButton showFileChooserB;

    /**
     * Creates new form ExportToFileVisualPanel1
     */
    ExportToFileVisualPanel1(final ExportToFileWizardPanel1 wizard) {
        this.wizard = wizard;
        initComponents();
    }

    private void initComponents() {
		settingsPanel = new JPanel();
		fileSelectorPanel = new JPanel();
		fileL = new JLabel();
		fileTF = new JTextField();
		showFileChooserB = new JButton();
		setMinimumSize(new Dimension(200, 100));
		setLayout(new BorderLayout());
		
		settingsPanel.setPreferredSize(new Dimension(450, 340));
		settingsPanel.setLayout(new BorderLayout());
		
		Mnemonics.setLocalizedText(fileL, NbBundle.getMessage(ExportToFileVisualPanel1.class, "LBL_file")); // NOI18N
		
		// The field is not editable, so the path changes only through the chooser button and
		// setFileName.
		fileTF.setEditable(false);
		
		showFileChooserB.setIcon(new ImageIcon(getClass().getResource("/com/im/df/resources/icons/openFile.png"))); // NOI18N
		showFileChooserB.setToolTipText(NbBundle.getMessage(ExportToFileVisualPanel1.class, "TOOLTIP_specifyFile"));
        showFileChooserB.setMargin(new Insets(2, 2, 2, 2));
		showFileChooserB.setMaximumSize(new Dimension(70, 22));
		showFileChooserB.setMinimumSize(new Dimension(70, 22));
		showFileChooserB.setPreferredSize(new Dimension(70, 22));
        showFileChooserB.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent evt) {
                showFileChooserBActionPerformed(evt);
            }
        });
        
        GroupLayout fileSelectorPanelLayout = new GroupLayout(fileSelectorPanel);
		fileSelectorPanel.setLayout(fileSelectorPanelLayout);
		// The text field starts at 324 pixels and stretches to fill the width, while the label and
		// button keep their preferred sizes.
		fileSelectorPanelLayout.setHorizontalGroup(fileSelectorPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(fileSelectorPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(fileL)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(fileTF, GroupLayout.DEFAULT_SIZE, 324, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(showFileChooserB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addContainerGap())
		);
		// Label, field and button share a baseline. The gap below may grow without limit, which
		// keeps the row at the top.
		fileSelectorPanelLayout.setVerticalGroup(fileSelectorPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(fileSelectorPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(fileSelectorPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(showFileChooserB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(fileTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(fileL))
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		// PAGE_START keeps the file row at its preferred height instead of stretching it over the
		// panel.
		settingsPanel.add(fileSelectorPanel, BorderLayout.PAGE_START);
		
		add(settingsPanel, BorderLayout.CENTER);
	}

    private void showFileChooserBActionPerformed(ActionEvent evt) {
        wizard.showFileChooser();
    }

	/**
	 * Whitespace-only text counts as no file; for example "   " trims to empty and gives false.
	 */
	boolean isPanelValid() {
        return !fileTF.getText().trim().isEmpty();
    }

	/**
	 * Returns the text untrimmed, although validity is judged on the trimmed text.
	 */
	String getFileName() {
		return fileTF.getText();
    }

	void setFileName(String text) {
		fileTF.setText(text);
    }
}
