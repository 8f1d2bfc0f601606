/*
 * Holds one analysis run: its input parameters, the particle lists it detects and the Result built
 * from them. Constructors copy a parameter Property and take name, description and template from
 * it. run() loads the image, calls detection() to fill listParticle slot by slot, then setResult()
 * to collect counts into the properties field and wrap them in a Result. Static helpers run an
 * experiment on an image and write its result to a file, build tester runnables for single-channel
 * previews, and read and write experiments with Serializer. The static counter nbExperiment is
 * shared by every instance and supplies default names.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Overlay;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.table.DefaultTableModel;

public class Experiment implements Serializable, PanelTreeList, Runnable {

    public static String INI_PATH = "MicrobeJ.ini";
    public static String[] SUB_PARTICLE_TYPE = new String[]{"POINT", "MAXIMA", "FILAMENT", "BACTERIA"};
    /**
     * Parallel to COLOR_NAME: both hold 21 entries, so a colour's index also selects its display
     * name, and getColorIndex() relies on this order.
     */
    public static Color[] COLOR_EXPERIMENT = new Color[]{Color.green, Color.orange, Color.blue, Color.red, Color.yellow, Color.cyan, Color.magenta, Color.pink,
        new Color(154, 205, 50), new Color(218, 165, 32), new Color(95, 158, 160), new Color(220, 20, 60), new Color(240, 230, 140), new Color(72, 209, 204), new Color(153, 50, 204), new Color(255, 105, 180), Color.white, Color.black, Color.gray, new Color(255, 255, 255, 0), new Color(0, 0, 0, 0)};
    public static String[] COLOR_NAME = new String[]{"Green", "Orange", "Blue", "Red", "Yellow", "Cyan", "Magenta", "Pink",
        "Yellow green", "Golden orange", "Cadet blue", "Crimson red", "Khaki yellow", "Turquoise", "Dark orchid", "Hot pink", "White", "Black", "Gray", "Rainbow", "*none*"};
    /**
     * Shared by all instances and only ever incremented; setName() uses its current value to build
     * default names such as "Experiment 3".
     */
    public static int nbExperiment = 0;
    /**
     * Output side of a run: analysis time, the EXPERIMENT text value, per-list counts and the
     * image, all filled by run() and setResult(); clear() replaces it with an empty Property.
     */
    private Property properties = new Property();
    /**
     * Input settings read by run(), detection() and show(); always non-null after construction
     * because setParameters() substitutes an empty Property for null.
     */
    private Property parameters;
    public ListOfSubParticle listParticle;
    private Template template;
    private Result result;
    private String id;
    private String name;
    private String description;
    private ImPlus image;
    /**
     * Set true only when run() finds no image, and reset to false when a run completes.
     */
    private boolean error;

    public Experiment() {
        this(new Property());
    }

    /**
     * setParameters() runs before nbExperiment++, so a default name uses the old count: with the
     * counter at 0 the name becomes "Experiment 0" and the counter then becomes 1.
     */
    public Experiment(Property parameters) {
        setParameters(parameters);
        setID();
        nbExperiment++;
        listParticle = new ListOfSubParticle();
        error = false;
    }

    /**
     * The explicit name is set after this(parameters), so it replaces any NAME taken from the
     * parameters; name must not be null because setName() calls length() on it.
     */
    public Experiment(String name, Property parameters) {
        this(parameters);
        setName(name);
    }

    public Experiment(String name, String description, Property parameters) {
        this(parameters);
        setName(name);
        setDescription(description);
    }

    public final String setID() {
        id = UUID.randomUUID().toString();
        return id;
    }

    /**
     * An empty string gives a numbered default; null throws a NullPointerException from length().
     */
    public final void setName(String name) {
        this.name = name.length() == 0 ? "Experiment " + nbExperiment : name;
    }

    public String getName() {
        return name;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    /**
     * The stored RESULT_TEMPLATE is used only when the boolean TEMPLATE is true; otherwise, or for
     * a null Property, the template is cleared to null.
     */
    public final void setTemplate(Property properties) {
        Property p = properties != null ? properties : new Property();
        setTemplate(p.getB("TEMPLATE", false) ? (Template) p.get("RESULT_TEMPLATE") : null);
    }

    public void setTemplate(Template template) {
        this.template = template;
    }

    public Template getTemplate() {
        return template;
    }

    public Property getParameters() {
        return parameters;
    }
    
    /**
     * Stores the duplicate() of the argument rather than the caller's object, then reads template,
     * DESCRIPTION and NAME from it; missing keys give an empty description and a numbered default
     * name.
     */
    public final void setParameters(Property parameters) {
        this.parameters = (parameters != null ? parameters : new Property()).duplicate();
        setTemplate(this.parameters);
        description = this.parameters.getS("DESCRIPTION", "");
        setName(this.parameters.getS("NAME", ""));
    }

    /**
     * Goes through the static getParameters(String), so an unreadable file yields an empty
     * Property and default settings rather than an exception.
     */
    public final void setParameters(String path) {
        setParameters(getParameters(path));
    }

    public void setImage(ImPlus image) {
        this.image = image;
    }

    /**
     * An IMAGE_OPENING_MODE above 1 relocates the image to IMAGE_DIRECTORY; modes 0 and 1 return
     * the parameters' image unchanged.
     */
    public ImPlus getImage() {
        if(parameters.getI("IMAGE_OPENING_MODE", 0) > 1) 
            return getImage(parameters.getS("IMAGE_DIRECTORY",""));
        return getImage(null);
    }

    /**
     * Only a non-empty folder triggers duplicate() and setFolder(), so the image held by the
     * parameters keeps its own folder; with null or "" that image itself is returned.
     */
    public ImPlus getImage(String folder) {
        ImPlus image = parameters.getImage();
        if (image != null && folder != null && folder.length() > 0) {
            image = image.duplicate();
            image.setFolder(folder);
        }
        return image;
    }

    /**
     * Gives the experiment a new id and drops its particles, result and output properties. A
     * default-style name is renumbered: "Experiment 3" with the counter at 5 becomes "Experiment
     * 6" and the counter 6. Custom names stay.
     */
    public void clear() {
        setID();
        listParticle.clear();
        result = null;
        properties = new Property();
        if (name.matches("Experiment [0-9]+")) {
            nbExperiment++;
            setName("");
        }
    }

    @Override
    public void run() {
        run(getImage());
    }
    
    public void run(String folder) {
        run(getImage(folder));
    }
    
    /**
     * Order matters: the image is stored first so setResult() can attach it, memory is optionally
     * cleared, and a null image sets error and returns before load(), detection() or setResult()
     * run.
     */
    public void run(ImPlus image) {
        this.image = image;
        if (parameters.getB("CLEAR_MEMORY", false)) {
            MJ.showStatus("Clear Memory");
            MJ.clearMemory();
        }
        MJ.showStatus(getName());
        if (this.image == null) {
            MJ.showError("No Image found");
            error = true;
            return;
        }
        this.image.load();
        double start = System.currentTimeMillis();
        detection(this.image, parameters);
        setResult();
        // Elapsed time is kept in seconds: 2500 ms gives Time(2.5) under ANALYSIS_TIME, while the
        // status text is formatted from 2500.0 ms.
        double seconds = (System.currentTimeMillis() - start) / 1000.0;
        String status = "Done (" + MJ.formatTime(seconds * 1000.0) + ")";
        properties.set("ANALYSIS_TIME", new Time(seconds));
        MJ.showStatus(status);
        error = false;
    }

    public static File runAndFlush(String name, String path, Property p2) {
        return runAndFlush(name, "", path, p2);
    }
    
    /**
     * Runs a throw-away experiment on the image relocated to rawPath and flushes the image. With a
     * non-empty rawPath it writes the fresh result as <rawPath>/<name>.res and returns that file;
     * with no image or an empty rawPath it returns null.
     */
    public static File runAndFlush(String name, String description, String rawPath, Property p2) {
        ImPlus image = getImage(name, rawPath, p2);
        if (image != null) {
            Experiment e = new Experiment(name, description, p2);
            e.run(image);
            image.flush();
            if (rawPath.length() > 0) {
                // Adds a separator only when one is missing: "/data/" and "/data" both give
                // "/data/exp.res" for the name "exp".
                String filename = rawPath.endsWith(File.separator) ? rawPath + name + ".res" : rawPath + File.separator + name + ".res";
                e.getResult(true).store(filename);
                e = null;
                MJ.clearMemory();
                return new File(filename);
            }
        }
        return null;
    }

    /**
     * Like getImage(String), but also retitles the duplicate with name; an empty rawPath returns
     * the shared image without a copy or a new title.
     */
    public static ImPlus getImage(String name, String rawPath, Property properties) {
        File f = new File(rawPath);
        ImPlus image = properties.getImage();
        if (image != null && f.getPath().length() > 0) {
            image = image.duplicate();
            image.setFolder(f.getPath());
            image.setTitle(name);
        }
        return image;
    }

    /**
     * Names the experiment after the image title and saves into the image's own folder. It returns
     * the written file name, or "" when there is no image or the folder is empty.
     */
    private static String runSaveAndFlush(ImPlus image, Property properties) {
        if (image != null) {
            String folder_path = image.getFolder();
            Experiment e = new Experiment(image.getTitle(), properties);
            MJ.clearMemory();
            e.run(image);
            image.flush();
            if (folder_path.length() > 0) {
                String name = folder_path.endsWith(File.separator) ? folder_path + image.getTitle() : folder_path + File.separator + image.getTitle();
                // Picks the first free numeric suffix: if title_1.res and title_2.res exist, the
                // result goes to title_3.res.
                int i = 1;
                while (new File(name + "_" + i + ".res").exists()) {
                    i++;
                }
                String filename = name + "_" + i + ".res";
                e.getResult(true).store(filename);
                e = null;
                return filename;
            }
        }
        return "";
    }

    /**
     * Fills listParticle in three passes that must run in this order: detect each list, attach
     * associated lists to their parents, then build time tracks. Slot 0 holds bacteria from
     * particle_0, and slots 1..MAXIMA_NB hold sub-particles from particle_1..particle_N.
     */
    public void detection(ImPlus raw, Property p) {
        MJ.resetEscape();
        if (raw != null) {
            p.setImage(raw);
            int fMax = 0;
            if (p.getB("DETECTION_BACTERIA")) {
                ListOfBacteria bL = new ListOfBacteria();
                bL.set(raw, p.getP("particle_0"));
                listParticle.put(0, bL);
                listParticle.get(0, false).setIndex(-1);
                // fMax is one past the highest slot filled so far; the association and tracking
                // passes only visit slots below it.
                fMax = 1;
            }
            if (p.getB("DETECTION_SUBPARTICLE")) {
                int index = p.getI("MAXIMA_NB", 0);
                for (int c = 1; c <= index; c++) {
                    Property p2 = p.getP("particle_" + c);
                    if (p2.getB("ACTIVE")) {
                        int channel_index = p2.getI("CHANNEL_INDEX", 0);
                        // Channels 1 to 3 are detected from the raw image; higher values derive
                        // from another slot.
                        if (channel_index <= 3) {
                            listParticle.put(c, ListOfParticle.getParticles(raw, p2));
                        } else {
                            // Copies the list already at slot channel_index - 3 instead of
                            // detecting again, so CHANNEL_INDEX 5 copies slot 2, then applies this
                            // slot's parameters and colour.
                            ListOfParticle parent = listParticle.get(channel_index - 3).duplicate();
                            parent.setParameters(p2);
                            parent.updateColor();
                            listParticle.put(c, parent);
                        }
                        // Tracks only active slots: if slots 1 and 3 are active and slot 2 is not,
                        // fMax becomes 4.
                        fMax = c + 1;
                    }
                }
            }
            // Each list flagged ASSOCIATION is attached to the list at ASSOCIATION_INDEX. Missing
            // slots, self-association and inactive targets are skipped.
            for (int i = 1; i < fMax; i++) {
                ListOfParticle subparticle;
                if ((subparticle = listParticle.get(i, false)) == null || !subparticle.getParameters().getB("ASSOCIATION")) {
                    continue;
                }
                int index = subparticle.getParameters().getI("ASSOCIATION_INDEX", 0);
                ListOfParticle particle;
                if ((particle = listParticle.get(index, false)) == null || particle.equals(subparticle) || !particle.getParameters().getB("ACTIVE")) {
                    continue;
                }
                int channel_index = subparticle.getParameters().getI("CHANNEL_INDEX", 0);
                // A derived list is emptied and refilled slice by slice with the source list's
                // non-associated particles before it is attached.
                if (channel_index > 3) {
                    ListOfParticle parent = listParticle.get(channel_index - 3);
                    int slice = parent.slice();
                    subparticle.clear();
                    for (int s = 0; s < slice; s++) {
                        subparticle.add(s, parent.getNonAssociated(s));
                    }
                }
                particle.addSubParticles(subparticle);
            }
            // Tracking runs last, once every list has been detected and associated, and only for
            // lists whose parameters set TRACKING.
            for (int i = 0; i < fMax; i++) {
                ListOfParticle particle;
                if ((particle = listParticle.get(i, false)) == null || !particle.getParameters().getB("TRACKING")) {
                    continue;
                }
                particle.setTimeParticle();
            }
        }
    }
    
    public Result getResult() {
        return getResult(true);
    }

    /**
     * With update true the Result is rebuilt from the current lists; with false it returns the
     * last one, which is null before any run or after clear().
     */
    public Result getResult(boolean update) {
        if (update) {
            setResult();
        }
        return result;
    }

    /**
     * Rebuilds the output properties and a new Result. Per-list counts are keyed by the list's
     * upper-cased title, so two lists with the same title share one key and the later one wins.
     * description must be non-null because its length() is read.
     */
    public void setResult() {
        MJ.showStatus("Generating Results");
        Result result = new Result("Experiment", getIcon());
        TextValue exp = new TextValue(name);
        exp.set("name", name);
        exp.set("id", id);
        exp.set("date", new SimpleDateFormat("M/d/y").format(new Date()));
        exp.set("description", description);
        // With name "Exp1" and description "WT" the full name is "Exp1.WT"; an empty description
        // leaves just "Exp1".
        exp.set("fullname", description.length() > 0 ? name + "." + description : name);
        properties.set("EXPERIMENT", exp);
        listParticle.setProperty("EXPERIMENT", exp);
        for (ListOfParticle particle : listParticle.toArray()) {
            if (particle != null) {
                // count holds totalRelevant() and total holds size(), so rejected particles show
                // as the difference between them.
                int t_count = particle.totalRelevant();
                int t_total = particle.size();
                Value v = new Value(t_count);
                v.set("count", t_count);
                v.set("total", t_total);
                // This local name hides the field; bacteria use their plain title, other lists the
                // title for their channel.
                String name = particle instanceof ListOfBacteria ? particle.getTitle() : particle.getTitle(particle.getChannel());
                // For tracked lists the number of time tracks is stored under "trajectories", with
                // count and total both equal to it.
                if (particle.isTracked()) {
                    t_count = particle.timeParticle.size();
                    Value timev = new Value(t_count);
                    timev.set("count", t_count);
                    timev.set("total", t_count);
                    v.set("trajectories", timev);
                }
                properties.set(name.toUpperCase(), v);
            }
        }
        if (image != null) {
            properties.setImage(image);
            properties.set("IMAGE", image);
        }
        // Passes a duplicate of the properties, so later runs that change this experiment's
        // properties do not alter the stored Data.
        result.add(new Data(properties.duplicate()), listParticle.getResult());
        setResult(result);
        MJ.showStatus("");
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public Overlay getOverlay() {
        return listParticle.getOverlay();
    }

    public void edit() {
        EditTreeFrame frame = new EditTreeFrame(this);
        frame.setVisible(true);
    }
    
    public Result show() {
        return show(true, parameters.getB("RESULT_TABLE", false));
    }
    
    public Result show(boolean showOverlay) {
        return show(showOverlay, parameters.getB("RESULT_TABLE", false));
    }
    
    /**
     * Creates an empty Result when none exists. With showOverlay, showTable picks
     * result.show(true) plus an overlay refresh, or result.show(false) alone; without showOverlay
     * only the overlay is refreshed and showTable is ignored.
     */
    public Result show(boolean showOverlay, boolean showTable) {
        result = result != null ? result : new Result();
        if (showOverlay) {
            if(showTable) {
                result.show(true);
                MJ.showStatus("Generating Overlay");
                result.refreshOverlay();
                MJ.showStatus("");
            } else {
                result.show(false);
            }
        } else {
            MJ.showStatus("Generating Overlay");
            result.refreshOverlay();
            MJ.showStatus("");
        }
        return result;
    }
    
    public Result show(int action) {
        return show(action, null);
    }
    
    /**
     * Actions 1 and 2 refresh the overlay, 3 and 4 open the editor and return null, 5 and 6 may
     * merge into res, 7 shows overlay and table, and any other value returns null.
     */
    public Result show(int action, Result res) {
        Result result = null;
        switch(action) {
            case 1:
            case 2:{
                result = show(false, false);
                break;
            }
            case 3:
            case 4:
            {
                EditTreeFrame frame = new EditTreeFrame(this);
                frame.setVisible(true);
                break;
            }
            case 5:
            {
                // Merges into res only when res itself is hidden but its template view is shown;
                // otherwise this experiment's result is returned carrying its own template.
                if(res != null && !res.isShowing() && res.isTemplateShowing()) {
                    res.add(show(false, false));
                    result = res;
                    break;
                }
                result = show(false, false);
                if(result != null) result.setTemplate(template);
                break;
            }
            case 6:
            {
                // A showing res gets this result appended and its frame redrawn; otherwise this
                // result is shown with its overlay and given the template.
                if(res != null && res.isShowing()) {
                    res.add(show(false, false));
                    res.updateFrame();
                    result = res;
                    break;
                }
                result = show(true, false);
                if(result != null) result.setTemplate(template);
                break;
            }
            case 7:
            {
                result = show(true, true);
                break;
            }
        }
        return result;
    }
    
    /**
     * Builds minimal detection settings from the given threshold, colour and background instead of
     * a full parameter set; a null image reports an error and returns null.
     */
    public static Runnable getParticleTester(int channel, ImPlus image, int threshold, Color color, int parent, boolean showOnStart) {
        if (image != null) {
            Property properties = new Property();
            properties.set("TOLERANCE", threshold);
            properties.set("BINARY", false);
            properties.set("SIGNAL", false);
            properties.set("COLOR_ACCESSORY", color);
            properties.set("BACKGROUND", parent);
            properties.set("CHANNEL_INDEX", channel);
            properties.set("MODE_DETECTION", 0);
            return getTester(channel, image, properties, false, showOnStart);
        }
        MJ.showError("No Image Selected");
        return null;
    }

    /**
     * Works on a duplicate of p with preview labels and SHOW_REJECTED so rejected particles stay
     * visible; a null p returns null without an error message.
     */
    public static Runnable getParticleTester(int channel, ImPlus image, Property p, boolean showOnStart) {
        if (p != null) {
            if (image != null) {
                Property properties = p.duplicate();
                properties.set("LABEL", "'Area: SHAPE.area';'Length: SHAPE.length';'Width: SHAPE.width ';'Intensity: INTENSITY'");
                properties.set("LABEL_SIZE", 1);
                properties.setColorActive("LABEL_COLOR");
                properties.setColorActive("COLOR_ACCESSORY");
                properties.setColorActive("COLOR_BOUNDARY");
                properties.set("CHANNEL_INDEX", channel);
                properties.set("SHOW_REJECTED", true);
                return getTester(channel, image, properties, false, showOnStart);
            }
            MJ.showError("No Image Selected");
        }
        return null;
    }

    /**
     * Same as the particle tester but with shape labels and channel 0, with true passed as
     * genericArray for the bacteria case.
     */
    public static Runnable getBacteriaTester(ImPlus image, Property p, boolean showOnStart) {
        if (p != null) {
            if (image != null) {
                Property properties = p.duplicate();
                properties.set("LABEL", "'Area: SHAPE.area';'Length: SHAPE.length';'Width: SHAPE.width [SHAPE.width.min-SHAPE.width.max] SHAPE.width.variation';'Circularity: SHAPE.circularity';'Curvature: SHAPE.curvature';'Sinuosity: SHAPE.sinuosity';'Angularity: SHAPE.angularity [SHAPE.angularity.min - SHAPE.angularity.max]';"
                        + "'Solidity: SHAPE.solidity';'Intensity: INTENSITY'");
                properties.setColorActive("COLOR_BOUNDARY");
                properties.setColorActive("LABEL_COLOR");
                properties.set("LABEL_SIZE", 1);
                properties.set("SHOW_REJECTED", true);
                return getTester(0, image, properties, true, showOnStart);
            }
            MJ.showError("No Image Selected");
        }
        return null;
    }

    /**
     * Unlike getTester(), starts the tester at once on its own normal-priority thread. The SLICE
     * set when showOnStart is true is 0-based, so current slice 3 gives 2.
     */
    public static void test(int channel, ImPlus image, Property properties, boolean genericArray, boolean showOnStart) {
        if (showOnStart) {
            properties.set("SLICE", image.getCurrentSlice() - 1);
        }
        properties.set("CLEAR_MEMORY", false);
        Thread thread = new NotifyingThread(new ParameterTester(channel, image, properties, genericArray));
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    /**
     * Changes the given Property directly, forcing CLEAR_MEMORY off so a preview never clears
     * memory.
     */
    public static Runnable getTester(int channel, ImPlus image, Property properties, boolean genericArray, boolean showOnStart) {
        if (showOnStart) {
            properties.set("SLICE", image.getCurrentSlice() - 1);
        }
        properties.set("CLEAR_MEMORY", false);
        return new ParameterTester(channel, image, properties, genericArray);
    }

    @Override
    public Icon getIcon() {
        // Loads experiment.gif from the package of this class on every call.
        return new ImageIcon(getClass().getResource("experiment.gif"));
    }
    
    /**
     * Sums getWeight() over the non-null lists; an experiment with no lists weighs 0.
     */
    public long getWeight() {
        long weight = 0;
        for(ListOfParticle particle : listParticle.toArray()) if(particle != null) weight += particle.getWeight();
        return weight;
    }

    /**
     * ".exp" is appended only when the name contains no dot anywhere, so "./data/run" is written
     * unchanged.
     */
    public void store(String filename) {
        double time = System.currentTimeMillis();
        Serializer.writeObject(this, filename + (!filename.contains(".") ? ".exp" : ""));
        MJ.showStatus("Experiment saved (" + MJ.formatTime(System.currentTimeMillis() - time) + ")");
    }

    /**
     * Uses the same extension rule as store(). A stored Experiment is returned as saved, a bare
     * Property becomes a new Experiment, and anything else gives an empty Experiment.
     */
    public static Experiment load(String filename) {
        Object o = Serializer.readObject(filename + (!filename.contains(".") ? ".exp" : ""));
        if (o instanceof Experiment) {
            return (Experiment) o;
        } else if (o instanceof Property) {
            return new Experiment((Property) o);
        } else {
            return new Experiment();
        }
    }

    /**
     * Accepts files holding either a whole Experiment or a bare Property and returns just the
     * parameters.
     */
    public static Property getParameters(String filename) {
        try {
            // open input stream from the source file
            FileInputStream fileStream = new FileInputStream(filename);
            ObjectInputStream objectStream = new ObjectInputStream(fileStream);
            Object o = objectStream.readObject();
            objectStream.close();
            fileStream.close();
            if (o instanceof Experiment) {
                return ((Experiment) o).getParameters();
            } else if (o instanceof Property) {
                return (Property) o;
            }
        } catch (IOException ex) {
        } catch (ClassNotFoundException ex) {
        }
        // Read errors and unknown object types are swallowed, so callers always get a Property,
        // possibly empty.
        return new Property();
    }

    public static ArrayList<File> getListOfFinalFolder(String folder) {
        return folder.length() > 0 ? getListOfFinalFolder(new File(folder)) : new ArrayList<File>();
    }

    /**
     * Walks the tree depth first, so subfolders come before their parent. A folder is listed only
     * if it holds images itself, and a non-directory gives an empty list.
     */
    public static ArrayList<File> getListOfFinalFolder(File folder) {
        ArrayList<File> list = new ArrayList<File>();
        if (folder.isDirectory()) {
            File[] children = folder.listFiles();
            for (File child : children) {
                if (child.isDirectory()) {
                    for (File f : getListOfFinalFolder(child)) {
                        list.add(f);
                    }
                }
            }
            if (ImPlus.containsImages(folder)) {
                list.add(folder);
            }
        }
        return list;
    }

    /**
     * Matches with Color.equals, so alpha counts. null gives 0 (Green), and any colour not in the
     * table gives length - 2, index 19, named "Rainbow".
     */
    public static int getColorIndex(Color color) {
        if (color != null) {
            for (int c = 0; c < COLOR_EXPERIMENT.length; c++) {
                if (COLOR_EXPERIMENT[c].equals(color)) {
                    return c;
                }
            }
            return COLOR_EXPERIMENT.length - 2;
        } else {
            return 0;
        }
    }

    @Override
    public PanelTreeNode getPanelTree() {
        // The root node carries an ExperimentPanel, and only lists with isAssociated() false
        // become its direct children.
        PanelTreeNode cParent = new PanelTreeNode(name, new ExperimentPanel(this), getIcon());
        for (ListOfParticle particle : listParticle.toArray()) {
            if (particle != null && !particle.isAssociated()) {
                cParent.add(particle.getPanelTree(true));
            }
        }
        return cParent;
    }
    
    public ImPlus[] getImages() {
        return parameters.getImages();
    }

    @Override
    public PanelTreeList open(String path) {
        return load(path);
    }

    @Override
    public void save(String path) {
        store(path);
    }

    /**
     * Builds a single-row model: column 0 is the experiment name, then one column per list with
     * its title and particle count.
     */
    public DefaultTableModel getTableModel() {
        ListOfParticle[] particles = listParticle.toArray();
        String[] names = new String[particles.length + 1];
        Object[][] values = new Object[1][names.length];
        values[0][0] = name;
        names[0] = "Name";
        for(int i = 0; i < particles.length; i++) {
            names[i + 1] = particles[i].getTitle(particles[i].getIndex());
            values[0][i + 1] = particles[i].size();
        }
        // Overrides isCellEditable so the summary table is read-only.
        DefaultTableModel model = new DefaultTableModel(values, names) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        return model;
    }
    
}
