/* Stand-in for the chemistry toolkit's standardizer: only reads the actions of a configuration.
   An XML configuration gives one action per element with an ID attribute, in document order; an
   action string ("action1..action2") gives one action per part, its id being the part's name. */
package chemaxon.standardizer;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Standardizer {

    private final StandardizerConfiguration configuration;

    public Standardizer(String config) {
        List<StandardizerAction> actions = new ArrayList<>();
        String c = config.trim();
        if (c.startsWith("<")) {
            try {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                NodeList all = f.newDocumentBuilder().parse(new InputSource(new StringReader(c)))
                        .getElementsByTagName("*");
                for (int i = 0; i < all.getLength(); i++) {
                    Element e = (Element) all.item(i);
                    if (e.hasAttribute("ID")) {
                        actions.add(new StandardizerAction(e.getAttribute("ID")));
                    }
                }
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid standardizer configuration: " + e.getMessage(), e);
            }
        } else {
            for (String part : c.split("\\.\\.")) {
                String name = part.split(":", 2)[0].trim();
                if (!name.isEmpty()) {
                    actions.add(new StandardizerAction(name));
                }
            }
        }
        configuration = new StandardizerConfiguration(actions);
    }

    public StandardizerConfiguration getConfiguration() {
        return configuration;
    }
}
