/* Stand-in for the chemistry toolkit's standardizer action: one step of a configuration, by id. */
package chemaxon.standardizer;

public class StandardizerAction {

    private final String id;

    StandardizerAction(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }
}
