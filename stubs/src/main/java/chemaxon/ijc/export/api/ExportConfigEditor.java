/* Stand-in for the host application's export engine: the settings panel of an export format. */
package chemaxon.ijc.export.api;

public interface ExportConfigEditor {

    /** Writes the panel's controls into the model's config. */
    void configure();
}
