/* Stand-in for the chemistry toolkit's standardizer configuration: the list of actions. */
package chemaxon.standardizer;

import java.util.List;

public class StandardizerConfiguration {

    private final List<StandardizerAction> actions;

    StandardizerConfiguration(List<StandardizerAction> actions) {
        this.actions = actions;
    }

    public List<StandardizerAction> getActions() {
        return actions;
    }
}
