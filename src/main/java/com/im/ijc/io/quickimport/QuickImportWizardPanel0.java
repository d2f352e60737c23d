/*
 * Runs the first wizard step, where the user picks and connects a schema through a SchemaSelector
 * that is created on first use. Changes in the selector copy its error message into the descriptor
 * and fire change events, so the wizard re-checks isValid and the Next button. readSettings seeds
 * the selector from "selectedSchema", and storeSettings writes the choice back. When the schema
 * changes, storeSettings clears the entity, its type and the parser.
 */
package com.im.ijc.io.quickimport;

import com.im.commons.ui.Wizards;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.ui.SchemaSelector;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.io.api.Parser;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.WizardDescriptor;
import org.openide.util.NbBundle;

/**
 * <p>The first panel of the wizard that allow the user to enter the connection to a Schema.</p>
 *
 */

final class QuickImportWizardPanel0 extends QuickImportWizardAdapter {
    private static final Logger LOGGER = Logger.getLogger(QuickImportWizardPanel0.class
        .getName());

    private WizardDescriptor wd;
    private SchemaSelector schemaSelector;

    @Override
    public Component getComponent() {
        // The selector is created lazily. readSettings and isValid use it without a null check, so
        // getComponent must be called before them.
        if (schemaSelector == null) {
            schemaSelector = IJCCoreUtils.createSchemaSelector(true);
            schemaSelector
                .setFinalMessageOnConnected(NbBundle.getMessage(
                                                QuickImportWizardPanel0.class,
                                                "MSG_pressNext")); //NOI18N

            // Add a listener so we can update the error message in the wd and fire the
            // appropiate change event.
            schemaSelector.addPropertyChangeListener(new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        // Only "errorMessage" changes are copied into the descriptor, and only
                        // after readSettings has set wd. Every property change still fires a
                        // change event.
                        if ("errorMessage".equals(evt.getPropertyName()) //NOI18N
                                && wd != null) {
                            wd.putProperty(
                                WizardDescriptor.PROP_ERROR_MESSAGE,
                                schemaSelector.getErrorMessage());
                        }
                        fireChangeEvent();
                    }
                });
        }

        // The selector returned by createSchemaSelector is used directly as the panel's Swing
        // component.
        return schemaSelector;
    }

    @Override
    public void readSettings(WizardDescriptor settings) {
        wd = settings;
        SchemaProviderCookie spCookie = (SchemaProviderCookie) Wizards.getWDProperty(wd, "selectedSchema"); //$NON-NLS-1$
        // Because the listener reacts only to later changes, the current error message is copied
        // into the descriptor here by hand.
        schemaSelector.updateConnection(spCookie);

        // Have to manually set the initial error message in the wd.
        wd.putProperty(WizardDescriptor.PROP_ERROR_MESSAGE, schemaSelector.getErrorMessage());
    }

    @Override
    public void storeSettings(WizardDescriptor settings) {
        SchemaProviderCookie oldCookie = (SchemaProviderCookie) Wizards.getWDProperty(wd, "selectedSchema"); //$NON-NLS-1$
        SchemaProviderCookie cookie = schemaSelector.getSelectedSchemaProvider();
        // The comparison is by identity. Example: a first choice made with no earlier schema
        // clears nothing. Switching from schema A to schema B clears the entity state; keeping A
        // leaves it untouched.
        if (oldCookie != null && cookie != oldCookie) {
            // If a new schema is selected, the entity should be null in case was previously
            // set and the parser is closed.
            wd.putProperty("entityNewType", null); //$NON-NLS-1$
            wd.putProperty("entity", null); //$NON-NLS-1$
            Parser parser = (Parser) Wizards.getWDProperty(wd, "parser"); //$NON-NLS-1$
            if (parser != null) {
                try {
                    parser.close();
                } catch (IOException ex) {
                    LOGGER.log(Level.WARNING, ex.getLocalizedMessage(), ex);
                }
            }
            // Clearing "parser" after closing it keeps the iterator's uninitialize from closing it
            // again.
            wd.putProperty("parser", null); //$NON-NLS-1$
        }

        wd.putProperty("selectedSchema", cookie); //$NON-NLS-1$
    }

    @Override
    public boolean isValid() {
        // NOTE: If the panel is not valid, the wizard is going to block the 'Next' action.
        return schemaSelector.isValidSelector();
    }
}
