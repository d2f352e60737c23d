/* Part of the chemistry toolkit stand-in: a small MRV (CML-like XML) reader and writer for molecules
   and reactions with their properties. Reading goes through a V2000 molfile so that CDK applies the
   molfile valence model for implicit hydrogens. */
package chemaxon.formats;

import chemaxon.struc.Molecule;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.IReaction;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

final class Mrv {

    private static final Pattern RGROUP = Pattern.compile("R(\\d+)");

    private Mrv() {
    }

    static Molecule read(String xml) throws MolFormatException {
        Element root = parse(xml);
        Element reaction = first(root, "reaction");
        if (reaction != null) {
            IReaction rxn = MolImporter.BUILDER.newReaction();
            for (String list : new String[]{"reactantList", "agentList", "productList"}) {
                Element l = child(reaction, list);
                if (l == null) {
                    continue;
                }
                for (Element m : children(l, "molecule")) {
                    IAtomContainer ac = container(m);
                    if (list.equals("reactantList")) {
                        rxn.addReactant(ac);
                    } else if (list.equals("agentList")) {
                        rxn.addAgent(ac);
                    } else {
                        rxn.addProduct(ac);
                    }
                }
            }
            return new Molecule(rxn);
        }
        Element molecule = first(root, "molecule");
        return new Molecule(molecule == null ? MolImporter.BUILDER.newAtomContainer() : container(molecule));
    }

    /** The properties ({@code <property title="..."><scalar>value</scalar></property>}) in the text. */
    static Map<String, String> properties(String xml) {
        Map<String, String> props = new LinkedHashMap<>();
        try {
            NodeList list = parse(xml).getElementsByTagName("property");
            for (int i = 0; i < list.getLength(); i++) {
                Element p = (Element) list.item(i);
                String key = p.getAttribute("title").isEmpty() ? p.getAttribute("dictRef") : p.getAttribute("title");
                Element scalar = child(p, "scalar");
                props.putIfAbsent(key, (scalar != null ? scalar : p).getTextContent());
            }
        } catch (MolFormatException e) {
            // a broken record: its structure reports the error
        }
        return props;
    }

    private static Element parse(String xml) throws MolFormatException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            return doc.getDocumentElement();
        } catch (Exception e) {
            throw new MolFormatException("Invalid MRV: " + e.getMessage(), e);
        }
    }

    private static Element first(Element root, String tag) {
        if (root.getTagName().equals(tag)) {
            return root;
        }
        NodeList l = root.getElementsByTagName(tag);
        return l.getLength() == 0 ? null : (Element) l.item(0);
    }

    private static Element child(Element e, String tag) {
        List<Element> l = children(e, tag);
        return l.isEmpty() ? null : l.get(0);
    }

    private static List<Element> children(Element e, String tag) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /** One atom as read: id, element, coordinates, charge, isotope, R-group number. */
    private static final class AtomRec {
        String id;
        String element = "C";
        double x;
        double y;
        double z;
        int charge;
        int isotope;
        int rgroup;
    }

    private static IAtomContainer container(Element molecule) throws MolFormatException {
        List<AtomRec> atoms = new ArrayList<>();
        Element atomArray = child(molecule, "atomArray");
        if (atomArray != null) {
            if (atomArray.hasAttribute("atomID")) {
                String[] ids = split(atomArray.getAttribute("atomID"));
                for (int i = 0; i < ids.length; i++) {
                    AtomRec a = new AtomRec();
                    a.id = ids[i];
                    a.element = item(atomArray, "elementType", i, "C");
                    boolean d3 = atomArray.hasAttribute("x3");
                    a.x = Double.parseDouble(item(atomArray, d3 ? "x3" : "x2", i, "0"));
                    a.y = Double.parseDouble(item(atomArray, d3 ? "y3" : "y2", i, "0"));
                    a.z = Double.parseDouble(item(atomArray, "z3", i, "0"));
                    a.charge = Integer.parseInt(item(atomArray, "formalCharge", i, "0"));
                    a.isotope = Integer.parseInt(item(atomArray, "isotope", i, "0"));
                    a.rgroup = Integer.parseInt(item(atomArray, "rgroupRef", i, "0"));
                    atoms.add(a);
                }
            } else {
                for (Element e : children(atomArray, "atom")) {
                    AtomRec a = new AtomRec();
                    a.id = e.getAttribute("id");
                    a.element = attr(e, "elementType", "C");
                    boolean d3 = e.hasAttribute("x3");
                    a.x = Double.parseDouble(attr(e, d3 ? "x3" : "x2", "0"));
                    a.y = Double.parseDouble(attr(e, d3 ? "y3" : "y2", "0"));
                    a.z = Double.parseDouble(attr(e, "z3", "0"));
                    a.charge = Integer.parseInt(attr(e, "formalCharge", "0"));
                    a.isotope = Integer.parseInt(attr(e, "isotope", "0"));
                    a.rgroup = Integer.parseInt(attr(e, "rgroupRef", "0"));
                    atoms.add(a);
                }
            }
        }
        // This stub throws for more than 999 atoms because it converts the molecule to a V2000
        // molfile, whose atom count field holds three digits. The MRV format itself sets no such
        // limit.
        if (atoms.size() > 999) {
            throw new MolFormatException("MRV molecule with more than 999 atoms is not supported");
        }
        List<String> ids = new ArrayList<>();
        for (AtomRec a : atoms) {
            ids.add(a.id);
        }
        List<String> bondLines = new ArrayList<>();
        Element bondArray = child(molecule, "bondArray");
        if (bondArray != null) {
            for (Element b : children(bondArray, "bond")) {
                String[] refs = split(b.getAttribute("atomRefs2"));
                if (refs.length != 2 || !ids.contains(refs[0]) || !ids.contains(refs[1])) {
                    throw new MolFormatException("Invalid MRV bond: " + b.getAttribute("atomRefs2"));
                }
                String order = b.getAttribute("order");
                int type = "2".equals(order) ? 2 : "3".equals(order) ? 3 : "A".equalsIgnoreCase(order) ? 4 : 1;
                Element st = child(b, "bondStereo");
                String stereo = st == null ? "" : st.getTextContent().trim();
                int s = "W".equals(stereo) ? 1 : "H".equals(stereo) ? 6 : 0;
                bondLines.add(String.format(Locale.ROOT, "%3d%3d%3d%3d  0  0  0",
                        ids.indexOf(refs[0]) + 1, ids.indexOf(refs[1]) + 1, type, s));
            }
        }
        // Bonds are capped at 999 for the same reason: the V2000 counts line has a three-digit
        // bond field. MRV itself has no such limit.
        if (bondLines.size() > 999) {
            throw new MolFormatException("MRV molecule with more than 999 bonds is not supported");
        }
        StringBuilder mol = new StringBuilder("\n  MRV\n\n");
        mol.append(String.format(Locale.ROOT, "%3d%3d  0  0  0  0            999 V2000\n", atoms.size(), bondLines.size()));
        List<String> chg = new ArrayList<>();
        List<String> iso = new ArrayList<>();
        List<String> rgp = new ArrayList<>();
        for (int i = 0; i < atoms.size(); i++) {
            AtomRec a = atoms.get(i);
            String sym = a.element.equals("R") && a.rgroup > 0 ? "R#" : a.element;
            mol.append(String.format(Locale.ROOT, "%10.4f%10.4f%10.4f %-3s 0  0  0  0  0  0  0  0  0  0  0  0\n",
                    a.x, a.y, a.z, sym));
            if (a.charge != 0) {
                chg.add(String.format(Locale.ROOT, "%4d%4d", i + 1, a.charge));
            }
            if (a.isotope != 0) {
                iso.add(String.format(Locale.ROOT, "%4d%4d", i + 1, a.isotope));
            }
            if (sym.equals("R#")) {
                rgp.add(String.format(Locale.ROOT, "%4d%4d", i + 1, a.rgroup));
            }
        }
        for (String b : bondLines) {
            mol.append(b).append('\n');
        }
        propertyBlock(mol, "CHG", chg);
        propertyBlock(mol, "ISO", iso);
        propertyBlock(mol, "RGP", rgp);
        mol.append("M  END\n");
        Molecule m = MolImporter.readCtab(mol.toString());
        return m.getAtomContainer();
    }

    private static void propertyBlock(StringBuilder mol, String name, List<String> entries) {
        for (int i = 0; i < entries.size(); i += 8) {
            List<String> part = entries.subList(i, Math.min(i + 8, entries.size()));
            mol.append(String.format(Locale.ROOT, "M  %s%3d", name, part.size())).append(String.join("", part)).append('\n');
        }
    }

    private static String[] split(String s) {
        return s.trim().isEmpty() ? new String[0] : s.trim().split("\\s+");
    }

    private static String item(Element e, String attr, int i, String dflt) {
        String[] values = split(e.getAttribute(attr));
        return i < values.length ? values[i] : dflt;
    }

    private static String attr(Element e, String name, String dflt) {
        return e.hasAttribute(name) ? e.getAttribute(name) : dflt;
    }

    /** The molecule or reaction as an MRV document with its properties. */
    static String write(Molecule mol) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cml>\n<MDocument>\n<MChemicalStruct>\n");
        int[] ids = {0};
        if (mol.isReaction()) {
            IReaction rxn = mol.getReaction();
            sb.append("<reaction>\n");
            properties(sb, mol);
            list(sb, "reactantList", rxn.getReactants().atomContainers(), ids);
            list(sb, "agentList", rxn.getAgents().atomContainers(), ids);
            list(sb, "productList", rxn.getProducts().atomContainers(), ids);
            sb.append("</reaction>\n");
        } else {
            molecule(sb, mol.getAtomContainer(), mol, ids);
        }
        return sb.append("</MChemicalStruct>\n</MDocument>\n</cml>\n").toString();
    }

    private static void list(StringBuilder sb, String name, Iterable<IAtomContainer> mols, int[] ids) {
        if (!mols.iterator().hasNext()) {
            return;
        }
        sb.append('<').append(name).append(">\n");
        for (IAtomContainer ac : mols) {
            molecule(sb, ac, null, ids);
        }
        sb.append("</").append(name).append(">\n");
    }

    private static void properties(StringBuilder sb, Molecule mol) {
        if (mol.getPropertyCount() == 0) {
            return;
        }
        sb.append("<propertyList>\n");
        for (int i = 0; i < mol.getPropertyCount(); i++) {
            String key = escape(mol.getPropertyKey(i));
            Object value = mol.getPropertyObject(mol.getPropertyKey(i));
            sb.append("<property dictRef=\"").append(key).append("\" title=\"").append(key).append("\"><scalar>")
                    .append(escape(value == null ? "" : value.toString())).append("</scalar></property>\n");
        }
        sb.append("</propertyList>\n");
    }

    private static void molecule(StringBuilder sb, IAtomContainer ac, Molecule props, int[] ids) {
        sb.append("<molecule molID=\"m").append(++ids[0]).append("\">\n");
        if (props != null) {
            properties(sb, props);
        }
        if (ac.getAtomCount() > 0) {
            sb.append("<atomArray>\n");
            for (IAtom a : ac.atoms()) {
                sb.append("<atom id=\"a").append(a.getIndex() + 1).append('"');
                if (a instanceof IPseudoAtom) {
                    String label = ((IPseudoAtom) a).getLabel();
                    Matcher m = RGROUP.matcher(label == null ? "" : label);
                    sb.append(" elementType=\"R\"");
                    if (m.matches()) {
                        sb.append(" rgroupRef=\"").append(m.group(1)).append('"');
                    }
                } else {
                    sb.append(" elementType=\"").append(a.getSymbol()).append('"');
                }
                if (a.getPoint2d() != null) {
                    sb.append(String.format(Locale.ROOT, " x2=\"%.4f\" y2=\"%.4f\"", a.getPoint2d().x, a.getPoint2d().y));
                } else if (a.getPoint3d() != null) {
                    sb.append(String.format(Locale.ROOT, " x3=\"%.4f\" y3=\"%.4f\" z3=\"%.4f\"",
                            a.getPoint3d().x, a.getPoint3d().y, a.getPoint3d().z));
                }
                if (a.getFormalCharge() != null && a.getFormalCharge() != 0) {
                    sb.append(" formalCharge=\"").append(a.getFormalCharge()).append('"');
                }
                if (a.getMassNumber() != null && a.getMassNumber() != 0) {
                    sb.append(" isotope=\"").append(a.getMassNumber()).append('"');
                }
                sb.append("/>\n");
            }
            sb.append("</atomArray>\n");
        }
        if (ac.getBondCount() > 0) {
            sb.append("<bondArray>\n");
            for (IBond b : ac.bonds()) {
                String order;
                if (b.isAromatic() && (b.getOrder() == null || b.getOrder() == IBond.Order.UNSET)) {
                    order = "A";
                } else {
                    order = String.valueOf(b.getOrder() == null || b.getOrder() == IBond.Order.UNSET
                            ? 1 : b.getOrder().numeric());
                }
                sb.append("<bond id=\"b").append(b.getIndex() + 1).append("\" atomRefs2=\"a")
                        .append(b.getBegin().getIndex() + 1).append(" a").append(b.getEnd().getIndex() + 1)
                        .append("\" order=\"").append(order).append('"');
                IBond.Display display = b.getDisplay();
                if (display == IBond.Display.WedgeBegin || display == IBond.Display.WedgedHashBegin) {
                    sb.append("><bondStereo>").append(display == IBond.Display.WedgeBegin ? "W" : "H")
                            .append("</bondStereo></bond>\n");
                } else {
                    sb.append("/>\n");
                }
            }
            sb.append("</bondArray>\n");
        }
        sb.append("</molecule>\n");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
