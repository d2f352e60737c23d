/* Stand-in for the chemistry toolkit's molecule exporter: writes mol (V2000, "mol:V3" V3000, RXN for
   reactions), sdf, rdf, rxn, smiles, cxsmiles, inchi through CDK and mrv through a small writer. */
package chemaxon.formats;

import chemaxon.marvin.io.MolExportException;
import chemaxon.struc.Molecule;

import io.github.dan2097.jnainchi.InchiStatus;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.inchi.InChIGenerator;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.MDLRXNWriter;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.io.MDLV3000Writer;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

public final class MolExporter {

    private MolExporter() {
    }

    /** The molecule as text in {@code format} ("mol", "mol:V3", "sdf", "rdf", "rxn", "smiles", ...). */
    public static String exportToFormat(Molecule mol, String format) throws MolExportException {
        // Only the ":V3" part of the format string is acted on below; ChemAxon's exporter also
        // reads other export options given after the colon.
        String base = RecordReader.base(format);
        boolean v3 = format.toUpperCase().contains(":V3");
        try {
            switch (base) {
                case "mol":
                case "rxn":
                    return ctab(mol, v3);
                case "sdf":
                    if (mol.isReaction()) {
                        throw new MolExportException("A reaction cannot be written as SDF");
                    }
                    return ctab(mol, v3) + dataItems(mol) + "$$$$\n";
                case "rdf":
                    return rdf(mol, v3);
                case "smiles":
                case "smi":
                    return smiles(mol, SmiFlavor.Isomeric);
                case "cxsmiles":
                    return smiles(mol, SmiFlavor.Isomeric | SmiFlavor.CxSmiles);
                case "mrv":
                    return Mrv.write(mol);
                case "inchi":
                    return inchi(mol);
                // Formats outside this list throw here, including ones ChemAxon's exporter writes,
                // such as PDB, XYZ, CML and images like PNG.
                default:
                    throw new MolExportException("Unsupported export format: " + format);
            }
        } catch (CDKException | RuntimeException e) {
            throw new MolExportException("Cannot write " + format + ": " + e.getMessage(), e);
        }
    }

    private static String ctab(Molecule mol, boolean v3) throws CDKException, MolExportException {
        StringWriter sw = new StringWriter();
        try {
            if (mol.isReaction()) {
                try (MDLRXNWriter w = new MDLRXNWriter(sw)) {
                    w.write(mol.getReaction());
                }
            } else if (v3 || mol.getAtomContainer().getAtomCount() > 999 || mol.getAtomContainer().getBondCount() > 999) {
                try (MDLV3000Writer w = new MDLV3000Writer(sw)) {
                    w.write(mol.getAtomContainer());
                }
            } else {
                try (MDLV2000Writer w = new MDLV2000Writer(sw)) {
                    w.write(mol.getAtomContainer());
                }
            }
        } catch (IOException e) {
            throw new MolExportException(e.getMessage(), e);
        }
        String s = sw.toString();
        return s.endsWith("\n") ? s : s + "\n";
    }

    private static String dataItems(Molecule mol) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mol.getPropertyCount(); i++) {
            String key = mol.getPropertyKey(i);
            Object value = mol.getPropertyObject(key);
            sb.append("> <").append(key).append(">\n").append(value == null ? "" : value).append("\n\n");
        }
        return sb.toString();
    }

    private static String rdf(Molecule mol, boolean v3) throws CDKException, MolExportException {
        StringBuilder sb = new StringBuilder("$RDFILE 1\n$DATM    ");
        sb.append(new SimpleDateFormat("MM/dd/yy HH:mm").format(new Date())).append('\n');
        sb.append(mol.isReaction() ? "$RFMT\n" : "$MFMT\n").append(ctab(mol, v3));
        for (int i = 0; i < mol.getPropertyCount(); i++) {
            String key = mol.getPropertyKey(i);
            Object value = mol.getPropertyObject(key);
            sb.append("$DTYPE ").append(key).append("\n$DATUM ").append(value == null ? "" : value).append('\n');
        }
        return sb.toString();
    }

    private static String smiles(Molecule mol, int flavor) throws CDKException {
        SmilesGenerator sg = new SmilesGenerator(flavor);
        return mol.isReaction() ? sg.create(mol.getReaction()) : sg.create(mol.getAtomContainer());
    }

    private static String inchi(Molecule mol) throws CDKException, MolExportException {
        if (mol.isReaction()) {
            throw new MolExportException("A reaction has no InChI");
        }
        IAtomContainer ac = mol.getAtomContainer();
        InChIGenerator gen = InChIGeneratorFactory.getInChIGenerator(ac);
        if (gen.getStatus() == InchiStatus.ERROR) {
            throw new MolExportException("No InChI: " + gen.getMessage());
        }
        return gen.getInchi();
    }
}
