/* Stand-in for the host application's export engine: one run of an export, reporting its phases. */
package chemaxon.ijc.export.api;

import com.im.commons.progress.DFEnvironmentRO;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.OutputStream;

public final class ExportRunner implements Runnable {

    private final PropertyChangeSupport support = new PropertyChangeSupport(this);
    private final ExportData data;
    private final FileExporter exporter;
    private final ExportOutput output;
    private final DFEnvironmentRO env;
    /** A runner handed out counts as running until its run has finished. */
    private volatile boolean running = true;
    private volatile boolean canceled;

    ExportRunner(ExportData data, FileExporter exporter, ExportOutput output, DFEnvironmentRO env) {
        this.data = data;
        this.exporter = exporter;
        this.output = output;
        this.env = env;
    }

    @Override
    public void run() {
        support.firePropertyChange("running", false, true);
        try {
            support.firePropertyChange("phaseStartingExport", null, Boolean.TRUE);
            try (OutputStream out = output.createOutputStream()) {
                exporter.write(data, out, this);
            }
            if (!isCanceled()) {
                support.firePropertyChange("phaseExportSucceeded", null, Boolean.TRUE);
            }
        } catch (Throwable t) {
            support.firePropertyChange("phaseExportFailed", null, t);
        } finally {
            support.firePropertyChange("phaseExportFinalized", null, Boolean.TRUE);
            running = false;
            support.firePropertyChange("running", true, false);
            env.getFeedback().finish();
        }
    }

    /** Asked by the exporters between rows; a cancel in the progress panel counts too. */
    boolean isCanceled() {
        if (!canceled && env.getFeedback().isCancelled()) {
            cancel();
        }
        return canceled;
    }

    public boolean isRunning() {
        return running;
    }

    public void cancel() {
        if (!canceled) {
            canceled = true;
            support.firePropertyChange("canceled", false, true);
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        support.removePropertyChangeListener(listener);
    }
}
