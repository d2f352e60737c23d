/*
 * Stand-in for the host application's background runner: start() runs phase 1 in the request processor
 * with an environment of its own (its progress shown by a progress handle), then phase 2 on the event thread.
 * A phase 1 that fails is reported and phase 2 is skipped.
 */
package com.im.commons.progress;

import java.awt.EventQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.netbeans.api.progress.ProgressHandle;
import org.openide.util.Exceptions;
import org.openide.util.RequestProcessor;

public abstract class UIBackgroundRunnerRO {

    private static final Logger LOG = Logger.getLogger(UIBackgroundRunnerRO.class.getName());

    private final String name;
    private final boolean showProgress;
    private volatile DFEnvironmentRW environment;

    public UIBackgroundRunnerRO(String name, boolean showProgress) {
        this.name = name;
        this.showProgress = showProgress;
    }

    public abstract void phase1InRequestProcessor();

    public void phase2InAWT() {
    }

    public DFEnvironmentRO getEnvironment() {
        return environment;
    }

    public void start() {
        RequestProcessor.getDefault().post(new Runnable() {
            @Override
            public void run() {
                if (runPhase1()) {
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            phase2InAWT();
                        }
                    });
                }
            }
        });
    }

    /** The lock phase 1 runs under; none for a read-only runner. */
    DFLock obtainLock(String description) {
        return null;
    }

    private boolean runPhase1() {
        DFFeedback feedback = new DFFeedback();
        ProgressHandle handle = showProgress ? ProgressHandle.createHandle(name) : null;
        if (handle != null) {
            handle.start();
            feedback.addPropertyChangeListener(evt -> {
                if ("progressMessage".equals(evt.getPropertyName())) {
                    handle.progress((String) evt.getNewValue());
                }
            });
        }
        feedback.addPropertyChangeListener(evt -> {
            if ("outputMessage".equals(evt.getPropertyName())) {
                Object[] arr = (Object[]) evt.getNewValue();
                Level level = arr[0] == DFFeedback.Type.INFO ? Level.INFO : Level.WARNING;
                LOG.log(level, name + ": " + arr[1], (Throwable) arr[2]);
            }
        });
        DFLock lock = null;
        try {
            lock = obtainLock(name);
            environment = EnvUtils.createRWFromRO(new EnvUtils.PlainEnvironment(feedback), lock);
            phase1InRequestProcessor();
            return true;
        } catch (RuntimeException ex) {
            Exceptions.printStackTrace(ex);
            return false;
        } finally {
            if (lock != null) {
                lock.release();
            }
            feedback.finish();
            if (handle != null) {
                handle.finish();
            }
        }
    }
}
