/*
 * Tests the parser for files of chemical names, one name per line. The first test asserts that,
 * without the licence, no file filter of FileParserFactory accepts a .name file and none of the
 * parsers it finds is a NameToStructureParser. The second test makes that parser through its
 * private constructor and reads the file to its end. A name that cannot be turned into a structure
 * throws ParseException for its line, while the lines after it are still read. The last check
 * compares heavy-atom counts of the structures built.
 */
package com.im.ijc.io.formats;

import static org.junit.jupiter.api.Assertions.*;

import chemaxon.formats.MolImporter;

import com.im.ijc.io.api.FileParserFactory;
import com.im.ijc.io.api.FileParserFileFilter;
import com.im.ijc.io.api.Parser;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.junit.jupiter.api.io.TempDir;

/** Chemical-name files, offered only under a licence the stand-in host never holds. */
class NameFileParserTest {

    @TempDir
    File dir;

    @Test
    void withoutLicenceNoNameFilterOrParserIsOffered() throws Exception {
        File file = new File(dir, "names.name");
        Files.writeString(file.toPath(), "benzene\n");
        // Every filter the factory offers is asked, so no format claims the file.
        for (FileParserFileFilter filter : FileParserFactory.getDefault().getFileFilters()) {
            assertFalse(filter.accept(file), "offered by " + filter.getDescription());
        }
        for (Parser parser : FileParserFactory.getDefault().findParsersFor(file)) {
            assertFalse(parser instanceof TextFileParser.NameToStructureParser);
        }
    }

    /** Begins behind the licence check: the parser the check guards, made directly. */
    @Test
    void eachLineBecomesAStructureAndAnUnreadableNameIsAParseError() throws Exception {
        File file = new File(dir, "names.name");
        Files.writeString(file.toPath(), "benzene\nethanol\nno such compound xyz\nacetylsalicylic acid\n");
        Constructor<TextFileParser.NameToStructureParser> ctor
                = TextFileParser.NameToStructureParser.class.getDeclaredConstructor(File.class);
        // The private constructor is opened by reflection so that the licence check in the factory
        // is passed by.
        ctor.setAccessible(true);
        Parser parser = ctor.newInstance(file);
        parser.reset();
        assertEquals("Structure", parser.getStructureFieldName());

        List<Map<String, Object>> rows = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        List<Integer> positions = new ArrayList<>();
        while (true) {
            Map<String, Object> row = new HashMap<>();
            try {
                // parseRow returns false at the end of the file, which ends the loop.
                if (!parser.parseRow(row)) {
                    break;
                }
                rows.add(row);
            } catch (ParseException e) {
                // A failed line keeps its text as the current record, so the unreadable name can
                // be reported, and the loop goes on to the next line.
                failed.add((String) parser.getCurrentRecord());
            }
            // Recorded after both successes and failures, so four lines give positions 1 to 4.
            positions.add(parser.getCurrentRecordPosition());
        }
        parser.close();

        assertTrue(parser.isComplete());
        assertEquals(List.of("no such compound xyz"), failed);
        assertEquals(List.of(1, 2, 3, 4), positions, "each name's position in errors and progress");
        // Name keeps each line's text beside the structure built from it.
        assertEquals(List.of("benzene", "ethanol", "acetylsalicylic acid"), rows.stream().map(r -> r.get("Name")).toList());
        // Heavy atoms: benzene has 6 carbons, ethanol 2 carbons and 1 oxygen, and acetylsalicylic
        // acid 9 carbons and 4 oxygens, making 13.
        assertEquals(6, heavyAtoms((String) rows.get(0).get("Structure")));
        assertEquals(3, heavyAtoms((String) rows.get(1).get("Structure")));
        assertEquals(13, heavyAtoms((String) rows.get(2).get("Structure")));
    }

    private static long heavyAtoms(String structure) throws Exception {
        IAtomContainer mol = MolImporter.importMol(structure).getAtomContainer();
        // Only atoms with atomic number above 1 are counted, so hydrogens in the structure do not
        // change the count.
        return java.util.stream.StreamSupport.stream(mol.atoms().spliterator(), false)
                .filter(a -> a.getAtomicNumber() > 1).count();
    }
}
