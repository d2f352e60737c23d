/*
 * Context action that opens the export-to-file wizard for the selected nodes. It is enabled only
 * when the first node's schema permits export and a non-empty data source can be built. It stays
 * disabled while its export model reports a running export. Running it builds an ExportModel from
 * the data source, the widget table format and the default fields, then hands the model and the
 * action to the wizard.
 */
package com.im.ijc.io.export;

import chemaxon.ijc.export.api.ExportModel;
import chemaxon.ijc.export.api.PlainExportDataSource;

import com.im.commons.Pair;
import com.im.commons.ui.Dialogs;
import com.im.commons.ui.wizard.Wizard;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.friend.security.AccessControls;
import com.im.ijc.core.api.cookie.DataTreeCookie;
import com.im.ijc.core.api.cookie.EntityCookie;
import com.im.ijc.core.api.cookie.IJCWidgetCookie;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.cookie.VertexStateCookie;
import com.im.ijc.core.api.views.IJCWidget;

import java.awt.Dialog;
import java.util.Set;

import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

public class ExportToFileAction extends CookieAction {

    private static final String ICON_RESOURCE="com/im/ijc/io/resources/Export.gif";
    private ExportModel exportModel;

	@Override
	protected Class[] cookieClasses() {
		// Nodes that offer any of these cookies can activate the action; getDataSource tries the
		// first three in this order.
		return new Class[] {
			VertexStateCookie.class, IJCWidgetCookie.class,
			DataTreeCookie.class, EntityCookie.class
		};
	}

	@Override
	protected int mode() {
		return MODE_ALL;
	}

	@Override
	protected boolean enable(Node[] activatedNodes) {
		// Checking enablement builds a data source, which for a data tree node can load its
		// default result set.
		if (super.enable(activatedNodes)) {
			final SchemaProviderCookie schemaCookie = activatedNodes[0]
					.getCookie(SchemaProviderCookie.class);
			if (schemaCookie != null) {
				final DFSchema schema = schemaCookie.getSchemaProvider(false)
						.getState().getSchema();
				if (AccessControls.canExportData(schema)) {
					PlainExportDataSource dataSource = ExportActionUtils
							.getDataSource(activatedNodes);
					return (dataSource != null) && (dataSource.getSize() > 0);
				}
			}
		}
		return false;
	}
        
    @Override
    public boolean isEnabled() {
        // exportModel is non-null only from wizard setup until the dialog is disposed, so the
        // running-export check applies only then.
        return (exportModel == null || !exportModel.isExportRunning()) && super.isEnabled();
    }

	@Override
	protected void performAction(final Node[] nodes) {
		if (nodes.length < 1 || !isEnabled()) {
			setEnabled(false);
		} else {
			doPerformAction(nodes);
                }
	}

    void doPerformAction(final Node[] nodes) {
        final PlainExportDataSource dataSource = ExportActionUtils.getDataSource(nodes);
        // The data source is built again here. A missing or empty one shows an error instead of
        // opening the wizard.
        if (dataSource == null || dataSource.getSize() == 0) {
            Dialogs.showError(NbBundle.getMessage(ExportToFileAction.class, "MSG_noData"));
        } else {
            setEnabled(false);
            Pair<Set<IJCWidget>, Set<DFField>> allWidgetsAndDefaultFields = ExportActionUtils.getAllWidgetsAndDefaultFields(nodes);
            exportModel = new ExportModel(dataSource);
            exportModel.setTableFormat(new ExportTableFormatImpl(allWidgetsAndDefaultFields.first));
            exportModel.setDefaultFields(allWidgetsAndDefaultFields.second);

            Wizard wizard = new Wizard(new ExportToFileWizardIterator());
            // The wizard steps reach the model, this action and later the dialog through these
            // property keys.
            wizard.putProperty("exportModel", exportModel);
            wizard.putProperty("action", this);

            Dialog dialog = wizard.createDialog(NbBundle.getMessage(
					ExportToFileAction.class, "TITLE_wizardDialogtitleExport"));
            wizard.putProperty("dialog", dialog);
            wizard.showDialog();
            // Once showDialog returns, the dialog is disposed and the model dropped, so isEnabled
            // depends only on the superclass state again.
            dialog.dispose();
            exportModel = null;
        }
    }

	@Override
	public HelpCtx getHelpCtx() {
		return new HelpCtx("exporting_data");
	}

	@Override
	public String getName() {
		return NbBundle.getMessage(
				ExportToFileAction.class, "NAME_Export_to_file");
	}

	@Override
	protected String iconResource() {
		return ICON_RESOURCE;
	}

	/**
	 * Returning false makes performAction run synchronously on the invoking thread instead of in
	 * the background.
	 */
	@Override
	protected boolean asynchronous() {
		return false;
	}
}
