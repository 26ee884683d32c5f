/*
 * Shows a block of text in a fixed-size, read-only, scrollable modal dialog, with methods to
 * append more text to it.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public final class ScrollTextDialog extends JDialog {

    private JTextArea tArea;

    public ScrollTextDialog(final BCGDemoGUI pGUI, final String pTitle, final String pText) {
        super(BCGDemoGUI.getFrame(pGUI), pTitle, true);

        setTitle(pTitle);
        setIconImage(BCGDemoGUI.getAppIcon());

        final Font font = new Font("serif", Font.PLAIN, 20);

        // parent panel
        final JPanel pnlParent = new JPanel();
        pnlParent.setBackground(BCGDemoGUI.getBackgroundColor(pGUI));

        // The area is not editable, so the text changes only through the append methods.
        tArea = new JTextArea(pText);
        tArea.setFont(font);
        tArea.setEditable(false);
        tArea.setAutoscrolls(true);

        final JScrollPane jsp = new JScrollPane(tArea);
        jsp.setBackground(BCGDemoGUI.getBackgroundColor(pGUI));
        // The scroll pane asks for 750 by 350 pixels and the dialog is not resizable, so longer
        // text scrolls.
        jsp.setPreferredSize(new Dimension(750, 350));

        pnlParent.add(jsp);

        add(pnlParent);

        // do nothing on window close
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setResizable(false);
        // APPLICATION_MODAL blocks input to every other window of the application while the dialog
        // is shown.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        pack();
        setLocationRelativeTo(BCGDemoGUI.getFrame(pGUI));
    }

    public final void append(final String pText) {
        tArea.append(pText);
    }

    public final void appendLine(final String pText) {
        tArea.append(pText);
        appendNewLine();
    }

    public final void appendNewLine() {
        // Uses the platform's line separator, which is CR LF on Windows and LF on most other
        // systems.
        tArea.append(System.getProperty("line.separator"));
    }
}
