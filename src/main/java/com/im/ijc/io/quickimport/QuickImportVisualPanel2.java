/*
 * Implements the field-mapping step of an import wizard: a left list of source file fields and a
 * right list of database fields, with buttons that decide for each file field whether it creates a
 * new field, fills an existing one, serves as merge key or is skipped. Both lists are views over
 * one WhatToDoModel, which keeps the used database fields by field id and the ordered list of
 * fields to create, and rebuilds both lists through change events after every edit. Selecting a
 * single right-list entry swaps an editor into the lower pane: a new-type customizer, a
 * missing-value text field or a message. Validation merges the current choices into one error
 * message. Inputs come from wizard descriptor properties and "newFields" and "mergeMode" are
 * written back, so setWizardDescriptor must be called before any list or button is used.
 */
package com.im.ijc.io.quickimport;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.ui.Wizards;
import com.im.commons.ui.beans.BeanUtils;
import com.im.commons.ui.beans.DFCustomizer;
import com.im.commons.ui.util.CommonImageUtilities;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.ddl.DFEntities;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.support.DFNewTypeWellKnownOptions.DBColumnInfo;
import com.im.df.api.support.DFNewTypeWellKnownOptions.NewDBField;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.io.api.ExistingFieldModel;
import com.im.ijc.io.api.FieldImportModel;
import com.im.ijc.io.api.FieldImportModel.ImportAction;
import com.im.ijc.io.api.Parser;
import com.im.ijc.io.quickimport.ImportThread.MergeMode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.openide.WizardDescriptor;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.Utilities;

/**
 * Final Swing panel whose listeners, renderers and view models are inner classes, so they share
 * activeModel, whatToDoModel and the settings pane with it.
 */
public final class QuickImportVisualPanel2 extends JPanel {

    /**
     * Property fired when the selection or the mapping changes; model edits fire it with null as
     * old and new value, which Swing still delivers because it only suppresses equal non-null
     * values, while selection changes pass the selected array.
     */
    public static final String PROP_SELECTED_FIELD = "selectedField";
    
    /**
     * Source of all input (parser, entity, field models, flags) and target for "newFields" and
     * "mergeMode"; it is null until setWizardDescriptor, and most methods dereference it.
     */
    private WizardDescriptor wizardDescriptor;
    /**
     * Icon cache keyed by the bean (field or new type) the icon was looked up for, filled by
     * findImage while the lists and the combo are painted.
     */
    private Map<Object,Image> images = new HashMap<>();
    /**
     * Customizer cache keyed by new-type options object; commitChanges empties it so a later visit
     * builds fresh editors.
     */
    private Map<Object,JComponent> customizers = new HashMap<>();
    /**
     * Import model of the single selected right-list entry, or null; getErrorMessage checks its
     * new type first, and the type combo writes the chosen type into it.
     */
    private FieldImportModel activeModel;
    /**
     * Listener currently attached to missingValuesTF and bound to one ExistingFieldModel; it is
     * replaced whenever another field is shown so typed defaults never reach a field shown
     * earlier.
     */
    private MissingValuesDocListener missingValuesDocListener;
    /**
     * Display labels keyed by ImportAction name plus two extra keys; read through findActionLabel.
     */
    private Map<String,String> actionLabels;
    /**
     * Single mapping state behind both lists and all the action buttons.
     */
    private WhatToDoModel whatToDoModel;
    /**
     * Holder set as the settingsScrollPane view; its center content is swapped between
     * customizers, missingValuesPanel and messagePanel.
     */
    private JPanel settingsPanel;
    
    /**
     * Creates new form QuickImportVisualPanel2
     */
    public QuickImportVisualPanel2() {
        // initComponents must run first because it creates settingsScrollPane, which receives
        // settingsPanel below.
        initComponents();
        initLabels();
        settingsPanel = new JPanel();
        settingsPanel.setLayout(new BorderLayout());
        this.settingsScrollPane.setViewportView(settingsPanel);
        // The model stays empty until setWizardDescriptor supplies the field collections through
        // updateData.
        whatToDoModel = new WhatToDoModel();
    }
    
    /**
     * Maps each ImportAction's toString value, and the extra keys "AUTO_FIELD" and
     * "UNMAPED_FIELD", to a localized label.
     */
    private void initLabels() {
        actionLabels = new HashMap<>();
        actionLabels.put(FieldImportModel.ImportAction.CREATE_NEW_FIELD.toString(),NbBundle.getMessage(QuickImportVisualPanel2.class, "ACTN_createNewField"));
        actionLabels.put(FieldImportModel.ImportAction.DO_NOT_IMPORT.toString(),NbBundle.getMessage(QuickImportVisualPanel2.class, "ACTN_doNotImport"));
        actionLabels.put(FieldImportModel.ImportAction.USE_EXISTING_FIELD.toString(),NbBundle.getMessage(QuickImportVisualPanel2.class, "ACTN_useExistField"));
        actionLabels.put(FieldImportModel.ImportAction.USE_FOR_MERGE.toString(),NbBundle.getMessage(QuickImportVisualPanel2.class, "ACTN_useForMerge"));
        actionLabels.put("AUTO_FIELD",NbBundle.getMessage(QuickImportVisualPanel2.class, "ACTN_autoGenField"));
        actionLabels.put("UNMAPED_FIELD",NbBundle.getMessage(QuickImportVisualPanel2.class, "ACTN_unmappedField"));
    }
    /**
     * Turns the merge-mode label and radio buttons on or off together and resets the mode:
     * enabling selects merge, disabling selects add, and mergeRbActionPerformed then writes the
     * chosen mode to the wizard. The early return keeps the user's chosen mode when another merge
     * key is added while the options are already enabled.
     */
    private void enabledMergeOptions(boolean enable) {
        if(enable == this.mergeModeLbl.isEnabled())
            return;
        this.mergeModeLbl.setEnabled(enable);
        this.mergeRb.setEnabled(enable);
        this.mergeAndAddRb.setEnabled(enable);
        this.addRb.setEnabled(enable);
        if(enable) {
            this.mergeRb.setSelected(true);
        } else {
            this.addRb.setSelected(true);
        }
        // Passing null is enough because the handler only reads the radio buttons, not the event.
        mergeRbActionPerformed(null);
    }
    
    /**
     * Falls back to the key itself, so an unknown action name is shown as its raw text.
     */
    public String findActionLabel(String actionName) {
        if(actionLabels.containsKey(actionName))
            return actionLabels.get(actionName);
        else
            return actionName;
    }
    
    /**
     * Returns the localized step title instead of the component's name, which the wizard shows for
     * this step.
     */
    @Override
    public String getName() {
        return NbBundle.getMessage(QuickImportVisualPanel2.class, "TITLE_panel2");
    }
    
    /**
     * Typed accessors over wizard properties; the casts assume these property types, and a
     * property never set yields null.
     */
    private Parser getParser() {
        return (Parser) this.wizardDescriptor.getProperty("parser");
    }

    private DFEntity getEntity() {
        return (DFEntity) this.wizardDescriptor.getProperty("entity");
    }

    /**
     * Read on each call, so validation always sees the collections currently held by the
     * descriptor.
     */
    private Collection<ExistingFieldModel> getDbFieldsModels() {
        return (Collection<ExistingFieldModel>) this.wizardDescriptor.getProperty("dbFields");
    }
    
    private Collection<FieldImportModel> getFileFieldsModels() {
        return (Collection<FieldImportModel>) this.wizardDescriptor.getProperty("fileFields");
    }
    
    /**
     * Returns the first error found, or null when the mapping is valid. The active model is
     * checked first so its own option message is shown word for word; validateFieldNewTypes then
     * gives a general message for invalid types and names any duplicate, followed by the
     * structure-field rule and the merge-key rule.
     */
    public String getErrorMessage() {
        if(activeModel != null && activeModel instanceof FieldImportModel) {
            FieldImportModel model = activeModel;
            if(model.getAction() == ImportAction.CREATE_NEW_FIELD) {
                DFNewType<DFField> nt = model.getPreferredNewType();
                // Choosing to create a field without any chosen type is itself an error for the
                // active entry.
                if(nt == null)
                    return NbBundle.getMessage(QuickImportVisualPanel2.class, "ERR_QuickImportVisualPanel2.NoNewField");
                
                String err =  nt.getOptions().getErrorMessage();
                if(err != null) {
                    return err;
                }
            }
        }
        String err = validateFieldNewTypes();
        if(err != null) {
            return err;
        }
        err = validateExistingFields();
        if(err != null) {
            return err;
        }
        err = validateMergeFields();
        if(err != null) {
            return err;
        }
        
        return null;
    }
    
    /**
     * Existing-field validation is the structure-field rule alone.
     */
    private String validateExistingFields() {
        return validateStructureField();
    }
    /**
     * For a structure entity at least one file field must be mapped with USE_EXISTING_FIELD to a
     * field carrying DFFieldStructureCapability; choosing any merge key skips the rule entirely.
     */
    private String validateStructureField() {
        if(isMergeSelected()) {
            return null;
        }
        if(DFEntities.isStructureEntity(getEntity())) {
            boolean found = false;
            for(FieldImportModel model : getFileFieldsModels()) {
                if(model.getAction() != ImportAction.USE_EXISTING_FIELD)
                    continue;
                ExistingFieldModel dbFieldModel = model.getMappedField();
                if(dbFieldModel != null 
                        && DIFUtilities.findCapability(dbFieldModel.getField(), 
                        DFFieldStructureCapability.class) != null) {
                    found = true;
                    break;
                }
            }
            if(!found) {
                // The message key depends on whether the entity was created in this wizard, read
                // with FALSE as the default when the property is absent.
                boolean newEntityCreated = (Boolean) Wizards.getWDProperty(wizardDescriptor, "newEntityCreated", Boolean.FALSE);
                return newEntityCreated 
                        ? NbBundle.getMessage(QuickImportVisualPanel2.class, "ERR_structureFieldNotMapped")
                        : NbBundle.getMessage(QuickImportVisualPanel2.class, "ERR_mapStructureFieldOrMerge");
            }
        }
        return null;
    }
    
    /**
     * With a merge key chosen, at least one file field must also carry data, either mapped to an
     * existing field or created new; a merge key alone yields ERR_mergeNoField.
     */
    private String validateMergeFields() {
        if(!isMergeSelected())
            return null;
        for(FieldImportModel fim : getFileFieldsModels()) {
            ImportAction action = fim.getAction();
            if(action == ImportAction.USE_EXISTING_FIELD || action == ImportAction.CREATE_NEW_FIELD)
                return null;
        }
        return NbBundle.getMessage(QuickImportVisualPanel2.class, "ERR_mergeNoField");
    }


    /**
     * True if any file field is the merge key; an empty collection gives false.
     */
    private boolean isMergeSelected() {
        for(FieldImportModel model : getFileFieldsModels()) {
            if(model.getAction() == ImportAction.USE_FOR_MERGE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks every CREATE_NEW_FIELD model against the others in one pass. Field names and column
     * names are compared upper-cased in two separate sets, so 'Name' and 'NAME' collide, and two
     * new fields each having a column 'ID' collide even when their field names differ. Models with
     * no chosen type are skipped.
     */
    private String validateFieldNewTypes() {
        Set<String> fieldNames = new HashSet<>();
        Set<String> columnNames = new HashSet<>();
        
        for(FieldImportModel model : getFileFieldsModels()) {
            if(model.getAction() == ImportAction.CREATE_NEW_FIELD) {
                DFNewType<DFField> nt = model.getPreferredNewType();
                if(nt == null)
                    continue;

                // The cast expects every chosen new type to carry NewDBField options.
                NewDBField nto = (NewDBField) nt.getOptions();
                String err =  nto.getErrorMessage();
                if(err != null) {
                    return NbBundle.getMessage(QuickImportVisualPanel2.class, "ERR_QuickImportVisualPanel2.FieldInvalid");
                }

                String fldName = nto.getNewDFItemName();
                if(fieldNames.contains(fldName.toUpperCase())) {
                    return NbBundle.getMessage(QuickImportVisualPanel2.class, "ERR_QuickImportVisualPanel2.DuplicateField", fldName);
                }

                fieldNames.add(fldName.toUpperCase());
                DBColumnInfo[] cols = nto.getColumns();
                for(int i=0;i<cols.length;i++) {
                    String col = cols[i].getColumnName();
                    if(columnNames.contains(col.toUpperCase())) {
                        return NbBundle.getMessage(QuickImportVisualPanel2.class, "ERR_QuickImportVisualPanel2.DuplicateColumn", col);
                    }
                    columnNames.add(col.toUpperCase());
                }
            }
        }

        return null;
    }
    
    /**
     * Per-entry form of the same checks, used by the renderer: returns the type's own option
     * error, otherwise the first other new field whose name equals this one ignoring case, or
     * whose columns share a name with any of this type's columns. The identity test skips the type
     * itself; the nested loop compares each column pair, so 2 and 3 columns give 6 comparisons.
     */
    private String validateMyNewType(DFNewType<DFField> myNT) {
        NewDBField myNTO = (NewDBField) myNT.getOptions();
        String msg = myNTO.getErrorMessage();
        if(msg != null) {
            return msg;
        }

        for(FieldImportModel model : getFileFieldsModels()) {
            if(model.getAction() == ImportAction.CREATE_NEW_FIELD) {
                DFNewType<DFField> nt = model.getPreferredNewType();
                if(nt == myNT) {
                    continue;
                } else {
                    if(nt == null)
                        continue;
                }
                NewDBField nto = (NewDBField) nt.getOptions();
                String fldName = nto.getNewDFItemName();
                if(myNTO.getNewDFItemName().equalsIgnoreCase(fldName)) {
                    return NbBundle.getMessage(QuickImportVisualPanel2.class, "ERR_duplicateFieldNames", myNTO.getNewDFItemName());
                }
                DBColumnInfo[] myCols = myNTO.getColumns();
                DBColumnInfo[] cols = nto.getColumns();
                for(int i=0;i<myCols.length;i++) {
                    String myCol = myCols[i].getColumnName();
                    for(int j=0;j<cols.length;j++) {
                        String col = cols[j].getColumnName();
                        if(myCol.equalsIgnoreCase(col)) {
                            return NbBundle.getMessage(QuickImportVisualPanel2.class, "ERR_duplicateColumnNames", myCol);
                        }
                    }
                }
            }
        }

        return null;
    }
    
    /**
     * Entry point from the wizard: stores the descriptor and loads the field collections into both
     * lists, so it must precede any user action.
     */
    public void setWizardDescriptor(WizardDescriptor wd) {
        this.wizardDescriptor = wd;
        updateData();
    }
    
    /**
     * Called when leaving the step: detaches the error-message listener, applies the shown
     * customizer's pending edits, then drops the cached customizers.
     */
    public void commitChanges() {
        ntPCL.clear();
        commitFieldNewTypesChanges();
        customizers.clear();
    }

    /**
     * Only the first DFCustomizer placed directly in settingsPanel is applied; message,
     * missing-value and type-selector contents are plain panels, so nothing is applied while they
     * are shown.
     */
    private void commitFieldNewTypesChanges() {
       if(settingsPanel.getComponentCount() > 0) {
           Component[] components = settingsPanel.getComponents();
           for(int i=0;i<components.length;i++) {
               if(components[i] instanceof DFCustomizer) {
                   ((DFCustomizer) components[i]).applyChanges();
                   return;
               }
           }
       }
    }
    
    /**
     * Fills the shared model and gives each list a fresh view model registered on it; both views
     * then rebuild on each change event.
     */
    private void updateData() {
        whatToDoModel.setData(getFileFieldsModels(), getDbFieldsModels());
        this.includedJL.setModel(new DBViewModel(whatToDoModel));
        this.excludedJL.setModel(new FileViewModel(whatToDoModel));
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Builds and lays out all child components. fieldTypePanel, missingValuesPanel and
        // messagePanel are created here but not added to this form; settingsPanel shows them on
        // demand.
        fieldTypePanel = new javax.swing.JPanel();
        fieldTypeLbl = new javax.swing.JLabel();
        fieldCombo = new javax.swing.JComboBox<DFNewType<DFField>>();
        missingValuesPanel = new javax.swing.JPanel();
        missingValuesTF = new javax.swing.JTextField();
        jLabel1 = new javax.swing.JLabel();
        noFieldsPanel = new javax.swing.JPanel();
        noFieldsLabel = new javax.swing.JLabel();
        messagePanel = new javax.swing.JPanel();
        messageL = new javax.swing.JLabel();
        mergeButtonGroup = new javax.swing.ButtonGroup();
        jSplitPane1 = new javax.swing.JSplitPane();
        topPanel = new javax.swing.JPanel();
        excludedP = new javax.swing.JPanel();
        excludedJSP = new javax.swing.JScrollPane();
        excludedJL = new javax.swing.JList();
        // Selection in the file list refreshes the buttons and shows a prompt, see
        // FileFieldsListListener.
        excludedJL.addListSelectionListener(new FileFieldsListListener());
        buttonP = new javax.swing.JPanel();
        moveUpB = new javax.swing.JButton();
        includeB = new javax.swing.JButton();
        mapB = new javax.swing.JButton();
        excludeB = new javax.swing.JButton();
        mergeB = new javax.swing.JButton();
        moveDownB = new javax.swing.JButton();
        includedP = new javax.swing.JPanel();
        includedJSP = new javax.swing.JScrollPane();
        includedJL = new javax.swing.JList();
        // Selection in the database list drives the settings pane, see DBFieldsListListener.
        includedJL.addListSelectionListener(new DBFieldsListListener());
        bottomPanel = new javax.swing.JPanel();
        settingsScrollPane = new javax.swing.JScrollPane();
        mergeRb = new javax.swing.JRadioButton();
        mergeAndAddRb = new javax.swing.JRadioButton();
        addRb = new javax.swing.JRadioButton();
        mergeModeLbl = new javax.swing.JLabel();

        fieldTypePanel.setMinimumSize(new java.awt.Dimension(100, 45));
        fieldTypePanel.setPreferredSize(new java.awt.Dimension(150, 45));

        fieldTypeLbl.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        org.openide.awt.Mnemonics.setLocalizedText(fieldTypeLbl, org.openide.util.NbBundle.getMessage(QuickImportVisualPanel2.class, "LBL_newFieldType")); // NOI18N
        fieldTypeLbl.setMinimumSize(new java.awt.Dimension(105, 25));
        fieldTypeLbl.setPreferredSize(new java.awt.Dimension(105, 25));

        fieldCombo.setFont(new java.awt.Font("Dialog", 0, 10)); // NOI18N
        // Renders each DFNewType by its name with its cached icon.
        fieldCombo.setRenderer(new NewTypesListCellRenderer());
        // Choosing a type in the combo stores it on activeModel and shows that type's customizer.
        fieldCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fieldComboActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout fieldTypePanelLayout = new javax.swing.GroupLayout(fieldTypePanel);
        fieldTypePanel.setLayout(fieldTypePanelLayout);
        fieldTypePanelLayout.setHorizontalGroup(
            fieldTypePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(fieldTypePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(fieldTypeLbl, javax.swing.GroupLayout.PREFERRED_SIZE, 105, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(3, 3, 3)
                .addComponent(fieldCombo, 0, 124, Short.MAX_VALUE)
                .addContainerGap())
        );
        fieldTypePanelLayout.setVerticalGroup(
            fieldTypePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(fieldTypePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(fieldTypePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(fieldTypeLbl, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(fieldCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Detaches the missing-values listener when this panel leaves the component tree, as
        // happens when settingsPanel.removeAll swaps in another editor.
        missingValuesPanel.addAncestorListener(new javax.swing.event.AncestorListener() {
            public void ancestorMoved(javax.swing.event.AncestorEvent evt) {
            }
            public void ancestorAdded(javax.swing.event.AncestorEvent evt) {
            }
            public void ancestorRemoved(javax.swing.event.AncestorEvent evt) {
                missingValuesPanelAncestorRemoved(evt);
            }
        });

        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("com/im/ijc/io/quickimport/Bundle"); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, bundle.getString("MSG_missingValues")); // NOI18N

        javax.swing.GroupLayout missingValuesPanelLayout = new javax.swing.GroupLayout(missingValuesPanel);
        missingValuesPanel.setLayout(missingValuesPanelLayout);
        missingValuesPanelLayout.setHorizontalGroup(
            missingValuesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(missingValuesPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(missingValuesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(missingValuesTF, javax.swing.GroupLayout.PREFERRED_SIZE, 127, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        missingValuesPanelLayout.setVerticalGroup(
            missingValuesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(missingValuesPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addGap(3, 3, 3)
                .addComponent(missingValuesTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        noFieldsLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        org.openide.awt.Mnemonics.setLocalizedText(noFieldsLabel, org.openide.util.NbBundle.getMessage(QuickImportVisualPanel2.class, "LBL_noFieldsFound")); // NOI18N
        noFieldsLabel.setEnabled(false);

        javax.swing.GroupLayout noFieldsPanelLayout = new javax.swing.GroupLayout(noFieldsPanel);
        noFieldsPanel.setLayout(noFieldsPanelLayout);
        noFieldsPanelLayout.setHorizontalGroup(
            noFieldsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(noFieldsLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 245, Short.MAX_VALUE)
        );
        noFieldsPanelLayout.setVerticalGroup(
            noFieldsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(noFieldsLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
        );

        messageL.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        org.openide.awt.Mnemonics.setLocalizedText(messageL, org.openide.util.NbBundle.getMessage(QuickImportVisualPanel2.class, "LBL_QuickImportVisualPanel2_messageL")); // NOI18N

        javax.swing.GroupLayout messagePanelLayout = new javax.swing.GroupLayout(messagePanel);
        messagePanel.setLayout(messagePanelLayout);
        messagePanelLayout.setHorizontalGroup(
            messagePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, messagePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(messageL, javax.swing.GroupLayout.DEFAULT_SIZE, 327, Short.MAX_VALUE)
                .addContainerGap())
        );
        messagePanelLayout.setVerticalGroup(
            messagePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(messagePanelLayout.createSequentialGroup()
                .addGap(37, 37, 37)
                .addComponent(messageL)
                .addContainerGap(48, Short.MAX_VALUE))
        );

        setMinimumSize(new java.awt.Dimension(450, 450));
        setPreferredSize(new java.awt.Dimension(460, 450));

        // In a vertical split the 'left' component is the top half with the two lists and the
        // 'bottom' one holds the settings pane.
        jSplitPane1.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        jSplitPane1.setPreferredSize(new java.awt.Dimension(382, 400));

        topPanel.setPreferredSize(new java.awt.Dimension(0, 200));

        excludedP.setBorder(javax.swing.BorderFactory.createTitledBorder(bundle.getString("LBL_fileFields"))); // NOI18N
        excludedP.setLayout(new java.awt.BorderLayout());

        // File fields are drawn greyed out once they have any action other than DO_NOT_IMPORT.
        excludedJL.setCellRenderer(new FileFieldListCellRenderer());
        // Double-click includes the field only when the Add button's rule would allow it.
        excludedJL.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                excludedJLMouseClicked(evt);
            }
        });
        excludedJSP.setViewportView(excludedJL);

        excludedP.add(excludedJSP, java.awt.BorderLayout.CENTER);

        org.openide.awt.Mnemonics.setLocalizedText(moveUpB, org.openide.util.NbBundle.getMessage(QuickImportVisualPanel2.class, "BTN_moveUp")); // NOI18N
        // All action buttons start disabled; fixActions enables them from the current selections.
        moveUpB.setEnabled(false);
        moveUpB.setMargin(new java.awt.Insets(1, 2, 1, 2));
        moveUpB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                moveUpBActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(includeB, org.openide.util.NbBundle.getMessage(QuickImportVisualPanel2.class, "BTN_add")); // NOI18N
        includeB.setEnabled(false);
        includeB.setMargin(new java.awt.Insets(1, 2, 1, 2));
        includeB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                includeBActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(mapB, org.openide.util.NbBundle.getMessage(QuickImportVisualPanel2.class, "BTN_map")); // NOI18N
        mapB.setEnabled(false);
        mapB.setMargin(new java.awt.Insets(1, 2, 1, 2));
        mapB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mapBActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(excludeB, org.openide.util.NbBundle.getMessage(QuickImportVisualPanel2.class, "BTN_remove")); // NOI18N
        excludeB.setEnabled(false);
        excludeB.setMargin(new java.awt.Insets(1, 2, 1, 2));
        excludeB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                excludeBActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(mergeB, org.openide.util.NbBundle.getMessage(QuickImportVisualPanel2.class, "BTN_merge")); // NOI18N
        mergeB.setEnabled(false);
        mergeB.setMargin(new java.awt.Insets(1, 2, 1, 2));
        mergeB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mergeBActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(moveDownB, org.openide.util.NbBundle.getMessage(QuickImportVisualPanel2.class, "BTN_moveDown")); // NOI18N
        moveDownB.setEnabled(false);
        moveDownB.setMargin(new java.awt.Insets(1, 2, 1, 2));
        moveDownB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                moveDownBActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout buttonPLayout = new javax.swing.GroupLayout(buttonP);
        buttonP.setLayout(buttonPLayout);
        buttonPLayout.setHorizontalGroup(
            buttonPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(includeB, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(mergeB, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(mapB, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(excludeB, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(moveUpB, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(moveDownB, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        buttonPLayout.setVerticalGroup(
            buttonPLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(buttonPLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(includeB)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(mergeB)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(mapB)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(excludeB)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(moveUpB)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(moveDownB)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        includedP.setBorder(javax.swing.BorderFactory.createTitledBorder(bundle.getString("LBL_dbFields"))); // NOI18N
        includedP.setLayout(new java.awt.BorderLayout());

        // The right list mixes unmapped ExistingFieldModels with FieldImportModels for mapped,
        // merged or new fields, so it needs a renderer that handles each kind.
        includedJL.setCellRenderer(new UniversalListCellRenderer());
        includedJL.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                includedJLMouseClicked(evt);
            }
        });
        includedJSP.setViewportView(includedJL);

        includedP.add(includedJSP, java.awt.BorderLayout.CENTER);

        javax.swing.GroupLayout topPanelLayout = new javax.swing.GroupLayout(topPanel);
        topPanel.setLayout(topPanelLayout);
        topPanelLayout.setHorizontalGroup(
            topPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(topPanelLayout.createSequentialGroup()
                .addComponent(excludedP, javax.swing.GroupLayout.DEFAULT_SIZE, 122, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(buttonP, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(includedP, javax.swing.GroupLayout.DEFAULT_SIZE, 214, Short.MAX_VALUE))
        );
        topPanelLayout.setVerticalGroup(
            topPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(excludedP, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(buttonP, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(includedP, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        jSplitPane1.setLeftComponent(topPanel);

        bottomPanel.setMinimumSize(new java.awt.Dimension(100, 150));
        bottomPanel.setPreferredSize(new java.awt.Dimension(150, 225));
        bottomPanel.setLayout(new java.awt.BorderLayout());

        // Zero sizes let the split pane shrink the settings area freely.
        settingsScrollPane.setMinimumSize(new java.awt.Dimension(0, 0));
        settingsScrollPane.setPreferredSize(new java.awt.Dimension(0, 0));
        bottomPanel.add(settingsScrollPane, java.awt.BorderLayout.CENTER);

        jSplitPane1.setBottomComponent(bottomPanel);

        // The three mode buttons share one group and one handler, so at most one is selected and
        // each click rewrites "mergeMode".
        mergeButtonGroup.add(mergeRb);
        org.openide.awt.Mnemonics.setLocalizedText(mergeRb, org.openide.util.NbBundle.getMessage(QuickImportVisualPanel2.class, "mergeRbLbl")); // NOI18N
        mergeRb.setEnabled(false);
        mergeRb.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mergeRbActionPerformed(evt);
            }
        });

        mergeButtonGroup.add(mergeAndAddRb);
        org.openide.awt.Mnemonics.setLocalizedText(mergeAndAddRb, org.openide.util.NbBundle.getMessage(QuickImportVisualPanel2.class, "mergeAndAddRbLbl")); // NOI18N
        mergeAndAddRb.setEnabled(false);
        mergeAndAddRb.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mergeRbActionPerformed(evt);
            }
        });

        mergeButtonGroup.add(addRb);
        // Add is the first selection so one button is always selected and mergeRbActionPerformed
        // never reaches its assertion.
        addRb.setSelected(true);
        org.openide.awt.Mnemonics.setLocalizedText(addRb, org.openide.util.NbBundle.getMessage(QuickImportVisualPanel2.class, "addRbLbl")); // NOI18N
        addRb.setEnabled(false);
        addRb.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mergeRbActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(mergeModeLbl, org.openide.util.NbBundle.getMessage(QuickImportVisualPanel2.class, "mergeModeLbl")); // NOI18N
        // Mode controls start disabled; enabledMergeOptions turns them on once a merge key is set.
        mergeModeLbl.setEnabled(false);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(mergeModeLbl)
                        .addGap(18, 18, 18)
                        .addComponent(mergeRb)
                        .addGap(18, 18, 18)
                        .addComponent(mergeAndAddRb)
                        .addGap(18, 18, 18)
                        .addComponent(addRb)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(jSplitPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 440, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jSplitPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 402, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(mergeRb)
                    .addComponent(mergeAndAddRb)
                    .addComponent(addRb)
                    .addComponent(mergeModeLbl))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Moves one selected new field a place later in creation order, then reselects it and scrolls
     * to it so it remains the selection after the list is rebuilt.
     */
    private void moveDownBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_moveDownBActionPerformed
        Object[] dbSelections = this.includedJL.getSelectedValues();
        if(dbSelections != null && dbSelections.length == 1) {
            if(dbSelections[0] instanceof FieldImportModel) {
                whatToDoModel.moveDown((FieldImportModel) dbSelections[0]);
                this.includedJL.setSelectedValue((FieldImportModel) dbSelections[0], true);
            }
        }
    }//GEN-LAST:event_moveDownBActionPerformed

    /**
     * Moves one selected new field a place earlier in creation order, then reselects it and
     * scrolls to it so it remains the selection after the list is rebuilt.
     */
    private void moveUpBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_moveUpBActionPerformed
        Object[] dbSelections = this.includedJL.getSelectedValues();
        if(dbSelections != null && dbSelections.length == 1) {
            if(dbSelections[0] instanceof FieldImportModel) {
                whatToDoModel.moveUp((FieldImportModel) dbSelections[0]);
                this.includedJL.setSelectedValue((FieldImportModel) dbSelections[0], true);
            }
        }
    }//GEN-LAST:event_moveUpBActionPerformed

    /**
     * Needs exactly one file field and one unmapped existing field selected. The file field
     * becomes the merge key mapped to that field, the right list shows it in the field's place,
     * and the mode controls are enabled with merge preselected.
     */
    private void mergeBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mergeBActionPerformed
        Object[] fileSelections = this.excludedJL.getSelectedValues();
        Object[] dbSelections = this.includedJL.getSelectedValues();
        if(fileSelections != null && fileSelections.length == 1
                && fileSelections[0] instanceof FieldImportModel
                && dbSelections != null && dbSelections.length == 1
                && dbSelections[0] instanceof ExistingFieldModel) {
            ExistingFieldModel fm = (ExistingFieldModel) dbSelections[0];
            FieldImportModel m = (FieldImportModel) fileSelections[0];
            m.setAction(FieldImportModel.ImportAction.USE_FOR_MERGE);
            m.setMappedField(fm);
            whatToDoModel.mapField(m);
            enabledMergeOptions(true);
        }
    }//GEN-LAST:event_mergeBActionPerformed

    private void mapBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mapBActionPerformed
        Object[] fileSelections = this.excludedJL.getSelectedValues();
        Object[] dbSelections = this.includedJL.getSelectedValues();
        if(fileSelections != null && fileSelections.length == 1
                && fileSelections[0] instanceof FieldImportModel
                && dbSelections != null && dbSelections.length == 1
                && dbSelections[0] instanceof ExistingFieldModel) {
            ExistingFieldModel fm = (ExistingFieldModel) dbSelections[0];
            if(fm.getField().getRequired() != DFField.Required.AUTO) {
                FieldImportModel m = (FieldImportModel) fileSelections[0];
                m.setAction(FieldImportModel.ImportAction.USE_EXISTING_FIELD);
                m.setMappedField(fm);
                whatToDoModel.mapField(m);
            }
        }
    }//GEN-LAST:event_mapBActionPerformed

    /**
     * Each selected file field becomes a new field appended to the creation order; entries that
     * are not import models are ignored.
     */
    private void includeBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_includeBActionPerformed
        Object[] selections = this.excludedJL.getSelectedValues();
        if(selections != null && selections.length > 0) {
            for(int i=0;i<selections.length;i++) {
                if(selections[i] instanceof FieldImportModel) {
                    whatToDoModel.includeField((FieldImportModel) selections[i]);
                }
            }
        }
    }//GEN-LAST:event_includeBActionPerformed

    /**
     * Releases each selected import model's mapping or new field and marks it DO_NOT_IMPORT. After
     * each release all file fields are rescanned, and once no merge key remains the mode controls
     * are disabled, which resets the mode to add.
     */
    private void excludeBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_excludeBActionPerformed
        Object[] selections = this.includedJL.getSelectedValues();
        if(selections != null && selections.length > 0) {
            for(int i=0;i<selections.length;i++) {
                if(selections[i] instanceof FieldImportModel) {
                    whatToDoModel.excludeField((FieldImportModel) selections[i]);
                    // disable the merge options when no file field is used for merge any more
                    boolean isMerge = false;
                    for(FieldImportModel fim : whatToDoModel.allFileFields) {
                        if(fim.getAction() == ImportAction.USE_FOR_MERGE) {
                            isMerge = true;
                            break;
                        }
                    }
                    if(!isMerge) {
                        enabledMergeOptions(false);
                    }
                }
            }
        }
    }//GEN-LAST:event_excludeBActionPerformed

    /**
     * Also runs when settingsPanel drops missingValuesPanel, so the listener and the field model
     * it holds are released.
     */
    private void missingValuesPanelAncestorRemoved(javax.swing.event.AncestorEvent evt) {//GEN-FIRST:event_missingValuesPanelAncestorRemoved
        if(missingValuesDocListener != null) {
            missingValuesTF.getDocument().removeDocumentListener(missingValuesDocListener);
            missingValuesDocListener = null;
        }
    }//GEN-LAST:event_missingValuesPanelAncestorRemoved

    /**
     * Passes the combo selection on; non-type entries such as the 'none' placeholder are ignored
     * further down.
     */
    private void fieldComboActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_fieldComboActionPerformed
       Object selection = fieldCombo.getSelectedItem();
       updateFieldComboSelctionChanged(selection);
    }//GEN-LAST:event_fieldComboActionPerformed

    /**
     * Double-click reuses the Add button's rule so it cannot include a field the button would
     * refuse.
     */
    private void excludedJLMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_excludedJLMouseClicked
        if(evt.getClickCount() == 2 && getIncludeEnabled()) {
            includeBActionPerformed(null);
        }
    }//GEN-LAST:event_excludedJLMouseClicked

    /**
     * Double-click reuses the Remove button's rule so it cannot release an entry the button would
     * refuse.
     */
    private void includedJLMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_includedJLMouseClicked
        if(evt.getClickCount() == 2 && getExcludeEnabled()) {
            excludeBActionPerformed(null);
        }
    }//GEN-LAST:event_includedJLMouseClicked

    /**
     * Translates the selected radio button into a MergeMode and stores it as "mergeMode"; the
     * button group and its first selection ensure one branch matches.
     */
    private void mergeRbActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mergeRbActionPerformed
        MergeMode mergeMode;
        if(mergeRb.isSelected()) {
            mergeMode = MergeMode.MERGE;
        } else if(mergeAndAddRb.isSelected()) {
            mergeMode = MergeMode.MERGE_AND_ADD;
        } else if(addRb.isSelected()) {
            mergeMode = MergeMode.ADD;
        } else {
            throw new AssertionError();
        }
        wizardDescriptor.putProperty("mergeMode", mergeMode);
    }//GEN-LAST:event_mergeRbActionPerformed
    private javax.swing.JPanel bottomPanel;
    private javax.swing.JPanel buttonP;
    private javax.swing.JButton excludeB;
    /**
     * Left list: all file fields, rendered by FileFieldListCellRenderer.
     */
    private javax.swing.JList excludedJL;
    private javax.swing.JScrollPane excludedJSP;
    private javax.swing.JPanel excludedP;
    private javax.swing.JComboBox<DFNewType<DFField>> fieldCombo;
    private javax.swing.JLabel fieldTypeLbl;
    private javax.swing.JPanel fieldTypePanel;
    private javax.swing.JButton includeB;
    /**
     * Right list: existing fields shown with their mappings, followed by the fields to create.
     */
    private javax.swing.JList includedJL;
    private javax.swing.JScrollPane includedJSP;
    private javax.swing.JPanel includedP;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JButton mapB;
    private javax.swing.JRadioButton mergeAndAddRb;
    private javax.swing.JButton mergeB;
    private javax.swing.ButtonGroup mergeButtonGroup;
    private javax.swing.JLabel mergeModeLbl;
    private javax.swing.JRadioButton mergeRb;
    private javax.swing.JLabel messageL;
    private javax.swing.JPanel messagePanel;
    private javax.swing.JPanel missingValuesPanel;
    private javax.swing.JTextField missingValuesTF;
    private javax.swing.JButton moveDownB;
    private javax.swing.JButton moveUpB;
    private javax.swing.JLabel noFieldsLabel;
    private javax.swing.JPanel noFieldsPanel;
    private javax.swing.JRadioButton addRb;
    private javax.swing.JScrollPane settingsScrollPane;
    private javax.swing.JPanel topPanel;
    // End of variables declaration//GEN-END:variables


    private Image findImage(Object bean) {
       // Icons are cached per bean; a null result is stored too but looks like a miss, so it is
       // searched again on the next call.
       Image image = images.get(bean);
       if(image == null) {
            image = CommonImageUtilities.findIcon(bean);
            images.put(bean, image);
       }
       return image;
    }
    
    /**
     * One listener reused for whichever new type is being edited; it is cleared on each selection
     * change and on commit so it never stays attached to a type no longer shown.
     */
    NewTypePCL ntPCL = new NewTypePCL();
    
    /**
     * Forwards the options' errorMessage changes as this panel's own errorMessage event and
     * repaints the right list so the entry's warning icon and red text follow the new state.
     */
    class NewTypePCL implements PropertyChangeListener {

        DFNewType<DFField> nt;
        
        public void propertyChange(PropertyChangeEvent evt) {
            if("errorMessage".equals(evt.getPropertyName())) {
                firePropertyChange("errorMessage", evt.getOldValue(), evt.getNewValue());
                includedJL.repaint();
            }
        }
        
        /**
         * Clears first, so at most one options object is observed at a time even if addTo runs
         * twice for the same type.
         */
        protected void addTo(DFNewType<DFField> nt) {
            clear();
            nt.getOptions().addPropertyChangeListener(this);
            this.nt = nt;
        }
        
        protected void clear() {
            if(nt != null) {
                nt.getOptions().removePropertyChangeListener(this);
            }
            nt = null;
        }
        
    }

    /**
     * Shows the file field's source name; only fields still at DO_NOT_IMPORT are drawn enabled, so
     * used fields look greyed but can still be selected.
     */
    class FileFieldListCellRenderer extends DefaultListCellRenderer {

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Component c = null;
            boolean enable = false;
            String name = null;
            if (value instanceof FieldImportModel) {
                FieldImportModel fim = (FieldImportModel) value;
                name = fim.getSourceName();
                switch (fim.getAction()) {
                    case CREATE_NEW_FIELD:
                        enable = false;
                        break;
                    case USE_EXISTING_FIELD:
                        enable = false;
                        break;
                    case USE_FOR_MERGE:
                        enable = false;
                        break;
                    case DO_NOT_IMPORT:
                        enable = true;
                        break;
                    default:
                        c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                        break;
                }
            }
            // Values that are not import models fall back to their toString.
            if (name == null) {
                name = value.toString();
            }
            c = super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
            if (c instanceof JLabel) {
                JLabel label = (JLabel) c;
                label.setEnabled(enable);
            }
            return c;
        }
    }
    
    /**
     * Combo renderer: a type's name plus its cached icon; other values such as the 'none' text get
     * no icon.
     */
    class NewTypesListCellRenderer extends DefaultListCellRenderer {

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Component c = null;
            Image img = null;
            if(value instanceof DFNewType) {
                DFNewType fieldNewType = (DFNewType) value;
                c = super.getListCellRendererComponent(list, fieldNewType.getName(), index, isSelected, cellHasFocus);
                img = findImage(fieldNewType);
            } else {
                c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
            if(c instanceof JLabel) {
                JLabel label = (JLabel) c;
                Icon icon = null;
                if(img != null) {
                    icon = new  ImageIcon(img);
                }
                label.setIcon(icon);
            }
            return c;
        }
        
    }

    /**
     * Paints each right-list entry with a composite icon made of an action overlay (imported,
     * merged, new or blank) and the field or type icon.
     */
    class UniversalListCellRenderer extends DefaultListCellRenderer {

        private Image importedFieldImage;
        private Image mergedFieldImage;
        private Image newFieldImage;
        private Image blankFieldImage;
        private Image warningImage;
        
        /**
         * The images are loaded once per renderer instance from classpath resources.
         */
        UniversalListCellRenderer() {
            importedFieldImage = ImageUtilities.loadImage("com/im/ijc/io/resources/field-imported.gif");
            mergedFieldImage = ImageUtilities.loadImage("com/im/ijc/io/resources/field-merged.gif");
            newFieldImage = ImageUtilities.loadImage("com/im/ijc/io/resources/field-new.gif");
            blankFieldImage = ImageUtilities.loadImage("com/im/ijc/io/resources/field-blank.gif");
            warningImage = ImageUtilities.loadImage("com/im/df/resources/icons/warning.png");
        }
        
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Component c = null;
            Image fieldImage = null;
            Image actionImage = null;
            // Labels for ImportAction values come from findActionLabel.
            if (value instanceof ImportAction) {
                c = super.getListCellRendererComponent(list, findActionLabel(value.toString()), index, isSelected, cellHasFocus);
            } else if(value instanceof DFNewType) {
                DFNewType fieldNewType = (DFNewType) value;
                c = super.getListCellRendererComponent(list, fieldNewType.getName(), index, isSelected, cellHasFocus);
                fieldImage = findImage(fieldNewType);
                actionImage = newFieldImage;
            } else if (value instanceof DFField) {
                DFField fld = (DFField) value;
                String name = fld.getName();
                c = super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
                fieldImage = findImage(fld);
            } else if (value instanceof ExistingFieldModel) {
                ExistingFieldModel fldMdl = (ExistingFieldModel) value;
                DFField fld = fldMdl.getField();
                String name = fld.getName();
                fieldImage = findImage(fld);
                c = super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
            } else if (value instanceof FieldImportModel) {
                FieldImportModel fim = (FieldImportModel) value;
                switch (fim.getAction()) {
                    // Shows the new field's name, with the source name in brackets when they
                    // differ: source 'mol_wt' renamed to 'MW' shows 'MW [mol_wt]'.
                    case CREATE_NEW_FIELD: {
                        DFNewType<DFField> nt = fim.getPreferredNewType();
                        // Without a chosen type an error label is drawn and returned at once, with
                        // no icon.
                        if(nt == null) {
                            return super.getListCellRendererComponent(list, NbBundle.getMessage(QuickImportVisualPanel2.class, "ERR_QuickImportVisualPanel2.Error"), index, isSelected, cellHasFocus);
                        }
                        NewDBField opts = (NewDBField) nt.getOptions();
                        String name = opts.getNewDFItemName();
                        String n;
                        if(name.equals(fim.getSourceName())) {
                            n = name;
                        } else {
                            n = name + " [" + fim.getSourceName() + "]";
                        }
                        c = super.getListCellRendererComponent(list, n, index, isSelected, cellHasFocus);
                        // Invalid or clashing definitions, as judged by validateMyNewType on each
                        // paint, get the warning icon and red text.
                        if(validateMyNewType(nt) == null) {
                            fieldImage = findImage(nt);
                        } else {
                            fieldImage = warningImage;
                            c.setForeground(Color.RED);
                        }
                        actionImage = newFieldImage;
                        break;
                    }
                    case USE_EXISTING_FIELD: {
                        ExistingFieldModel m = fim.getMappedField();
                        String name;
                        // An import model without a mapped field shows UNDEFINED with its source
                        // name and no icon.
                        if(m == null) {
                            name = "UNDEFINED [" + fim.getSourceName() + "]";
                        } else {
                            DFField fld = m.getField();
                            name = fld.getName() + " [" + fim.getSourceName() + "]";
                            // A structure-capable target shows the warning icon while
                            // validateStructureField reports an error.
                            boolean useWI = DIFUtilities.findCapability(fld, DFFieldStructureCapability.class) != null
                                    && validateStructureField() != null;
                            fieldImage = useWI ? warningImage : findImage(fld);
                            actionImage = importedFieldImage;
                        }
                        c = super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
                        break;
                    }
                    case USE_FOR_MERGE: {
                        ExistingFieldModel m = fim.getMappedField();
                        String name;
                        if(m == null) {
                            name = "UNDEFINED [" + fim.getSourceName() + "]";
                            c = super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
                        } else {
                            name = m.getField().getName() + " [" + fim.getSourceName() + "]";
                            c = super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
                            fieldImage = findImage(m.getField());
                            actionImage = mergedFieldImage;
                        }
                        break;
                    }
                    // Skipped fields get the new-field overlay but no field icon, so the final
                    // step draws no icon for them.
                    case DO_NOT_IMPORT: {
                        String name = fim.getSourceName();
                        c = super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
                        actionImage = newFieldImage;
                        break;
                    }
                    default:
                        c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                        break;

                }
            } else {
                c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
            // The action image falls back to blank, but an icon is set only when there is a field
            // image; Utilities.mergeImages draws the field image at offset x=9, y=0 over the
            // action image.
            if(c instanceof JLabel) {
                JLabel label = (JLabel) c;
                Icon icon = null;
                if(actionImage == null) {
                    actionImage = blankFieldImage;
                }
                if(fieldImage != null) {
                    Image merged = Utilities.mergeImages(actionImage, fieldImage, 9, 0);
                    icon = new  ImageIcon(merged);
                }
                label.setIcon(icon);
            }
            return c;
        }
    }

    /**
     * Writes the text field into the bound model's default value on every edit; when
     * setDefaultValue throws IllegalArgumentException the text turns red, and it turns black again
     * on the next accepted value.
     */
    private final class MissingValuesDocListener implements DocumentListener {

        private final ExistingFieldModel model;
        private MissingValuesDocListener(ExistingFieldModel model) {
            this.model = model;
        }

        public void changedUpdate(DocumentEvent e) {
            change();
        }

        public void insertUpdate(DocumentEvent e) {
            change();
        }

        public void removeUpdate(DocumentEvent e) {
            change();
        }

        private void change() {
            String txt = missingValuesTF.getText();
            try {
                model.setDefaultValue(txt);
                missingValuesTF.setForeground(Color.BLACK);
            } catch(IllegalArgumentException iae) {
                missingValuesTF.setForeground(Color.RED);
            }
        }
    }

    /**
     * List model for the right list. redefine rebuilds it from scratch: existing fields keep their
     * order, each replaced by the import model using it (looked up by field id), then the fields
     * to create follow in creation order. Example: existing fields A and B, file field x mapped to
     * B and y to be created, gives [A, x, y].
     */
    class DBViewModel extends DefaultListModel implements ChangeListener {

        private WhatToDoModel model;
        
        DBViewModel(WhatToDoModel model) {
            this.model = model;
            model.addChangeListener(this);
            redefine();
        }
        
        private void redefine() {
            removeAllElements();
            Iterator<ExistingFieldModel> it1 = model.allDBFields.iterator();
            while(it1.hasNext()) {
                ExistingFieldModel fld = it1.next();
                // usedDBFields holds both mapped and merge-key models, so a merge key also appears
                // in its field's place.
                FieldImportModel fim = model.usedDBFields.get(fld.getField().getId());
                if(fim != null) {
                    addElement(fim);
                } else {
                    addElement(fld);
                }
            }
            Iterator<FieldImportModel> it2 = model.newDBFields.iterator();
            while(it2.hasNext()) {
                FieldImportModel m = it2.next();
                // Only CREATE_NEW_FIELD models are listed, whatever else newDBFields holds.
                if(m.getAction() == FieldImportModel.ImportAction.CREATE_NEW_FIELD)
                    addElement(m);
            }
        }
        
        public void stateChanged(ChangeEvent evt) {
            redefine();
        }
    }

    /**
     * List model for the left list: every file field in collection order, whatever its action;
     * rebuilt on each change.
     */
    class FileViewModel extends DefaultListModel implements ChangeListener {
        
        WhatToDoModel model;

        FileViewModel(WhatToDoModel model) {
            this.model = model;
            model.addChangeListener(this);
            redefine();
        }
        
        private void redefine() {
            removeAllElements();
            Iterator<FieldImportModel> it2 = model.allFileFields.iterator();
            while(it2.hasNext()) {
                FieldImportModel m = it2.next();
                addElement(m);
            }
        }

        
        public void stateChanged(ChangeEvent evt) {
            redefine();
        }
        
    }
    
    /**
     * Mapping state shared by both view models. usedDBFields maps an existing field's id to the
     * import model using it; newDBFields is the ordered list of fields to create. Each mutator
     * updates these, republishes newDBFields as "newFields", fires a change event so both lists
     * rebuild, then fires PROP_SELECTED_FIELD.
     */
    class WhatToDoModel {
        
        /**
         * Copy-on-write so a listener can register or unregister while an event is being
         * delivered.
         */
        private List<ChangeListener> changeListeners = new CopyOnWriteArrayList<>();
        private Collection<FieldImportModel> allFileFields;
        private Collection<ExistingFieldModel> allDBFields;
        /**
         * Keyed by field id, so mapping a second file field to the same existing field replaces
         * the first entry.
         */
        private Map<String, FieldImportModel> usedDBFields = new HashMap<>();
        private List<FieldImportModel> newDBFields = new ArrayList<>();

        public void addChangeListener(ChangeListener l) {
            changeListeners.add(l);
        }

        public void removeChangeListener(ChangeListener l) {
            changeListeners.remove(l);
        }
        
        /**
         * Each listener gets its own event object with this model as source.
         */
        private void fireChangeEvent() {
            for(ChangeListener listener : changeListeners) {
                listener.stateChanged(new ChangeEvent(this));
            }
        }
        
        /**
         * Removing before adding makes the model appear once, at the end: including B into [A, B,
         * C] yields [A, C, B].
         */
        void includeField(FieldImportModel model) {
            model.setAction(ImportAction.CREATE_NEW_FIELD);
            if(newDBFields.contains(model)) {
                newDBFields.remove(model);
            }
            newDBFields.add(model);
            redefineNewFields(newDBFields);
            fireChangeEvent();
            QuickImportVisualPanel2.this.firePropertyChange(PROP_SELECTED_FIELD, null, null);
        }
        /**
         * Releases the existing field the model used (by id), marks it DO_NOT_IMPORT and drops it
         * from the creation order; "newFields" is rewritten only when that order changed.
         */
        void excludeField(FieldImportModel model) {
            if(model.getMappedField() != null) {
                usedDBFields.remove(model.getMappedField().getField().getId());
            }
            model.setAction(ImportAction.DO_NOT_IMPORT);
            if(newDBFields.contains(model)) {
                newDBFields.remove(model);
                redefineNewFields(newDBFields);
            }
            fireChangeEvent();
            QuickImportVisualPanel2.this.firePropertyChange(PROP_SELECTED_FIELD, null, null);
        }
        
        /**
         * Requires the file field to carry its mapped field already; the callers set it just
         * before.
         */
        void mapField(FieldImportModel fileField) {
            ExistingFieldModel dbField = fileField.getMappedField();
            usedDBFields.put(dbField.getField().getId(), fileField);
            fireChangeEvent();
            QuickImportVisualPanel2.this.firePropertyChange(PROP_SELECTED_FIELD, null, null);
        }
        
        /**
         * Inverse of mapField; the file field must still carry its mapped field.
         */
        void unmapField(FieldImportModel fileField) {
            ExistingFieldModel dbField = fileField.getMappedField();
            usedDBFields.remove(dbField.getField().getId());
            fireChangeEvent();
            QuickImportVisualPanel2.this.firePropertyChange(PROP_SELECTED_FIELD, null, null);
        }
        
        /**
         * Only entries after the first move: for [A, B, C], moveUp(C) gives [A, C, B]; moveUp(A)
         * changes nothing and fires nothing.
         */
        void moveUp(FieldImportModel model) {
            int index = newDBFields.indexOf(model);
            if(index > 0) {
                newDBFields.remove(model);
                newDBFields.add(index-1, model);
                redefineNewFields(newDBFields);
                fireChangeEvent();
                QuickImportVisualPanel2.this.firePropertyChange(PROP_SELECTED_FIELD, null, null);
            }
        }
        
        /**
         * For [A, B, C], moveDown(A) removes A and reinserts it at index 1, giving [B, A, C]; the
         * last entry stays in place and nothing fires.
         */
        void moveDown(FieldImportModel model) {
            int index = newDBFields.indexOf(model);
            if(index < newDBFields.size()-1) {
                newDBFields.remove(model);
                newDBFields.add(index+1, model);
                redefineNewFields(newDBFields);
                fireChangeEvent();
                QuickImportVisualPanel2.this.firePropertyChange(PROP_SELECTED_FIELD, null, null);
            }
        }
        /**
         * Rebuilds usedDBFields from each file field's current action; mapped fields and merge
         * keys both count as using their field, and each mapped model must carry its mapped field.
         * CREATE_NEW_FIELD models are appended to newDBFields in collection order, and listeners
         * are notified once at the end.
         */
        public void setData(Collection<FieldImportModel> allFileFields, Collection<ExistingFieldModel> allDBFields) {
            this.allFileFields = allFileFields;

            this.usedDBFields.clear();
            Iterator<FieldImportModel> it = allFileFields.iterator();
            while(it.hasNext()) {
                FieldImportModel m = it.next();
                ImportAction action = m.getAction();
                if(action == ImportAction.USE_EXISTING_FIELD || action == ImportAction.USE_FOR_MERGE) {
                    this.usedDBFields.put(m.getMappedField().getField().getId(), m);
                } else if(action == ImportAction.CREATE_NEW_FIELD) {
                    this.newDBFields.add(m);
                }
            }
            
            this.allDBFields = allDBFields;
            
            redefineNewFields(this.newDBFields);
            fireChangeEvent();
        }
    }

    /**
     * Publishes the creation order under "newFields"; called after each change to its order or
     * content.
     */
    private void redefineNewFields(List<FieldImportModel> newDBFields) {
        wizardDescriptor.putProperty("newFields", newDBFields);
    }
    
 
    /**
     * Drops the old error listener, records a newly chosen type on activeModel, shows its
     * customizer and watches its options for error changes. activeModel is set here because the
     * combo only holds types while a CREATE_NEW_FIELD entry is selected.
     */
    private void updateFieldComboSelctionChanged(Object selection) {
        ntPCL.clear();
        Object importOptions = null;
        if(selection instanceof DFNewType) {
            DFNewType nt = (DFNewType) selection;
            if(activeModel.getPreferredNewType() != nt) {
                activeModel.setPreferredNewType(nt);
            }
            updateNewTypeCustomizer((DFNewType) selection, importOptions);
            ntPCL.addTo((DFNewType<DFField>) nt);
        }
    }

    private void updateUnmappedFieldSelected(ExistingFieldModel model) {
        updateUnmappedFieldCustomizer(model, null);
    }

    /**
     * Replaces the settings content with messagePanel showing the given text.
     */
    private void updateCustomizerPanelWithMessage(String message) {
        settingsPanel.removeAll();
        settingsPanel.add(messagePanel, BorderLayout.CENTER);
        messageL.setText(message);
        settingsPanel.revalidate();
        settingsPanel.repaint();
    }
    
    /**
     * Shows the missing-value editor for an existing field that receives file data; AUTO fields
     * and fields of one fixed structure type get a message instead. The current default is loaded
     * before the new listener is attached, so loading it does not write back into the model.
     */
    private void updateMappedFieldCustomizer(ExistingFieldModel field, Object importOptions) {
        if(missingValuesDocListener != null) {
            missingValuesTF.getDocument().removeDocumentListener(missingValuesDocListener);
        }
        missingValuesDocListener = null;
        if(field.getField().getRequired() == DFField.Required.AUTO) {
            updateCustomizerPanelWithMessage(NbBundle.getMessage(QuickImportVisualPanel2.class, "LBL_noOptsForAutoGenFields"));
            return;
        }
        // A field of this fixed type identifier gets a message instead of the missing-value
        // editor.
        if("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBJChemStructureImpl".equals(field.getField().getType())) {
            updateCustomizerPanelWithMessage(NbBundle.getMessage(QuickImportVisualPanel2.class, "MSG_noOptsForMappedStructFields"));
            return;
        }
        Object def = field.getDefaultValue();
        if(def == null) {
            missingValuesTF.setText("");
        } else {
            missingValuesTF.setText(def.toString());
        }
        missingValuesTF.setEnabled(true);
        missingValuesDocListener = new MissingValuesDocListener(field);
        missingValuesTF.getDocument().addDocumentListener(missingValuesDocListener);
        settingsPanel.revalidate();
        settingsPanel.removeAll();
        settingsPanel.add(missingValuesPanel, BorderLayout.CENTER);
        settingsPanel.revalidate();
        settingsPanel.repaint();
    }
    
    /**
     * Same editor for an existing field that no file field feeds; the listener is again attached
     * only after the current default is loaded.
     */
    private void updateUnmappedFieldCustomizer(ExistingFieldModel field, Object importOptions) {
        if(missingValuesDocListener != null) {
            missingValuesTF.getDocument().removeDocumentListener(missingValuesDocListener);
        }
        missingValuesDocListener = null;
        if(field.getField().getRequired() == DFField.Required.AUTO) {
            updateCustomizerPanelWithMessage(NbBundle.getMessage(QuickImportVisualPanel2.class, "LBL_noOptsForAutoGenFields"));
            return;
        }
        if("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBJChemStructureImpl".equals(field.getField().getType())) {
            updateCustomizerPanelWithMessage(NbBundle.getMessage(QuickImportVisualPanel2.class, "MSG_noOptsForMappedStructFields"));
            return;
        }
        Object def = field.getDefaultValue();
        if(def == null) {
            missingValuesTF.setText("");
        } else {
            missingValuesTF.setText(def.toString());
        }
        missingValuesTF.setEnabled(true);
        settingsPanel.removeAll();
        settingsPanel.add(missingValuesPanel, BorderLayout.CENTER);
        settingsPanel.revalidate();
        settingsPanel.repaint();
        missingValuesDocListener = new MissingValuesDocListener(field);
        missingValuesTF.getDocument().addDocumentListener(missingValuesDocListener);
    }
    
    /**
     * Looks the customizer up once per options object; a null result is stored but treated as a
     * miss.
     */
    private JComponent findUICustomizer(Object o) {
        JComponent c = customizers.get(o);
        if(c == null) {
            c = BeanUtils.findUICustomizer(o, true);
            customizers.put(o, c);
        }
        return c;
    }
    
    /**
     * Puts the type selector above the options customizer; if no customizer exists the current
     * content is kept and only refreshed.
     */
    private void updateNewTypeCustomizer(DFNewType<DFField> fieldNewType, Object importOptions) {
        DFNewTypeWellKnownOptions.FieldOptions options = (DFNewTypeWellKnownOptions.FieldOptions) fieldNewType.getOptions();
        JComponent c = findUICustomizer(options);
        if(c != null) {
            settingsPanel.removeAll();
            settingsPanel.add(fieldTypePanel, BorderLayout.NORTH);
            settingsPanel.add(c, BorderLayout.CENTER);
        }
        settingsPanel.revalidate();
        settingsPanel.repaint();
    }

    /**
     * A file field can be a merge key only if it is not the parser's structure column and the
     * entity already has rows to match; the rows are counted with DEV_NULL as progress
     * environment, and a missing entity gives false.
     */
    private boolean isMergePossible(FieldImportModel selectedField) {
        String stuctureFieldName = getParser().getStructureFieldName();
        if(stuctureFieldName != null && stuctureFieldName.equals(selectedField.getSourceName())) {
            return false;
        }
        DFEntity entity = getEntity();
        if(entity != null) {
            DFEntityDataProvider edp = entity.getSchema().getDataProvider().getEntityDataProvider(entity);
            return edp.getRowCount(DFEnvironmentRO.DEV_NULL) > 0;
        }
        return false;
    }

    /**
     * A target can be matched on only if the equality operator is acceptable for it.
     */
    private boolean isTargetFieldMergable(DFField field){
      List<DFOperator> ops = Operators.getOperatorsAcceptableFor(field);

      return ops.contains(Operators.EQUALS);
    }
    
    /**
     * Routes a single right-list selection to its editor and resets activeModel, which stays null
     * when an unmapped existing field is selected.
     */
    private void updateUIFromSelectedDBField(Object model) {
        activeModel = null;

        if(model instanceof FieldImportModel) {
            activeModel = (FieldImportModel) model;
            switch(activeModel.getAction()) {
                case CREATE_NEW_FIELD:
                    // The new type's customizer is shown through the combo's action listener; here
                    // only the error listener is attached.
                    definePossibleNewTypes(activeModel);
                    DFNewType<DFField> nt = activeModel.getPreferredNewType();
                    if(nt != null) {
                        ntPCL.addTo(nt);
                    }
                    break;
                case USE_EXISTING_FIELD:
                    updateMappedFieldCustomizer(activeModel.getMappedField(), activeModel.getImportOptions());
                    break;
                case DO_NOT_IMPORT:
                    fieldCombo.setModel(new DefaultComboBoxModel<>());
                    updateCustomizerPanelWithMessage(NbBundle.getMessage(QuickImportVisualPanel2.class, "ERR_doNotImportCannApply"));
                    break;
                case USE_FOR_MERGE:
                    updateCustomizerPanelWithMessage(NbBundle.getMessage(QuickImportVisualPanel2.class,"MSG_noOptsForMergeFields"));
                    break;
            }
        } else if(model instanceof ExistingFieldModel) {
            updateUnmappedFieldSelected((ExistingFieldModel) model);
        }
    }
    
    /**
     * Fills the combo with the model's possible types; with none it shows a disabled 'none'
     * placeholder, otherwise it selects the preferred type.
     */
    private void definePossibleNewTypes(FieldImportModel model) {
        Vector v = new Vector();
        List<DFNewType<DFField>> newTypes = model.getPossibleNewTypes();
        v.addAll(newTypes);
        // Raw Vector and combo model let the String placeholder sit in the DFNewType-typed combo.
        if(v.size() == 0) {
            v.add(NbBundle.getMessage(QuickImportVisualPanel2.class, "CMB_none"));
            fieldCombo.setEnabled(false);
            fieldCombo.setModel(new DefaultComboBoxModel(v));
        } else {
            fieldCombo.setEnabled(true);
            fieldCombo.setModel(new DefaultComboBoxModel(v));
            fieldCombo.setSelectedItem(model.getPreferredNewType());
        }
    }

    /**
     * Add is enabled only if schema locking is allowed and every selected entry is a skipped file
     * field with at least one possible new type; one entry that fails disables it. canLockSchema
     * must be set because it is unboxed.
     */
    private boolean getIncludeEnabled() {
        List<?> fileSelections = excludedJL.getSelectedValuesList();
        if(fileSelections.isEmpty())
            return false;
        
        boolean canLockSchema = (Boolean) wizardDescriptor.getProperty("canLockSchema");

        boolean enable = false;
        if (canLockSchema) {
            for (Object fileSelection : fileSelections) {
                if (fileSelection instanceof FieldImportModel) {
                    FieldImportModel fim = (FieldImportModel) fileSelection;
                    if (fim.getAction() == ImportAction.DO_NOT_IMPORT && !fim.getPossibleNewTypes().isEmpty()) {
                        enable = true;
                    } else {
                        enable = false;
                        break;
                    }
                } else {
                    enable = false;
                    break;
                }
            }
        }
        return enable;
    }
    
    /**
     * Remove needs at least one selection and no plain existing field among them, since those have
     * no mapping to release.
     */
    private boolean getExcludeEnabled() {
        boolean enable;
        Object[] dbSelections = this.includedJL.getSelectedValues();
        enable = dbSelections != null && dbSelections.length > 0;
        if(enable) {
            for(int i=0;i<dbSelections.length;i++) {
                if(dbSelections[i] instanceof ExistingFieldModel) {
                    enable = false;
                    break;
                }
            }
        }
        return enable;
    }
    /**
     * Recomputes every button from the two selections; runs on each selection change in either
     * list.
     */
    private void fixActions() {
        includeB.setEnabled(getIncludeEnabled());
        
        boolean enable = false;
        Object[] fileSelections = this.excludedJL.getSelectedValues();
        Object[] dbSelections = this.includedJL.getSelectedValues();
        // Map: one skipped file field and one unmapped, non-AUTO existing field.
        if(fileSelections != null && fileSelections.length == 1
                && ((FieldImportModel) fileSelections[0]).getAction() == FieldImportModel.ImportAction.DO_NOT_IMPORT
                && dbSelections != null && dbSelections.length == 1
                && dbSelections[0] instanceof ExistingFieldModel
                && ((ExistingFieldModel) dbSelections[0]).getField().getRequired() != DFField.Required.AUTO) {
                enable = true;
        }
        mapB.setEnabled(enable);
        enable = false;
        // Merge: one skipped file field, one unmapped existing field, isMergePossible for the file
        // field and a target that accepts equality.
        if(fileSelections != null && fileSelections.length == 1) {
            FieldImportModel m = (FieldImportModel) fileSelections[0];
            if(m != null && m.getAction() == ImportAction.DO_NOT_IMPORT) {
                if(dbSelections != null && dbSelections.length == 1
                    && dbSelections[0] instanceof ExistingFieldModel) {
                    if (isMergePossible(m)) {
                        DFField tgtFld = ((ExistingFieldModel) dbSelections[0]).getField();
                        enable = isTargetFieldMergable(tgtFld);
                    }
                }
            }
        }
        mergeB.setEnabled(enable);
        enable = getExcludeEnabled();
        excludeB.setEnabled(enable);

        enable = false;
        // Up and down need one selected field to create that is not already first (or last) in
        // newDBFields.
        if(dbSelections != null && dbSelections.length == 1
                && dbSelections[0] instanceof FieldImportModel) {
            if(whatToDoModel.newDBFields.contains(dbSelections[0])) {
                if(whatToDoModel.newDBFields.get(0) != dbSelections[0])
                    enable = true;
            }
        }
        moveUpB.setEnabled(enable);
        enable = false;
        if(dbSelections != null && dbSelections.length == 1
                && dbSelections[0] instanceof FieldImportModel) {
            if(whatToDoModel.newDBFields.contains(dbSelections[0])) {
                if(whatToDoModel.newDBFields.get(whatToDoModel.newDBFields.size()-1) != dbSelections[0])
                    enable = true;
            }
        }
        moveDownB.setEnabled(enable);
    }

    //event listeners
    class DBFieldsListListener implements ListSelectionListener {

        /**
         * Acts only on the final event of a selection gesture. Order: stop listening to the
         * previous type, refresh the buttons, then update the settings pane for zero, one or
         * several selections.
         */
        public void valueChanged(ListSelectionEvent e) {
            if (!e.getValueIsAdjusting()) {
                ntPCL.clear();
                fixActions();
                Object[] selections = includedJL.getSelectedValues();
                if (selections == null || selections.length == 0) {
                    updateCustomizerPanelWithMessage(NbBundle.getMessage(QuickImportVisualPanel2.class, "MSG_noFieldSelected"));
                } else {
                    if (selections.length == 1) {
                        updateUIFromSelectedDBField(selections[0]);
                    } else {
                        updateCustomizerPanelWithMessage(NbBundle.getMessage(QuickImportVisualPanel2.class, "MSG_multipleFieldsSelected"));
                    }
                }
                // Listeners receive the selected entries as the new value.
                firePropertyChange(PROP_SELECTED_FIELD, null, selections);
            }
        }
    }

    class FileFieldsListListener implements ListSelectionListener {

        /**
         * Settings apply only to right-list entries, so selecting a file field shows a prompt
         * instead.
         */
        public void valueChanged(ListSelectionEvent e) {
            if (!e.getValueIsAdjusting()) {
                ntPCL.clear();
                fixActions();
                updateCustomizerPanelWithMessage(NbBundle.getMessage(QuickImportVisualPanel2.class, "MSG_selDBFieldAndEditSettings"));
            }
        }
    }
}
