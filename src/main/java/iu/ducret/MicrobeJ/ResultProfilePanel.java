/*
 * Builds a kymograph image. updatePanel offers the result's image columns and each column of every
 * sub-result whose name starts with "Profil_", written as "subname.column", plus a sort column.
 * showKymograph turns each active row's source into a strip of height h with
 * ImProcessor.getSubProfile and the selected mode. It orders the strips by the sort column when
 * one is chosen, stacks them top to bottom in a FloatProcessor with each strip centred
 * horizontally, and opens the image in a new ImagePlus window.
 */
package iu.ducret.MicrobeJ;

import ij.ImagePlus;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Kymographs: one strip per row of the result, stacked from top to bottom in the order of a sort
 * column and centred. A strip comes from an image column (PROFILE_title_channel, the straightened
 * cell) reduced by ImProcessor.getSubProfile, or from a column of a Profil_ sub-result (the values
 * along the cell's profile).
 */
public class ResultProfilePanel extends ResultTabPanel {

    /**
     * The selected index in this list is the mode passed to ImProcessor.getSubProfile.
     */
    public static final String[] MODE_NAME = new String[]{"Centered", "Max", "Min", "Mean", "Median"};
    private final JComboBox<String> source;
    private final JComboBox<String> sort;
    private final JComboBox<String> mode;
    private final JTextField height;

    public ResultProfilePanel(Result result, boolean active) {
        super(result, active);
        source = getComboBox("Image column, or column of a profile result", 24);
        sort = getComboBox("Sort by", 16);
        mode = getComboBox("Mode", 10);
        mode.setModel(new DefaultComboBoxModel<String>(MODE_NAME));
        height = getTextField("Height (pixels)", "10", 3);
        setTools(new JComponent[]{getLabel("Profile:"), source, getLabel("Sort:"), sort},
                new JComponent[]{getLabel("Mode:"), mode, getLabel("Height:"), height,
                    getButton("sub_panel_mini", "Show the kymograph", new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            showKymograph();
                        }
                    })});
    }

    @Override
    public void updatePanel() {
        ArrayList<String> list = new ArrayList<String>();
        if (result != null) {
            list.addAll(Arrays.asList(result.getImageHeading()));
            for (Result r : result.getSubResult())
                if (r.getName().startsWith("Profil_"))
                    for (String column : r.getObjectHeading())
                        list.add(r.getName() + "." + column);
        }
        setItems(source, list.toArray(new String[0]));
        setItems(sort, withNone(getColumns()));
    }

    public void showKymograph() {
        String column = getSelected(source);
        if (result == null || column.length() == 0) return;
        // Heights below 1 are raised to 1.
        int h = Math.max(Property.toInt(height.getText()), 1);
        String sortColumn = getSelected(sort);
        // A dot in the choice marks a sub-result source, and the text before the first dot is
        // taken as the sub-result's name.
        Result sub = column.contains(".") ? result.getSubResult(column.substring(0, column.indexOf('.'))) : null;
        // values[0] holds the image column, or the empty heading when the source is a sub-result.
        // values[1] holds the sort values. Both are indexed by the same row index as rows.
        final Object[][] values = result.getModel().getValues(new String[]{sub == null ? column : "", sortColumn});
        ArrayList<Data> rows = result.getModel().getActiveData();
        // order is a permutation of the row indices. Arrays.sort on objects is stable, so rows
        // with equal sort values keep their table order.
        Integer[] order = new Integer[rows.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        if (sortColumn.length() > 0) {
            Arrays.sort(order, new Comparator<Integer>() {
                @Override
                public int compare(Integer a, Integer b) {
                    return ResultData.compareObject(values[1][a], values[1][b]);
                }
            });
        }
        ArrayList<ImageProcessor> strips = new ArrayList<ImageProcessor>();
        for (int i : order) {
            ImageProcessor ip = null;
            // An image value is used first. Otherwise the profile is fetched from the sub-result
            // by the row's id. A row that gives neither an image nor a non-empty profile adds no
            // strip.
            if (values[0][i] instanceof ImProcessor) {
                ip = ((ImProcessor) values[0][i]).getProcessor();
            } else if (sub != null) {
                double[] profile = sub.getDataD(column.substring(column.indexOf('.') + 1), rows.get(i).getId());
                // The profile becomes a one-pixel-high float image with one pixel per value.
                if (profile.length > 0) ip = new FloatProcessor(profile.length, 1, profile);
            }
            if (ip != null)
                strips.add(ImProcessor.getSubProfile(ip, h, mode.getSelectedIndex(), h));
        }
        int width = 0, totalHeight = 0;
        for (ImageProcessor ip : strips) {
            width = Math.max(width, ip.getWidth());
            totalHeight += ip.getHeight();
        }
        // When no row gave a strip, no window is opened.
        if (strips.isEmpty()) return;
        FloatProcessor kymograph = new FloatProcessor(width, totalHeight);
        int y0 = 0;
        for (ImageProcessor ip : strips) {
            // Strips narrower than the widest one are centred with integer division. For example,
            // width 101 and a 98-pixel strip give x0 = 1, leaving 1 column on the left and 2 on
            // the right, which keep the processor's initial value.
            int x0 = (width - ip.getWidth()) / 2;
            for (int y = 0; y < ip.getHeight(); y++)
                for (int x = 0; x < ip.getWidth(); x++)
                    kymograph.putPixelValue(x0 + x, y0 + y, ip.getPixelValue(x, y));
            y0 += ip.getHeight();
        }
        // The display range is reset to the values actually written.
        kymograph.resetMinAndMax();
        new ImagePlus("Kymograph_" + column, kymograph).show();
    }
}
