/*
 * Swing panel for the first step of a NetBeans wizard that imports an SDF or RDF data file, either
 * by building a new template or by importing with an existing one. The user picks the data file
 * through a shared file chooser; the panel derives a sibling .properties template path from it
 * and, in create mode, prefills a code and file type from the file name. The mode radio handlers
 * rerun that prefill, toggle the template-building controls and fire a PROP_MODE change, while
 * picking a file fires PROP_RDF_FILE. The wizard calls getErrorMessage to validate the step and
 * storeSettings to copy the choices into WizardDescriptor properties. The last directory chosen is
 * kept in a static field shared by every instance.
 */
package com.im.ijc.io.rdfimport.wizard;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

import org.openide.WizardDescriptor;
import org.openide.util.NbBundle;

public final class RdfimportVisualPanel1 extends JPanel {
    
    /**
     * Values carried by the PROP_MODE property-change events that the two mode radio handlers
     * fire.
     */
    public static enum Mode { CREATE, USE };
    public static final String PROP_RDF_FILE="rdfFile";
    public static final String PROP_RDF_TEMPLATE="rdfTemplate";
    public static final String PROP_MODE="mode";
    /**
     * Static, so a directory picked in one panel instance becomes the starting directory of the
     * chooser in any panel created later. It is only set after an approved selection of a file
     * that has a parent directory.
     */
    private static String lastDir=null;
    
    /**
     * Both stay null until the user approves a file in the chooser, and they are always assigned
     * together, so templateFile is non-null whenever rdfFile is.
     */
    private File rdfFile,templateFile;

    /** Creates new form RdfimportVisualPanel1 */
    public RdfimportVisualPanel1() {
        initComponents();
        // Single selection keeps getSelectedFile meaningful as the one data file used below.
        fileChooser.setMultiSelectionEnabled(false);
        // A remembered directory that was deleted or replaced by a plain file since it was stored
        // is ignored, and the chooser keeps its default start directory.
        if(lastDir!=null) {
            File dir=new File(lastDir);
            if(dir.exists() && dir.isDirectory())
                fileChooser.setCurrentDirectory(dir);
        }
    }
    
    public String getName() {
        // Returns the localized step title from the package resource bundle instead of the
        // component's own name.
        return NbBundle.getMessage(RdfimportVisualPanel1.class, "NAME_SpecifyFiles"); //NOI18N
    }
    
    /** provides information on the validity of input
     * @return null if the data provided is valid, non-null string with
     * error message otherwise */
    public String getErrorMessage() {
        // The text field is not editable and is only filled by the chooser, so this text is either
        // empty or the path of a file the user approved.
        String path= rdfFileTF.getText();
        
        // A null or empty path fails first, so the template check below is only reached once a
        // file was chosen, which is also when templateFile was set.
        if(path==null || path.length()==0)
            return NbBundle.getMessage(RdfimportVisualPanel1.class, "MSG_FileMustBeSpecified"); //NOI18N
        File f=new File(path);
        // The file can vanish between selection and validation, so existence is rechecked here on
        // every call rather than trusted from the chooser.
        if(!f.exists())
            return NbBundle.getMessage(RdfimportVisualPanel1.class, "MSG_FileMustExist"); //NOI18N
        
        // Only use-template mode needs the derived .properties file to exist already; in create
        // mode it is the file to be written, so its absence is fine.
        if(useTemplateRadio.isSelected() && !templateFile.exists()) {
            return NbBundle.getMessage(RdfimportVisualPanel1.class, "MSG_ImportTemplateDoesntExist");
        }
        return null;
    }
    
    public void storeSettings(WizardDescriptor wiz) {
        // The code and file type are only written in create mode; in use-template mode this method
        // leaves any earlier "code" and "fileType" values in the descriptor as they were.
        if(createTemplateRadio.isSelected()) {
            wiz.putProperty("mode", RdfimportWizardIterator.WIZARD_MODE.CREATE_TEMPLATE);
            wiz.putProperty("code", codeTF.getText());
            // If neither type radio is selected, for example a file with another extension, this
            // branch still stores "RDF".
            if(sdfRadio.isSelected())
                wiz.putProperty("fileType", "SDF");
            else
                wiz.putProperty("fileType", "RDF");
        } else {
            wiz.putProperty("mode", RdfimportWizardIterator.WIZARD_MODE.IMPORT_USING_TEMPLATE);
        }
        
        // deleteDataRadio is selected by default in initComponents, so truncation is requested
        // unless the user picks the keep option.
        if(deleteDataRadio.isSelected())
            wiz.putProperty("truncateExistingData", true);
        else
            wiz.putProperty("truncateExistingData", false);        
        
        // Both File objects are stored as they are, possibly null if no file was chosen;
        // getErrorMessage is what stops the wizard from going on in that case.
        wiz.putProperty("rdfFile", rdfFile);
        wiz.putProperty("templateFile", templateFile);
    }
    
    /**
     * Enables or disables the code label, code field, hint label and both type radios together.
     * Disabling also clears the code text, so a code typed in create mode does not survive a
     * switch to use-template mode.
     */
    private void enableTemplateBuildingOptions(boolean enable) {
        codeMsg.setEnabled(enable);
        codeLbl.setEnabled(enable);
        codeTF.setEnabled(enable);
        codeTF.setEditable(enable);
        rdfRadio.setEnabled(enable);
        sdfRadio.setEnabled(enable);
        if(!enable)
            codeTF.setText("");
    }
    
    private void showSelectRdfFileChooser() {
        // Filters are reset before being added so that repeated openings of the shared chooser do
        // not pile up duplicate entries.
        fileChooser.resetChoosableFileFilters();
        fileChooser.addChoosableFileFilter(new ExtensionFileFilter(NbBundle.getMessage(RdfimportVisualPanel1.class, "NAME_sdfFilter"), "sdf"));
        fileChooser.addChoosableFileFilter(new ExtensionFileFilter(NbBundle.getMessage(RdfimportVisualPanel1.class, "NAME_rdfFilter"), "rdf"));
        // Preselects the current file so reopening the chooser starts at the previous choice; on
        // the first opening rdfFile is still null.
        fileChooser.setSelectedFile(rdfFile);
        int option= fileChooser.showOpenDialog(this);
        if(option==JFileChooser.APPROVE_OPTION) {
            File f= fileChooser.getSelectedFile();
            // A directory or a name typed for a file that does not exist fails isFile and is
            // dropped silently, leaving the earlier choice unchanged.
            if(f!=null && f.isFile()) {
                String dir=f.getParent();
                if(dir!=null)
                    lastDir=dir;
                
                // The data file, its text field, the derived template file and its text field are
                // all updated in one place, which keeps them consistent for getErrorMessage and
                // storeSettings.
                rdfFile=f;
                String path=f.getPath();
                String oldPath=rdfFileTF.getText();
                rdfFileTF.setText(path);
                String tp= createTemplateFilePath(path);
                templateFile=new File(tp);
                templateFileTF.setText(tp);
                // Runs the prefill with the new file so the code and type radios follow the latest
                // choice when create mode is active.
                fixSettingsForTemplateCreation();
                // The event carries the old and new path strings; re-choosing the same file gives
                // equal values and Component.firePropertyChange then sends no event.
                firePropertyChange(PROP_RDF_FILE, oldPath, path);
            }
        }
    }
    
    /**
     * Also called from both mode radio handlers, at which point the clicked radio is already
     * selected, so the branch taken matches the mode just chosen.
     */
    private void fixSettingsForTemplateCreation() {
        if(createTemplateRadio.isSelected()) {
            // if user wants to create a template, try to prefill
            // all data for them.
            if(rdfFile==null) {
                codeTF.setText("");
                sdfRadio.setSelected(false);
                rdfRadio.setSelected(false);
            } else {
                // figure out if it's an RDF or SDF
                String path= rdfFile.getPath();
                // Extension matching ignores case, so "data.Sdf" selects the SDF radio; a name
                // ending in neither extension leaves the type radios as they were.
                if(path.toUpperCase().endsWith(".SDF")) {
                    sdfRadio.setSelected(true);
                } else if(path.toUpperCase().endsWith(".RDF")) {
                    rdfRadio.setSelected(true);
                }
                
                // create code from the file name
                String fname= rdfFile.getName();
                // The code is the file name without its last extension, uppercased: "my.data.sdf"
                // gives "MY.DATA", "input" gives "INPUT", and ".hidden" has its dot at index 0, so
                // it keeps the whole name as ".HIDDEN".
                int dot= fname.lastIndexOf(".");
                String code=null;
                if(dot>0)
                    code= fname.substring(0, dot).toUpperCase();
                else
                    code= fname.toUpperCase();
                codeTF.setText(code);
            }
        } else {
            // we don't need that info if we are not doing template building
            codeTF.setText("");
            sdfRadio.setSelected(false);
            rdfRadio.setSelected(false);
        }
    }
    
    /**
     * Replaces the text after the last dot with "properties": "/data/in.sdf" gives
     * "/data/in.properties", while "/data/input", with no dot, gives "/data/input.properties". A
     * dot at index 0 counts as no extension and the suffix is appended.
     */
    private String createTemplateFilePath(final String path) {
        String rv=null;
        int pos= path.lastIndexOf(".");
        if(pos>0)
            rv= path.substring(0,pos) + ".properties";
        else
            rv= path + ".properties";
        return rv;
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroup = new javax.swing.ButtonGroup();
        fileChooser = new javax.swing.JFileChooser();
        rdfSdfButtonGroup = new javax.swing.ButtonGroup();
        deleteOrKeepDataButtonGroup = new javax.swing.ButtonGroup();
        createTemplateRadio = new javax.swing.JRadioButton();
        useTemplateRadio = new javax.swing.JRadioButton();
        rdfFileL = new javax.swing.JLabel();
        rdfFileTF = new javax.swing.JTextField();
        rdfFileB = new javax.swing.JButton();
        templateFileL = new javax.swing.JLabel();
        templateFileTF = new javax.swing.JTextField();
        rdfRadio = new javax.swing.JRadioButton();
        sdfRadio = new javax.swing.JRadioButton();
        codeLbl = new javax.swing.JLabel();
        codeTF = new javax.swing.JTextField();
        codeMsg = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        deleteDataRadio = new javax.swing.JRadioButton();
        keepDataRadio = new javax.swing.JRadioButton();

        buttonGroup.add(createTemplateRadio);
        org.openide.awt.Mnemonics.setLocalizedText(createTemplateRadio, org.openide.util.NbBundle.getMessage(RdfimportVisualPanel1.class, "RdfImportVisualPanel1.createTemplate")); // NOI18N
        createTemplateRadio.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        createTemplateRadio.setMargin(new java.awt.Insets(0, 0, 0, 0));
        createTemplateRadio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                createTemplateRadioActionPerformed(evt);
            }
        });

        buttonGroup.add(useTemplateRadio);
        // Use-template is the initial mode, which is why the template-building controls below
        // start disabled and the code field starts empty.
        useTemplateRadio.setSelected(true);
        org.openide.awt.Mnemonics.setLocalizedText(useTemplateRadio, org.openide.util.NbBundle.getMessage(RdfimportVisualPanel1.class, "RdfImportVisualPanel1.importFormTemplate")); // NOI18N
        useTemplateRadio.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        useTemplateRadio.setMargin(new java.awt.Insets(0, 0, 0, 0));
        useTemplateRadio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                useTemplateRadioActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(rdfFileL, org.openide.util.NbBundle.getMessage(RdfimportVisualPanel1.class, "RdfImportVisualPanel1.rdfFile")); // NOI18N

        // Read-only, so the path can only come from the chooser and never bypasses the isFile
        // check.
        rdfFileTF.setEditable(false);

        org.openide.awt.Mnemonics.setLocalizedText(rdfFileB, org.openide.util.NbBundle.getMessage(RdfimportVisualPanel1.class, "LBL_FileDetailButton")); // NOI18N
        rdfFileB.setMargin(new java.awt.Insets(2, 2, 2, 2));
        // The zero sizes are overridden vertically by the layout below, which gives this button a
        // preferred height of 20.
        rdfFileB.setMaximumSize(new java.awt.Dimension(0, 0));
        rdfFileB.setMinimumSize(new java.awt.Dimension(0, 0));
        rdfFileB.setPreferredSize(new java.awt.Dimension(0, 0));
        rdfFileB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                rdfFileBActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(templateFileL, org.openide.util.NbBundle.getMessage(RdfimportVisualPanel1.class, "RdfImportVisualPanel1.templateFile")); // NOI18N

        // The template path is always derived from the data file and cannot be typed in.
        templateFileTF.setEditable(false);

        rdfSdfButtonGroup.add(rdfRadio);
        org.openide.awt.Mnemonics.setLocalizedText(rdfRadio, org.openide.util.NbBundle.getMessage(RdfimportVisualPanel1.class, "LBL_TreatAsRDF")); // NOI18N
        rdfRadio.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        // The type radios start disabled to match the initial use-template mode;
        // enableTemplateBuildingOptions turns them on in create mode.
        rdfRadio.setEnabled(false);
        rdfRadio.setMargin(new java.awt.Insets(0, 0, 0, 0));

        rdfSdfButtonGroup.add(sdfRadio);
        org.openide.awt.Mnemonics.setLocalizedText(sdfRadio, org.openide.util.NbBundle.getMessage(RdfimportVisualPanel1.class, "LBL_TreatAsSDF")); // NOI18N
        sdfRadio.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        sdfRadio.setEnabled(false);
        sdfRadio.setMargin(new java.awt.Insets(0, 0, 0, 0));

        org.openide.awt.Mnemonics.setLocalizedText(codeLbl, org.openide.util.NbBundle.getMessage(RdfimportVisualPanel1.class, "LBL_UniqueCode")); // NOI18N
        codeLbl.setToolTipText(org.openide.util.NbBundle.getMessage(RdfimportVisualPanel1.class, "HINT_UniqueCode")); // NOI18N
        codeLbl.setEnabled(false);

        codeTF.setEditable(false);
        codeTF.setEnabled(false);

        org.openide.awt.Mnemonics.setLocalizedText(codeMsg, org.openide.util.NbBundle.getMessage(RdfimportVisualPanel1.class, "MSG_ProvideCode")); // NOI18N
        codeMsg.setEnabled(false);

        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(RdfimportVisualPanel1.class, "MSG_RdfImportText")); // NOI18N

        deleteOrKeepDataButtonGroup.add(deleteDataRadio);
        // Delete is the default, matching the initial text of jLabel1, which
        // deleteDataRadioActionPerformed sets again.
        deleteDataRadio.setSelected(true);
        org.openide.awt.Mnemonics.setLocalizedText(deleteDataRadio, org.openide.util.NbBundle.getMessage(RdfimportVisualPanel1.class, "LBL_DeleteData")); // NOI18N
        deleteDataRadio.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        deleteDataRadio.setMargin(new java.awt.Insets(0, 0, 0, 0));
        deleteDataRadio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                deleteDataRadioActionPerformed(evt);
            }
        });

        deleteOrKeepDataButtonGroup.add(keepDataRadio);
        org.openide.awt.Mnemonics.setLocalizedText(keepDataRadio, org.openide.util.NbBundle.getMessage(RdfimportVisualPanel1.class, "LBL_KeepData")); // NOI18N
        keepDataRadio.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        keepDataRadio.setMargin(new java.awt.Insets(0, 0, 0, 0));
        keepDataRadio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                keepDataRadioActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, the mode radios, file rows, code row, type radios and data radios are
        // stacked left-aligned, and the file text fields and chooser button stretch with the panel
        // width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(codeMsg, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addContainerGap())
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(useTemplateRadio)
                            .addComponent(createTemplateRadio)
                            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addGroup(layout.createSequentialGroup()
                                        .addComponent(rdfFileL)
                                        .addGap(19, 19, 19))
                                    .addGroup(layout.createSequentialGroup()
                                        .addComponent(templateFileL, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)))
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(rdfFileTF, javax.swing.GroupLayout.PREFERRED_SIZE, 1, Short.MAX_VALUE)
                                    .addComponent(templateFileTF))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(rdfFileB, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                        .addContainerGap())
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(rdfRadio)
                            .addComponent(sdfRadio))
                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabel1, javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                .addComponent(codeLbl, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(codeTF)
                                .addGap(8, 8, 8)))
                        .addGap(39, 39, 39))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(deleteDataRadio)
                            .addComponent(keepDataRadio))
                        .addGap(0, 0, Short.MAX_VALUE))))
        );
        // Vertically, the rows follow from top to bottom: mode radios, data file row, template
        // row, code hint, code row, type radios, data radios, and the explanatory label pinned to
        // the bottom by a stretching gap.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(createTemplateRadio)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(useTemplateRadio)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(rdfFileL)
                    .addComponent(rdfFileTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(rdfFileB, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(templateFileTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(templateFileL))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(codeMsg)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(codeTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(codeLbl, javax.swing.GroupLayout.PREFERRED_SIZE, 14, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(16, 16, 16)
                .addComponent(rdfRadio)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(sdfRadio)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(deleteDataRadio)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(keepDataRadio)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
    }// </editor-fold>//GEN-END:initComponents

    private void rdfFileBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_rdfFileBActionPerformed
        // The button is the only way to set the data file, since its text field is read-only.
        showSelectRdfFileChooser();
    }//GEN-LAST:event_rdfFileBActionPerformed

    private void createTemplateRadioActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_createTemplateRadioActionPerformed
        // The prefill runs before the controls are enabled, and enabling does not clear the code,
        // so the code derived from the chosen file stays visible.
        fixSettingsForTemplateCreation();
        enableTemplateBuildingOptions(true);
        // Old and new values are fixed rather than read from the radios, so clicking the already
        // selected radio fires the same USE to CREATE change again.
        firePropertyChange(PROP_MODE, Mode.USE, Mode.CREATE);
    }//GEN-LAST:event_createTemplateRadioActionPerformed

    private void useTemplateRadioActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_useTemplateRadioActionPerformed
        // The prefill clears the code and type radios, and the disable step clears the code a
        // second time.
        fixSettingsForTemplateCreation();
        enableTemplateBuildingOptions(false);
        firePropertyChange(PROP_MODE, Mode.CREATE, Mode.USE);
    }//GEN-LAST:event_useTemplateRadioActionPerformed

    private void deleteDataRadioActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_deleteDataRadioActionPerformed
        // Swaps the explanatory text at the bottom so it describes the delete-existing-data
        // choice; the keep handler below sets the other message.
        jLabel1.setText(NbBundle.getMessage(RdfimportVisualPanel1.class, "MSG_RdfImportText"));
    }//GEN-LAST:event_deleteDataRadioActionPerformed

    private void keepDataRadioActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_keepDataRadioActionPerformed
        jLabel1.setText(NbBundle.getMessage(RdfimportVisualPanel1.class, "MSG_RdfImportTextKeep"));
    }//GEN-LAST:event_keepDataRadioActionPerformed

    
    
    /**
     * Inner chooser filter that matches one extension without regard to case and always admits
     * directories so the user can still browse through folders.
     */
    class ExtensionFileFilter
    extends FileFilter {
        String desc;
        String ext;
        
        ExtensionFileFilter(final String desc, final String ext) {
            this.desc=desc;
            this.ext=ext;
        }

        public String getDescription() {
            return desc;
        }

        public boolean accept(File f) {
            // Directories must pass, or the chooser would hide every folder and the user could not
            // navigate.
            if(f.isDirectory())
                return true;
            // Only the file name is lowercased, so ext is expected in lowercase, as the "sdf" and
            // "rdf" passed above are; "DATA.SDF" matches the "sdf" filter.
            if(f.getName().toLowerCase().endsWith("."+ext))
                return true;
            return false;
        }
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroup;
    private javax.swing.JLabel codeLbl;
    private javax.swing.JLabel codeMsg;
    private javax.swing.JTextField codeTF;
    private javax.swing.JRadioButton createTemplateRadio;
    private javax.swing.JRadioButton deleteDataRadio;
    private javax.swing.ButtonGroup deleteOrKeepDataButtonGroup;
    /**
     * One chooser instance is reused for every opening, which is why its filters are reset before
     * each use.
     */
    private javax.swing.JFileChooser fileChooser;
    /**
     * Bottom explanatory label whose text is switched by the delete and keep data radio handlers.
     */
    private javax.swing.JLabel jLabel1;
    private javax.swing.JRadioButton keepDataRadio;
    private javax.swing.JButton rdfFileB;
    private javax.swing.JLabel rdfFileL;
    /**
     * Holds the chosen data file path; getErrorMessage reads its text rather than the rdfFile
     * field.
     */
    private javax.swing.JTextField rdfFileTF;
    private javax.swing.JRadioButton rdfRadio;
    private javax.swing.ButtonGroup rdfSdfButtonGroup;
    private javax.swing.JRadioButton sdfRadio;
    private javax.swing.JLabel templateFileL;
    private javax.swing.JTextField templateFileTF;
    private javax.swing.JRadioButton useTemplateRadio;
    // End of variables declaration//GEN-END:variables
    
}
