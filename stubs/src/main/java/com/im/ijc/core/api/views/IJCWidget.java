/* Stand-in for the host application's widget of a view: its bound fields, vertex state and lookup. */
package com.im.ijc.core.api.views;

import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;

import java.awt.Component;
import java.util.Collection;
import java.util.List;

import org.openide.util.Lookup;

public interface IJCWidget extends Lookup.Provider {

    List<? extends DFField> getBoundFields();

    DFResultSet.VertexState getVertexState();

    /** In a widget's lookup: the renderer that shows each bound field. */
    interface RendererProvider {

        Object getRendererForField(DFField field);
    }

    /** In the lookup of a widget placed on a designer form. */
    interface DesignerHandle {

        Form getForm();

        Component getBrowseModeComponent();
    }

    /** A designer form holding widgets. */
    interface Form {

        Collection<? extends IJCWidget> getWidgets();
    }
}
