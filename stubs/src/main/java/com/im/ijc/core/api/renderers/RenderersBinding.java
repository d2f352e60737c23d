/* Stand-in for the host application's renderer bindings: only the conditional-formatting classifier. */
package com.im.ijc.core.api.renderers;

import com.im.df.api.ddl.DFField;

import java.util.List;
import java.util.Map;

public final class RenderersBinding {

    private RenderersBinding() {
    }

    /** Found in a renderer's lookup when the renderer's colours depend on other fields' values. */
    public interface Classifier {

        List<? extends DFField> getFieldsRequiredForCF();

        void setCFFieldsValues(Map<String, Object> values);
    }
}
