package iu.ducret.MicrobeJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * Settings: a Property as the main window's panels write it goes to a file (.xml or .ini) and
 * comes back with every key, value and type.
 */
public class SettingsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Document document;

    /**
     * Asserts that two settings values are the same, down through nested blocks and arrays.
     * Property.equals compares identity, and its isIdentical compares primitive arrays and mask
     * actions by identity too, so those are compared here element by element (the mask actions
     * and coloured labels through the XML element each writes, i.e. field by field).
     */
    static void assertSameValue(String key, Object expected, Object actual) throws Exception {
        // Checked first so the getClass calls below cannot throw on a lost value.
        assertNotNull(key + " lost", actual);
        // The type must survive too: 7 stays Integer, 1L << 40 stays Long.
        assertEquals(key + " type", expected.getClass(), actual.getClass());
        if (expected instanceof Property) {
            Property a = (Property) expected, b = (Property) actual;
            // Key sets are compared as sorted sets, so order of storage does not matter.
            assertEquals(key + " keys", new TreeSet<String>(a.keys()), new TreeSet<String>(b.keys()));
            for (String k : a.keys()) {
                assertSameValue(key + "." + k, a.g(k), b.g(k));
            }
            // A Property holds a value of its own besides its keys; it is compared as text.
            assertEquals(key + " value", Property.toString(a.get()), Property.toString(b.get()));
        } else if (expected.getClass().isArray()) {
            assertEquals(key + " length", Array.getLength(expected), Array.getLength(actual));
            for (int i = 0; i < Array.getLength(expected); i++) {
                assertSameValue(key + "[" + i + "]", Array.get(expected, i), Array.get(actual, i));
            }
        } else if (expected instanceof Xmlable) {
            // One Document is built on first use and shared; it only serves to create the elements
            // compared.
            if (document == null) {
                document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            }
            // isEqualNode compares name, attributes and children, so every written field must
            // match.
            assertTrue(key, ((Xmlable) expected).getElement(document).isEqualNode(((Xmlable) actual).getElement(document)));
        } else {
            assertEquals(key, expected, actual);
        }
    }

    private static MaskCalculatorPanel calculator(ImMaskAction... actions) {
        MaskCalculatorPanel calculator = new MaskCalculatorPanel(null);
        calculator.setActions(actions);
        return calculator;
    }

    @Test
    public void settingsComeBackThroughXmlAndIni() throws Exception {
        Property p = TestImages.settings();
        // Angle brackets, ampersand and quotes must be escaped in .xml and come back unchanged.
        p.set("NAME", "Exp <1> & \"2\"");
        p.set("COUNT", 7);
        p.set("RATIO", 0.1);
        // Math.PI checks that a Double keeps its full precision.
        p.set("PRECISE", Double.valueOf(Math.PI));
        // 2^40 is beyond int range and must come back as a Long.
        p.set("BIG", Long.valueOf(1L << 40));
        p.set("FLAG", true);
        // The alpha of 40 must survive, not just the RGB.
        p.set("COLOR", new Color(10, 20, 30, 40));
        p.set("LABEL", "Dividing", Color.orange);
        // The empty middle entry must stay, keeping the length at 3.
        p.set("TITLES", new String[]{"a", "", "c"});
        p.set("COLORS", new Color[]{Color.red, new Color(1, 2, 3, 4)});
        p.set("INDEXES", new int[]{1, -2, 3});
        // NaN and Double.MAX_VALUE must come back inside an array.
        p.set("RANGE", new double[]{0.5, Double.NaN, Double.MAX_VALUE});
        p.set("STATES", new boolean[]{true, false});
        p.set("MEASURE", new Value(2.5));
        // a second Maxima block, as the "+" of the Maxima tab makes it
        Property second = p.getP("particle_1").duplicate();
        second.set("CHANNEL_INDEX", 1);
        second.set("TOLERANCE", "50");
        p.set("particle_2", second);
        // MAXIMA_NB matches the two Maxima blocks, particle_1 and particle_2.
        p.set("MAXIMA_NB", 2);
        // the mask calculator rows, as the calculator panel writes them into the Bacteria block
        calculator(new ImMaskActionThreshold(1, 0, 2, -5), new ImMaskActionProcess(0, 3, 2),
                new ImMaskActionOperation(0, 3, 1)).getParameters(p.getP("particle_0"));

        // The same Property goes through both formats; the extension picks which one.
        for (String extension : new String[]{".xml", ".ini"}) {
            File file = new File(folder.getRoot(), "settings" + extension);
            p.store(file.getPath());
            Property q = Property.load(file.getPath());
            assertSameValue(extension, p, q);
            // the calculator shows the rows it was given
            ImMaskAction[] rows = calculator((ImMaskAction[]) q.getP("particle_0").get("THRESHOLD_CALCULATOR_ACTIONS")).getActions();
            assertSameValue(extension + " rows", p.getP("particle_0").get("THRESHOLD_CALCULATOR_ACTIONS"), rows);
        }
    }

    /**
     * The main window stores its settings in MJ.INI_PATH when it closes and reads them when it
     * opens: every key comes back through the panels (all tabs, two Maxima blocks, the mask
     * calculator) with its value.
     */
    @Test
    public void theMainWindowReadsBackTheSettingsItWrote() throws Exception {
        Property p = TestImages.settings();
        p.set("NAME", "exp");
        p.set("DETECTION_SUBPARTICLE", true);
        p.set("MAXIMA_NB", 2);
        Property second = p.getP("particle_1").duplicate();
        second.set("CHANNEL_INDEX", 1);
        second.set("TOLERANCE", "50");
        p.set("particle_2", second);
        Property bacteria = p.getP("particle_0");
        bacteria.set("THRESHOLD_METHOD", "Otsu");
        bacteria.set("MIN_AREA", "5");
        calculator(new ImMaskActionThreshold(0, 0, 2, 0), new ImMaskActionProcess(0, 2, 1)).getParameters(bacteria);

        MicrobeJPanel panel = new MicrobeJPanel(null);
        panel.setParameters(p);
        Property written = panel.getParameters();
        panel.close();
        // This overwrites the file at MJ.INI_PATH, which the next MicrobeJPanel reads when it
        // opens.
        written.store(MJ.INI_PATH);
        panel = new MicrobeJPanel(null);
        Property read = panel.getParameters();
        panel.close();

        // the panels give back every key they were given, and the file gives back the panels' keys
        assertSameValue("panels", p, written);
        // The first check shows the panels drop no key; this one shows the file drops none of
        // theirs.
        assertSameValue("file", written, read);
    }

    /**
     * A template chosen in the Templates tab is kept in the settings: with a fit chart (whose axes
     * it keeps) the settings file still loads, with the template and its chart.
     */
    @Test
    public void settingsWithATemplateLoadBack() throws Exception {
        Result result = new Result("Cells");
        for (int x = 1; x <= 4; x++) {
            Property row = new Property();
            row.set("X", (double) x);
            row.set("Y", 2.0 * x + 1);
            result.add(new Data(row));
        }
        Property fit = new Property();
        fit.set("FIT", 0);
        fit.set("X_AXIS", "X");
        fit.set("Y_AXIS", "Y");
        for (String key : new String[]{"SERIE", "GROUP", "FILTER"}) {
            fit.set(key, "");
        }
        for (String key : new String[]{"XRANGE", "YRANGE"}) {
            fit.set(key + "_MIN", -Double.MAX_VALUE);
            fit.set(key + "_MAX", Double.MAX_VALUE);
        }
        ResultFit panel = new ResultFit(result, fit);
        result.addPanel(panel);
        // saved from the results window, loaded in the Templates tab
        File graph = new File(folder.getRoot(), "fit.graph");
        result.getTemplate().store(graph.getPath());
        // Disposes the fit window that addPanel opened, found by its title.
        for (java.awt.Frame f : java.awt.Frame.getFrames()) {
            if (f.getTitle().equals(panel.getExtendedName())) {
                f.dispose();
            }
        }
        Template template = Template.load(graph.getPath());

        Property p = TestImages.settings();
        p.set("TEMPLATE", true);
        p.set("RESULT_TEMPLATE", template);
        p.set("RESULT_TEMPLATE_LIST", new Template[]{template});
        p.store(MJ.INI_PATH);
        Property q = Property.load(MJ.INI_PATH);
        assertEquals(new TreeSet<String>(p.keys()), new TreeSet<String>(q.keys()));
        Template read = (Template) q.get("RESULT_TEMPLATE");
        assertEquals("fit", read.getName());
        assertEquals(1, read.toArray()[0].toArray().length);
    }

    /**
     * A missing, broken or foreign settings file gives an empty Property, and the typed getters
     * give their defaults for missing keys and read the words the panels store ("max", "nan").
     */
    @Test
    public void badFilesAndMissingKeysGiveDefaults() throws Exception {
        File broken = new File(folder.getRoot(), "broken.xml");
        FileOutputStream out = new FileOutputStream(broken);
        // XML cut off inside a tag.
        out.write("<settings><property name=\"\"".getBytes("UTF-8"));
        out.close();
        File garbage = new File(folder.getRoot(), "garbage.ini");
        out = new FileOutputStream(garbage);
        out.write("not a settings file".getBytes("UTF-8"));
        out.close();
        // a value of a class outside the settings classes is refused on reading
        File foreign = new File(folder.getRoot(), "foreign.ini");
        Property withFile = new Property();
        // A File value is still written, as the length check shows, but is refused on reading.
        withFile.set("FILE", new File("x"));
        withFile.store(foreign.getPath());
        assertTrue(foreign.length() > 0);
        // Missing files of either extension give an empty Property as well.
        for (File f : new File[]{new File(folder.getRoot(), "missing.ini"), new File(folder.getRoot(), "missing.xml"), broken, garbage, foreign}) {
            Property p = Property.load(f.getPath());
            assertNotNull(f.getName(), p);
            assertTrue(f.getName(), p.isEmpty());
        }

        Property p = TestImages.settings().getP("particle_0");
        // Typed getters' defaults for a missing key: NaN, 0, false, "" and green.
        assertTrue(Double.isNaN(p.getD("NONE")));
        assertEquals(3.5, p.getD("NONE", 3.5), 0);
        assertEquals(0, p.getI("NONE"));
        assertEquals(-1, p.getI("NONE", -1));
        assertFalse(p.getB("NONE"));
        assertTrue(p.getB("NONE", true));
        assertEquals("", p.getS("NONE"));
        assertEquals(Color.green, p.getC("NONE"));
        // These keys come from TestImages.settings(); the getters read the stored words as
        // Double.MAX_VALUE, Integer.MAX_VALUE and NaN.
        assertEquals(Double.MAX_VALUE, p.getD("MAX_LENGTH"), 0);
        assertEquals(Integer.MAX_VALUE, p.getI("SLICE_MAX"));
        assertTrue(Double.isNaN(p.getD("AREA_MAX")));
        assertEquals(1, p.getI("SLICE_MIN"));
        // BACKGROUND is present, so the default of 5 is not used.
        assertEquals(0, p.getI("BACKGROUND", 5));
        assertTrue(p.getB("SHAPE"));
    }
}
