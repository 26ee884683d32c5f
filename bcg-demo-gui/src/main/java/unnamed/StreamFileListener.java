/*
 * Opens or closes the text file that streamed data goes to as a menu item is ticked or unticked.
 * Ticking asks for a file, checks its name and whether to overwrite, resets the file index, stores
 * the path as base and extension on the shared GUI state and opens a buffered writer; a cancel or
 * failure unticks the item again. Unticking flushes, closes and clears the writer, so code that
 * checks for a writer then sees none.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Initialize dialog for choosing stream file.
 */
public final class StreamFileListener implements ItemListener {

    private BCGDemoGUI gui;

    public StreamFileListener(BCGDemoGUI gui) {
        this.gui = gui;
    }

    @Override
    public final void itemStateChanged(ItemEvent ev) {
        int changeType = ev.getStateChange();
        if (changeType == ItemEvent.DESELECTED) {
            // Flush before close so buffered rows reach disk; a failure here is logged, the file
            // is still closed and the writer is dropped anyway.
            if (BCGDemoGUI.getOutputWriter(gui) != null) {
                try {
                    BCGDemoGUI.getOutputWriter(gui).flush();
                } catch (IOException ex) {
                    BCGDemoGUI.getLogger().severe(ex.getLocalizedMessage());
                }
                try {
                    BCGDemoGUI.getOutputWriter(gui).close();
                } catch (IOException ex) {
                    BCGDemoGUI.getLogger().severe(ex.getLocalizedMessage());
                }
                // Cleared even when close failed, so a later selection opens a fresh writer
                // instead of reusing this one.
                BCGDemoGUI.setOutputWriter(gui, null);
            }
        } else if (changeType == ItemEvent.SELECTED) {
            final String SUFFIX = ".txt";
            final String TITLE = "DemoData";

            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle(BCGDemoGUI.getBundle(gui).getString("Select_file_for_stream_text"));
            // Suggests DemoData.txt in the current working directory as the default choice.
            fileChooser.setSelectedFile(new File(System.getProperty("user.dir") + File.separator + TITLE + SUFFIX));

            int fileChooserResult = fileChooser.showDialog(BCGDemoGUI.getFrame(gui), BCGDemoGUI.getBundle(gui).getString("Ok_button_text"));

            // Exit if the user cancelled the file chooser
            if (fileChooserResult != JFileChooser.APPROVE_OPTION) {
                // Each early exit unticks the item so the menu does not show storing as active
                // while no writer is open.
                BCGDemoGUI.getStoreDataItem(gui).setSelected(false);
                return;
            }

            File fileToSaveTo = fileChooser.getSelectedFile();
            // Only a colon is rejected, so a:b.txt is refused while other characters are left to
            // the file system.
            if (fileToSaveTo.getName().contains(":")) {
                BCGDemoGUI.getStoreDataItem(gui).setSelected(false);
                gui.showMessage("Error", "Do not use special characters in filename");
                return;
            }
            // Exit if the user does not want to overwrite
            if (fileToSaveTo.exists()) {
                String overwriteQueryText = BCGDemoGUI.getBundle(gui).getString("Overwrite_data_query_text");
                int replaceOption = JOptionPane.showConfirmDialog(BCGDemoGUI.getFrame(gui), overwriteQueryText,
                    BCGDemoGUI.getBundle(gui).getString("File_exists_text"), JOptionPane.OK_CANCEL_OPTION);
                if (replaceOption != JOptionPane.OK_OPTION) {
                    BCGDemoGUI.getStoreDataItem(gui).setSelected(false);
                    return;
                }
            }

            try {
                BCGDemoGUI.setFileIndex(gui, 0);
                String fileAbsolutePath = fileToSaveTo.getAbsolutePath();
                // For /home/u/DemoData.txt the extension is .txt and the base /home/u/DemoData;
                // the writer's path is rebuilt from base plus extension.
                int dotIndex = fileAbsolutePath.lastIndexOf(".");
                if (dotIndex != -1) {
                    BCGDemoGUI.setFileExtension(gui, fileAbsolutePath.substring(dotIndex));
                    BCGDemoGUI.setFileBase(gui, fileAbsolutePath.substring(0, dotIndex));
                } else {
                    // With no dot anywhere the whole path is the base and the extension is empty,
                    // so the name is unchanged.
                    BCGDemoGUI.setFileExtension(gui, "");
                    BCGDemoGUI.setFileBase(gui, fileAbsolutePath);
                }
                // FileWriter truncates an existing file, which is why overwriting was confirmed
                // above.
                BCGDemoGUI.setOutputWriter(gui, new BufferedWriter(new FileWriter(BCGDemoGUI.getFileBase(gui) + BCGDemoGUI
                    .getFileExtension(gui))));
            } catch (IOException ex) {
                // On failure the error is logged and the menu item unticked, as no writer is set.
                BCGDemoGUI.getLogger().severe(ex.getLocalizedMessage());
                BCGDemoGUI.getStoreDataItem(gui).setSelected(false);
            }
        }
    }
}
