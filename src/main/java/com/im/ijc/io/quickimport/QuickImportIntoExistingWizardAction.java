/*
 * Menu action that opens the quick import wizard for an existing entity chosen from the single
 * selected node. The node may stand for an entity, a field or a data tree, and each of these
 * resolves to an entity. Whenever the selection is checked, enable both decides availability and
 * rewrites the action's name to include the entity's name. performAction then seeds a new wizard
 * with that entity and with the flag marking it as not a new entity.
 */
package com.im.ijc.io.quickimport;

import com.im.commons.ui.wizard.Wizard;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.DataTreeCookie;
import com.im.ijc.core.api.cookie.EntityCookie;
import com.im.ijc.core.api.cookie.FieldCookie;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

public final class QuickImportIntoExistingWizardAction extends CookieAction {

    private static final String ICON_RESOURCE = "com/im/ijc/io/resources/Import.gif";
    /**
     * The action label, kept in step with the last nodes checked by enable.
     */
    private String currentActionName = NbBundle.getMessage(QuickImportIntoExistingWizardAction.class,
            "NAME_quickImportIntoUnknown");

    @Override
    @SuppressWarnings("unchecked")
    protected Class[] cookieClasses() {
        // The framework only offers nodes with a data tree, entity or field cookie, and exactly-one
        // mode requires a single such node.
        return new Class[]{DataTreeCookie.class, EntityCookie.class, FieldCookie.class};
    }

    @Override
    public String getName() {
        return currentActionName;
    }

    private void updateName(final String name) {
        String newName;
        if (name == null) {
            newName = NbBundle.getMessage(QuickImportIntoExistingWizardAction.class, "NAME_quickImportIntoUnknown");
        } else {
            newName = NbBundle.getMessage(QuickImportIntoExistingWizardAction.class, "NAME_quickImportIntoKnown", name);
        }
        // The NAME property is reset only when the label actually changes.
        if (!newName.equals(currentActionName)) {
            currentActionName = newName;
            this.putValue(javax.swing.Action.NAME, newName);
        }
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("importing_data");
    }

    @Override
    protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    @Override
    public String iconResource() {
        return ICON_RESOURCE;
    }

    @Override
    protected boolean enable(final Node[] nodes) {
        boolean enabled = false;
        String name = null;
        // The action is enabled only when the entity has a data provider that is not locked and
        // the per-item check, keyed by this class's simple name, allows it.
        if (super.enable(nodes)) {
            final DFEntity entity = findEntity(nodes);
            if (entity != null) {
                name = entity.getName();
                final DFEntityDataProvider edp = DFEntityDataProviders.find(entity);
                if (edp != null && !edp.getLockable().isLocked()) {
                    final String actionName = this.getClass().getSimpleName();
                    enabled = DIFUtilities.isItemActionEnabled(entity, actionName);
                }
            }
        }
        // The name is refreshed even when the action ends up disabled, so the label still names
        // the selected entity, or falls back to the unknown form when none is found.
        updateName(name);

        return enabled;
    }

    @Override
    protected void performAction(final Node[] nodes) {
        final DFEntity ety = findEntity(nodes);
        if (ety == null) {
            return;
        }
       QuickImportWizardIterator iterator = new QuickImportWizardIterator();
        final Wizard wizard = new Wizard(iterator);
        // The entity and the false new-entity flag are stored under the shared Constants keys
        // before the index is reset and the dialog is shown.
        wizard.putProperty(Constants.PROP_ENTITY, ety);
        wizard.putProperty(Constants.PROP_IS_FOR_NEW_ENTITY, false);
        iterator.resetIndex();
        wizard.showDialog(NbBundle.getMessage(QuickImportIntoExistingWizardAction.class,
                "Name_quickImportWizardExisiting"));
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }

    /**
     * Cookies are tried in the order entity, field, data tree. A field yields its owning entity
     * and a data tree yields its root vertex's entity. Returns null when not exactly one node is
     * given or when none of the three cookies is found.
     */
    private DFEntity findEntity(final Node[] nodes) {
        if (nodes.length == 1) {
            final Node node = nodes[0];

            final EntityCookie etyCookie = node.getCookie(EntityCookie.class);
            if (etyCookie != null) {
                return etyCookie.getItem();
            }
            final FieldCookie fieldCookie = node.getCookie(FieldCookie.class);
            if (fieldCookie != null) {
                return fieldCookie.getItem().getEntity();
            }
            final DataTreeCookie dtCookie = node.getCookie(DataTreeCookie.class);
            if (dtCookie != null) {
                return dtCookie.getItem().getRootVertex().getEntity();
            }
        }
        return null;
    }
}
