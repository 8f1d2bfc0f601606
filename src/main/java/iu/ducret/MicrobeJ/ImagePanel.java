package iu.ducret.MicrobeJ;

import ij.ImageListener;
import ij.ImagePlus;
import ij.WindowManager;
import ij.io.DirectoryChooser;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Images tab: the image the settings apply to, chosen among the images open in ImageJ, and where
 * the experiment takes it from when it runs: the image itself, or the image of the same name in
 * a folder (IMAGE_OPENING_MODE above 1 with IMAGE_DIRECTORY, read by Experiment.getImage). The
 * image travels in the settings through Property.setImage. In a batch each folder gives its own
 * images, so the folder controls are off.
 */
public class ImagePanel extends JPanel implements ImageListener {

    /**
     * The chosen image; an empty ImPlus until an image is chosen or loaded.
     */
    public ImPlus image;
    /**
     * May be null; every use checks it first, and then the frame is not told of a new image.
     */
    private final MicrobeJFrame parent;
    /**
     * Fixed at construction. In a batch the folder controls stay disabled whatever the settings
     * say.
     */
    private final boolean batch;
    /**
     * Set while the list of images is rebuilt, so the programmatic selection is not taken for a
     * choice of the user.
     */
    private boolean refreshing;

    private JButton bFolder;
    private JCheckBox cbFolder;
    private JComboBox<String> cbImage;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel lInfo;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JTextField tFolder;

    /**
     * initComponents runs first because every step after it, down to refreshControls, touches the
     * components. The list of images stays empty until setParameters runs, an image is opened or
     * closed, or the list is opened.
     */
    public ImagePanel(MicrobeJFrame parent, boolean batch) {
        initComponents();
        this.parent = parent;
        this.batch = batch;
        this.image = new ImPlus();

        cbImage.setUI(new MicrobeJComboBoxUI());
        cbFolder.setUI(new MicrobeJCheckBoxUI());
        tFolder.setUI(new MicrobeJTextUI());
        bFolder.setUI(new MicrobeJButtonUI());

        // The list follows the images that ImageJ opens and closes.
        ImagePlus.addImageListener(this);
        // Needs batch set above. The box starts unticked, so the folder field and button start
        // disabled.
        refreshControls();
    }

    /**
     * Takes the image stored in the settings, when there is one, and the opening mode and folder.
     */
    public void setParameters(Property property) {
        // A null Property reads as opening mode 0 and no folder, which unticks the box and clears
        // the field.
        Property p = property == null ? new Property() : property;
        ImPlus img = p.getImage();
        // Settings without an image keep the image already chosen rather than clearing it.
        if (img != null) {
            image = img;
        }
        // Any mode above 1 ticks the box, and getParameters writes back only 2 or 0. A stored 3
        // comes back as 2, and a stored 1 comes back as 0.
        cbFolder.setSelected(p.getI("IMAGE_OPENING_MODE", 0) > 1);
        tFolder.setText(p.getS("IMAGE_DIRECTORY", ""));
        // This runs after the image is taken, so its title stays first in the list even when the
        // image is not open in ImageJ. refreshControls then follows the box just set.
        refreshListOfImages();
        refreshControls();
    }

    /**
     * Writes into the given Property and returns it. Unlike setParameters it makes no new one, so
     * a null Property throws NullPointerException.
     */
    public Property getParameters(Property property) {
        Property p = property;
        // The empty ImPlus kept until an image is chosen is not stored, so a run finds none.
        if (image != null && image.width > 0) {
            // Without an image, the Property keeps whatever image it already held.
            p.setImage(image);
        }
        // 2 reads the image from IMAGE_DIRECTORY, 0 takes the chosen image.
        p.set("IMAGE_OPENING_MODE", cbFolder.isSelected() ? 2 : 0);
        // Stored even when the box is unticked, so the folder survives a later reload of the
        // settings.
        p.set("IMAGE_DIRECTORY", tFolder.getText());
        return p;
    }

    public ImPlus getImage() {
        return image;
    }

    /**
     * The current slice of the chosen image, counted from 0 as the detection reads SLICE.
     */
    public int getCurrentSlice() {
        // ImageJ counts slices from 1, so slice 3 gives 2. A 0 gives 0 rather than -1.
        return image != null ? Math.max(0, image.getCurrentSlice() - 1) : 0;
    }

    /**
     * True when the experiment takes its image from the folder rather than from the chosen image.
     */
    public boolean isBatchActive() {
        // Follows the box only. In a batch the box is disabled, but setParameters can still tick
        // it.
        return cbFolder.isSelected();
    }

    /**
     * Rebuilds the list from the images open in ImageJ. The chosen image stays first when it is
     * not open; with no image chosen yet, the active ImageJ image is taken.
     */
    public final void refreshListOfImages() {
        // A null title counts as no image chosen.
        String current = image != null && image.getTitle() != null ? image.getTitle() : "";
        boolean changed = false;
        if (current.length() == 0) {
            // Only with no image chosen. The active ImageJ image is taken, and the frame is told
            // once the list is rebuilt.
            ImagePlus imp = WindowManager.getCurrentImage();
            if (imp != null) {
                image = new ImPlus(imp);
                current = imp.getTitle();
                changed = true;
            }
        }
        String[] titles = WindowManager.getImageTitles();
        ArrayList<String> items = new ArrayList<String>(Arrays.asList(titles));
        // The chosen image may have been closed or may come from saved settings. It is put first
        // so the list can still show it as selected.
        if (current.length() > 0 && !items.contains(current)) {
            items.add(0, current);
        }
        // setModel and setSelectedItem fire the list's action, which runs selectImage. This flag
        // makes selectImage return at once. The flag is cleared before updatePanel and the frame
        // update.
        refreshing = true;
        cbImage.setModel(new DefaultComboBoxModel<String>(items.toArray(new String[0])));
        // With no image, nothing is selected.
        cbImage.setSelectedItem(current.length() > 0 ? current : null);
        refreshing = false;
        updatePanel();
        // The frame is told only after the list shows the new image.
        if (changed && parent != null) {
            parent.updateFrame();
        }
    }

    /**
     * Shows the size, channels, slices and calibration of the chosen image.
     */
    public final void updatePanel() {
        if (image != null && image.width > 0) {
            // For example: 512x512 pixels, 2 channel(s), slice 3/10, 1 pixel = 0.5 followed by the
            // unit. The slice here counts from 1, unlike getCurrentSlice of this panel. The float
            // cast shortens the printed calibration.
            lInfo.setText(image.width + "x" + image.height + " pixels, " + image.nbChannel + " channel(s), slice "
                    + image.getCurrentSlice() + "/" + image.nbSlice + ", 1 pixel = " + (float) image.getLengthCalibration() + " " + image.getShortLengthUnit());
        } else {
            lInfo.setText("No image");
        }
    }

    /**
     * The box is enabled only outside a batch; the field and button also need it ticked. This runs
     * again each time the box is clicked.
     */
    public final void refreshControls() {
        cbFolder.setEnabled(!batch);
        tFolder.setEnabled(!batch && cbFolder.isSelected());
        bFolder.setEnabled(!batch && cbFolder.isSelected());
    }

    /**
     * Call when the panel is discarded. Until then ImageJ keeps it registered and keeps calling
     * it.
     */
    public void close() {
        ImagePlus.removeImageListener(this);
    }

    /**
     * The user picked an image in the list.
     */
    private void selectImage() {
        // Selections made while the list is rebuilt are not the user's.
        if (refreshing) {
            return;
        }
        String title = (String) cbImage.getSelectedItem();
        // A listed title that is no longer open gives no image, so nothing changes.
        ImagePlus imp = title != null ? WindowManager.getImage(title) : null;
        // Picking the image already chosen keeps it, so the hosts do not start over.
        if (imp != null && !title.equals(image != null ? image.getTitle() : null)) {
            image = new ImPlus(imp);
            updatePanel();
            if (parent != null) {
                parent.updateFrame();
            }
        }
    }

    @Override
    public void imageOpened(ImagePlus imp) {
        // ImageJ may call the listener from any thread, so the list is rebuilt on the Swing event
        // thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                refreshListOfImages();
            }
        });
    }

    @Override
    public void imageClosed(ImagePlus imp) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                refreshListOfImages();
            }
        });
    }

    /**
     * Keeps the shown slice in step with the chosen image.
     */
    @Override
    public void imageUpdated(final ImagePlus imp) {
        // Every update of any image reaches here, so only the chosen one, matched by title,
        // refreshes the panel. Another image with the same title refreshes it too.
        if (image != null && imp.getTitle().equals(image.getTitle())) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    updatePanel();
                }
            });
        }
    }

    private void initComponents() {
        jPanel1 = new JPanel();
        jPanel2 = new JPanel();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        lInfo = new JLabel();
        cbImage = new JComboBox<String>();
        cbFolder = new JCheckBox();
        tFolder = new JTextField();
        bFolder = new JButton();

        jPanel1.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));
        jPanel2.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));

        jLabel1.setFont(new Font("Tahoma", 0, 10));
        jLabel1.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel1.setText("Image:");

        cbImage.setFont(new Font("Tahoma", 0, 10));
        cbImage.setToolTipText("Selects the image to be analyzed among the images open in ImageJ.");
        // Also fires when the list is rebuilt in code.
        cbImage.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                selectImage();
            }
        });
        // The list is rebuilt each time it opens, so it shows the images open at that moment.
        cbImage.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                refreshListOfImages();
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });

        jLabel2.setFont(new Font("Tahoma", 0, 10));
        jLabel2.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel2.setText("Info:");

        lInfo.setFont(new Font("Tahoma", 0, 10));
        lInfo.setForeground(new Color(102, 102, 102));

        jLabel3.setFont(new Font("Tahoma", 0, 10));
        jLabel3.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel3.setText("Folder:");

        cbFolder.setMargin(new Insets(0, 0, 0, 0));
        cbFolder.setToolTipText("Analyzes the image of the same name in the folder instead of the selected image.");
        // Ticking only enables the folder controls; the mode is read when getParameters runs.
        cbFolder.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                refreshControls();
            }
        });

        tFolder.setFont(new Font("Tahoma", 0, 10));

        bFolder.setFont(new Font("Tahoma", 0, 10));
        bFolder.setText("...");
        bFolder.setMargin(new Insets(0, 0, 0, 0));
        bFolder.setToolTipText("Selects the folder");
        bFolder.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                String directory = new DirectoryChooser("Image Folder").getDirectory();
                // Null when the chooser is cancelled, which leaves the typed folder as it was.
                if (directory != null) {
                    tFolder.setText(directory);
                }
            }
        });

        // Labels are 70 pixels wide; the list and the info line take the remaining width.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(cbImage, 0, 200, Short.MAX_VALUE)
                    .addComponent(lInfo, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE))
                .addGap(5, 5, 5))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(cbImage, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(2, 2, 2)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lInfo, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(5, 5, 5))
        );

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cbFolder)
                .addGap(2, 2, 2)
                .addComponent(tFolder, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                .addGap(2, 2, 2)
                .addComponent(bFolder, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE)
                .addGap(5, 5, 5))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(cbFolder, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(tFolder, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(bFolder, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                .addGap(5, 5, 5))
        );

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(5, 5, 5))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(5, 5, 5)
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }
}
