/* Stand-in for the host application's UI environment: its feedback is shown by a progress handle. */
package com.im.ijc.core.api.util;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;

import org.netbeans.api.progress.ProgressHandle;

public class UIEnvironmentRO implements DFEnvironmentRO {

    private final DFFeedback feedback = new DFFeedback();

    public UIEnvironmentRO(String name, boolean cancellable) {
        ProgressHandle handle = ProgressHandle.createHandle(name,
                cancellable ? () -> { feedback.cancel(); return true; } : null);
        handle.start();
        feedback.addPropertyChangeListener(evt -> {
            switch (evt.getPropertyName()) {
                case "progressMessage":
                    handle.progress((String) evt.getNewValue());
                    break;
                case "switchToDeterminate":
                    handle.switchToDeterminate((Integer) evt.getNewValue());
                    break;
                case "finish":
                    handle.finish();
                    break;
                default:
                    break;
            }
        });
    }

    @Override
    public DFFeedback getFeedback() {
        return feedback;
    }
}
