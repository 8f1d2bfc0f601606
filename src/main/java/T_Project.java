/*
 * An ImageJ filter that asks for a projection method and mode, then builds a new stack with the
 * same slice count as the source, where each slice is a ZProjector projection. In Simple mode
 * every slice is the whole-stack projection; in Progressive mode slice i projects slices 1 to i+1.
 * Hyperstacks produce no output. The result opens in a new window titled with a "_p" suffix.
 */
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.plugin.ZProjector;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

public class T_Project implements PlugInFilter {

    ImagePlus imp;
    /**
     * method indexes METHODS and is passed straight to ZProjector.setMethod, so METHODS order must
     * match ZProjector's method numbering; mode is 0 for Simple and 1 for Progressive, and both
     * keep their last values as dialog defaults.
     */
    int method, mode;

    public static final String[] METHODS = {"Average Intensity", "Max Intensity", "Min Intensity", "Sum Slices", "Standard Deviation", "Median"};
    public static final String[] MODES = {"Simple", "Progressive"};

    public int setup(String arg, ImagePlus imp) {
        this.imp = imp;
        // DOES_ALL accepts every image type; RGB input takes a separate projection path in run.
        // NO_CHANGES: the source stack is only read, so ImageJ must not mark it as modified.
        return DOES_ALL + NO_CHANGES;
    }

    public void run(ImageProcessor ip) {

        if (!getUserParameters()) {
            return;
        }

        // For a hyperstack the whole body is skipped and nothing is shown.
        boolean hyperStack = imp.isHyperStack();

        if (!hyperStack) {

            int count = imp.getStack().getSize();

            // Each case fills one processor per source slice, which are later added in this order.
            ImageProcessor[] processors = new ImageProcessor[count];
            int type;
            ZProjector projector = new ZProjector(imp);
            projector.setMethod(method);

            switch (mode) {
                case 0:
                    if (!hyperStack) {
                        type = imp.getType();
                        if (type == ImagePlus.COLOR_RGB) {
                            projector.doRGBProjection();
                        } else {
                            projector.doProjection();
                        }
                    }

                    ImagePlus ip2 = projector.getProjection();
                    ImageProcessor ip0 = ip2.getProcessor();

                    // every slice gets the same projection of the whole stack
                    for (int i = 0; i < count; ++i) {
                        processors[i] = ip0.duplicate();
                    }

                    // The duplicates own their pixels, so the projection image can be released.
                    ip2.flush();

                    break;

                case 1:

                    // The start stays at slice 1 (1-based) while the stop advances, so a 3-slice
                    // stack projects slices 1..1, 1..2, then 1..3, redoing the projection on every
                    // pass.
                    projector.setStartSlice(1);

                    // slice i gets the projection of slices 1..i+1
                    for (int i = 0; i < count; ++i) {

                        projector.setStopSlice(i + 1);

                        if (!hyperStack) {
                            type = imp.getType();
                            if (type == ImagePlus.COLOR_RGB) {
                                projector.doRGBProjection();
                            } else {
                                projector.doProjection();
                            }
                        }

                        ip2 = projector.getProjection();
                        ip0 = ip2.getProcessor();

                        processors[i] = (ip2.getProcessor()).duplicate();

                    }

                    break;

            }

            String label = imp.getTitle();
            String prefix = label + "_p";
            // Projections keep the source width and height, so every slice fits this stack.
            ImageStack stack = new ImageStack(imp.getWidth(), imp.getHeight());

            for (int i = 0; i < count; i++) {
                stack.addSlice(processors[i]);
            }
            
            ImagePlus imp2 = imp.createImagePlus();
            imp2.setStack(prefix, stack);
            imp2.show();

        }

    }

    private boolean getUserParameters() {

        GenericDialog gd = new GenericDialog("Time Projection");

        gd.addChoice("Type", METHODS, METHODS[method]);
        gd.addChoice("Mode", MODES, MODES[mode]);

        gd.showDialog();

        if (gd.wasCanceled()) {
            return false;
        }

        // Choices are read back in the order they were added, so these lines must follow the
        // addChoice order.
        method = gd.getNextChoiceIndex();
        mode = gd.getNextChoiceIndex();

        return true;

    }
    
}
