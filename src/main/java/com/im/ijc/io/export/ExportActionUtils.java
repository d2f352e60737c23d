/*
 * Gathers what the export wizard needs from the user's selected nodes: the result set to export
 * with all of its fields, the widgets whose layout shapes the output, and the fields to preselect.
 * Both methods find the view or data source through the first node's cookies only, and
 * getAllWidgetsAndDefaultFields scans every node only when no opened view is found. Callers pass
 * the same node array to both methods, and the array must not be empty.
 */
package com.im.ijc.io.export;

import chemaxon.ijc.export.api.PlainExportDataSource;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.im.commons.Pair;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntities;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.dml.DFResultSet;
import com.im.ijc.core.api.cookie.DataTreeCookie;
import com.im.ijc.core.api.cookie.IJCWidgetCookie;
import com.im.ijc.core.api.cookie.VertexStateCookie;
import com.im.ijc.core.api.cookie.ViewCookie;
import com.im.ijc.core.api.util.UIEnvironmentRO;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.widgets.table.AbstractTableWidget;
import com.im.ijc.widgets.table.AbstractWBTable;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.openide.nodes.Node;
import org.openide.util.NbBundle;

public final class ExportActionUtils {

	private ExportActionUtils() {
	}

	/**
	 * Returns every widget of the opened view or form as the first element and the fields to
	 * preselect as the second. If the first node's view is open, its widgets and its selected
	 * widgets are taken. Otherwise each node's own widget counts as selected, and its whole
	 * designer form, or else the lone widget, supplies the full widget set. Linked sets keep
	 * insertion order and drop duplicates.
	 */
	static Pair<Set<IJCWidget>, Set<DFField>> getAllWidgetsAndDefaultFields(
			final Node[] nodes) {
		Preconditions.checkNotNull(nodes, "Array of nodes is null");
		Preconditions.checkArgument(nodes.length > 0, "Array of nodes is empty");
		final Node firstNode = nodes[0];

		final Set<IJCWidget> selectedWidgets = Sets.newLinkedHashSet();
		final Set<IJCWidget> allWidgets = Sets.newLinkedHashSet();
		final ViewCookie viewCookie = firstNode.getCookie(ViewCookie.class);
		AbstractViewTopComponent tc = null;
		if (viewCookie != null) {
			tc = AbstractViewTopComponent.getViewRegistry().getIfOpened(
					viewCookie.getItem());
		}
		if (tc != null && tc.getView() != null) {
			allWidgets.addAll(tc.getWidgets());
			selectedWidgets.addAll(tc.getSelectedIJCWidgets());
		} else {
			for (Node node : nodes) {
				final IJCWidgetCookie widgetCookie = node
						.getCookie(IJCWidgetCookie.class);
				if (widgetCookie != null) {
					final IJCWidget widget = widgetCookie.getWidget();
					selectedWidgets.add(widget);
					final IJCWidget.DesignerHandle designerHandle = widget.getLookup()
							.lookup(IJCWidget.DesignerHandle.class);
					if (designerHandle != null
							&& designerHandle.getForm() != null) {
						allWidgets.addAll(designerHandle.getForm().getWidgets());
					} else {
						allWidgets.add(widget);
					}
				}
			}
		}
		final Set<DFField> exportFields = Sets.newLinkedHashSet();
		// A table widget with selected columns contributes only those columns. With none selected
		// it contributes all its bound fields, as other widgets do.
		for (IJCWidget widget : selectedWidgets) {
			if (widget instanceof AbstractTableWidget) {
				AbstractWBTable table = ((AbstractTableWidget) widget)
						.getTable();
				Collection<DFField> selectedFields = table.getSelectedFields();
				if (selectedFields.isEmpty()) {
					exportFields.addAll(widget.getBoundFields());
				} else {
					exportFields.addAll(selectedFields);
				}
			} else {
				exportFields.addAll(widget.getBoundFields());
			}
		}
		// A single collected field is discarded, so for example one selected column yields an
		// empty default set rather than a one-field set.
		if (exportFields.size() == 1) {
			exportFields.clear();
		}
		return Pair.<Set<IJCWidget>, Set<DFField>> of(allWidgets, exportFields);
	}

	/**
	 * Finds the result set by trying the first node's vertex state, then its widget's vertex
	 * state, and finally its data tree's default result set. Returns null when all three fail. The
	 * first node must exist.
	 */
	static PlainExportDataSource getDataSource(Node[] nodes) {
		DFResultSet resultSet = null;
		final Node firstNode = nodes[0];
		final VertexStateCookie vsCookie = firstNode
				.getCookie(VertexStateCookie.class);
		if (vsCookie != null) {
			DFResultSet.VertexState vs = vsCookie.getVertexState();
			if (vs != null) {
				resultSet = vs.getResultSet();
			}
		}

		if (resultSet == null) {
			final IJCWidgetCookie widgetCookie = firstNode
					.getCookie(IJCWidgetCookie.class);
			if (widgetCookie != null) {
				DFResultSet.VertexState vs = widgetCookie.getWidget().getVertexState();
				if (vs != null) {
					resultSet = vs.getResultSet();
				}
			}
		}
		if (resultSet == null) {
			final DataTreeCookie dtCookie = firstNode
					.getCookie(DataTreeCookie.class);
			if (dtCookie != null) {
				final DFDataTree dt = dtCookie.getItem();
				DFEnvironmentRO env = null;
				// Loading the default result set reports progress through a UI environment.
				// Finishing its feedback in finally closes that progress even when loading throws.
				try {
					env = new UIEnvironmentRO(
							NbBundle.getMessage(ExportToFileAction.class,
									"MSG_ExportingToFile"), false);
					resultSet = DFSchemas.find(dt).getDataProvider()
							.getDefaultResultSet(dt, true, env);
				} finally {
					if (env != null) {
						env.getFeedback().finish();
					}
				}
			}
		}
		PlainExportDataSource dataSource = null;
		if (resultSet != null) {
			// The export covers every field of the tree reached from the root vertex, not only the
			// fields bound to widgets.
			DFDataTree.Vertex vertex = resultSet.getRootVertexState()
					.getVertex();
			List<? extends DFField> fields = collectAllFields(vertex);
			dataSource = PlainExportDataSource.create(resultSet, fields);
		}
		return dataSource;
	}

	/**
	 * Walks the tree depth first, listing a vertex's own fields before each child's. A virtual
	 * entity returns all of its entity fields, and its edges are not followed.
	 */
	private static List<? extends DFField> collectAllFields(
			DFDataTree.Vertex vertex) {
		final DFEntity entity = vertex.getEntity();
		if (DFEntities.isVirtual(entity)) {
			return entity.getFields().getItems();
		}
		List<DFField> list = Lists.newArrayList();
		list.addAll(DFFields.forVertex(vertex));
		for (DFDataTree.Edge edge : vertex.getEdges()) {
			list.addAll(collectAllFields(edge.getDestination()));
		}
		return list;
	}
}
