/* Stand-in for the host application's core UI utilities: only what the module calls. */
package com.im.ijc.core.api.util;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFSchemaDataProvider;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.ui.SchemaSelector;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.ijc.core.api.views.IJCWidget;
import com.im.ijc.widgets.table.AbstractTableWidget;

import java.awt.EventQueue;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

import org.openide.util.RequestProcessor;

public final class IJCCoreUtils {

    private IJCCoreUtils() {
    }

    /** @param connect whether the chosen schema is loaded */
    public static SchemaSelector createSchemaSelector(boolean connect) {
        return new SchemaSelector(connect);
    }

    /** The existing default result sets of the data trees that use the entity. */
    public static Collection<DFResultSet> findActiveResultSetsFor(DFEntity entity) {
        Set<DFDataTree> dataTrees = new LinkedHashSet<>();
        for (DFDataTree.Vertex vertex : DIFUtilities.findUsagesInDataTrees(entity)) {
            dataTrees.add(vertex.getDataTree());
        }
        DFSchemaDataProvider sdp = entity.getSchema().getDataProvider();
        Set<DFResultSet> resultSets = new LinkedHashSet<>();
        for (DFDataTree dataTree : dataTrees) {
            if (sdp.hasDefaultResultSet(dataTree)) {
                resultSets.add(sdp.getDefaultResultSet(dataTree, false, DFEnvironmentRO.DEV_NULL));
            }
        }
        return resultSets;
    }

    /** Re-runs the queries of the entity's result sets, then the opened views show their rows again. */
    public static void reloadDataInResultSetsFor(final DFEntity entity, boolean async) {
        Runnable reload = () -> {
            DFEntityDataProviders.find(entity).reloadData();
            Collection<DFResultSet> resultSets = findActiveResultSetsFor(entity);
            EventQueue.invokeLater(() -> refreshOpenedViews(resultSets));
        };
        if (async) {
            RequestProcessor.getDefault().post(reload);
        } else {
            reload.run();
        }
    }

    private static void refreshOpenedViews(Collection<DFResultSet> resultSets) {
        for (DFResultSet resultSet : resultSets) {
            for (DFView view : resultSet.getDataTree().getViews().getItems()) {
                AbstractViewTopComponent tc = AbstractViewTopComponent.getViewRegistry().getIfOpened(view);
                if (tc == null) {
                    continue;
                }
                for (IJCWidget widget : tc.getWidgets()) {
                    if (widget instanceof AbstractTableWidget) {
                        ((AbstractTableModel) ((AbstractTableWidget) widget).getTable().getModel())
                                .fireTableDataChanged();
                    }
                }
            }
        }
    }
}
