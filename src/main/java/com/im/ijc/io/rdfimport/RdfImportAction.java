/*
 * NetBeans cookie action that opens the RDF import wizard for the schema of the single selected
 * node carrying a SchemaProviderCookie. enable keeps the action available only while that node's
 * schema provider reports a schema. performAction passes the schema to the wizard as its "schema"
 * property and logs when the wizard finishes.
 */
package com.im.ijc.io.rdfimport;

import com.im.commons.ui.wizard.Wizard;
import com.im.df.api.ddl.DFSchema;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.io.rdfimport.wizard.RdfimportWizardIterator;

import java.util.logging.Logger;

import org.openide.WizardDescriptor;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

public final class RdfImportAction extends CookieAction {
    private static final Logger LOG = Logger.getLogger(RdfImportAction.class.getName());

    /**
     * Does nothing unless exactly one node is active.
     */
    protected void performAction(Node[] activatedNodes) {
        if ((activatedNodes == null) || (activatedNodes.length != 1)) {
            return;
        }
        SchemaProviderCookie cookie = activatedNodes[0].getCookie(SchemaProviderCookie.class);
        DFSchema schema = cookie.getSchemaProvider(true).getState().getSchema();

        Wizard wizard = new Wizard(new RdfimportWizardIterator());
        wizard.putProperty("schema", schema);
        wizard.showDialog(NbBundle.getMessage(RdfImportAction.class, "RdfImportAction.TITLE"));
        // Any closing option other than FINISH counts as cancelled and is not logged.
        boolean cancelled = wizard.getValue() != WizardDescriptor.FINISH_OPTION;
        if (! cancelled) {
            LOG.info("RDF import complete");
        }
    }

    protected Class[] cookieClasses() {
        return new Class[] {
            SchemaProviderCookie.class
        };
    }

    /**
     * Together with cookieClasses, requires exactly one selected node with a SchemaProviderCookie.
     */
    protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    public String getName() {
        return NbBundle.getMessage(RdfImportAction.class, "CTL_RdfImportAction");
    }

    protected String iconResource() {
        return "com/im/ijc/io/resources/Import.gif";
    }

    @Override
    protected boolean enable(Node[] activatedNodes) {
        if ((super.enable(activatedNodes))
                && (activatedNodes.length == 1)){
            SchemaProviderCookie cookie = activatedNodes[0].getCookie(SchemaProviderCookie.class);
            DFSchema schema = cookie.getSchemaProvider(false).getState().getSchema();
            return (schema != null);
        } else {
            return false;
        }
    }

    public HelpCtx getHelpCtx() {
        return new HelpCtx("rdf_import");
    }

    /**
     * Runs performAction synchronously rather than in a background task.
     */
    protected boolean asynchronous() {
        return false;
    }
}
