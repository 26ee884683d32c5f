/*
 * Builds a modal dialog with one label and one text field per device parameter, laid out as a
 * two-column GroupLayout above a row of Read, Write, Reset and Close buttons. The tentative stroke
 * volume row is placed only when the GUI uses the binary protocol. Each button gets its own
 * listener, which reaches the fields through getParameters or fillFields and the device through
 * the shared BCGDemoGUI. Passing parameters to the constructor fills the fields before the dialog
 * is shown.
 */
package unnamed;

import fi.quarotra.ds.demos.BCGDemoGUI;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog for editing six integer device parameters; the rows and fields follow FrameData
 * toMicroG, varLevel1, varLevel2, strokeVolume, tentativeStrokeVolume, signalRange in that order.
 */
public final class ParametersDialog extends JDialog {

    private JButton readButton, writeButton, resetButton, closeButton;
    /**
     * Fixed field mapping used by getParameters and fillFields: ugp is toMicroG, var1 is
     * varLevel1, var2 is varLevel2, svpf is strokeVolume, svpa is tentativeStrokeVolume and svrn
     * is signalRange.
     */
    private JTextField ugp, var1, var2, svpf, svpa, svrn;
    /**
     * Package-visible because the button listeners reach the GUI through the dialog.
     */
    final BCGDemoGUI gui;

    public ParametersDialog(BCGDemoGUI gui, FrameData pFilterParams) {
        // The main frame becomes the owner, and true makes the dialog modal from the start.
        super(BCGDemoGUI.getFrame(gui), BCGDemoGUI.getBundle(gui).getString("Parameters_menu_text"), true);
        this.gui = gui;

        setTitle(BCGDemoGUI.getBundle(gui).getString("Parameters_menu_text"));
        setIconImage(BCGDemoGUI.getAppIcon());

        // One plain 18-point serif font is shared by all labels, fields and buttons.
        final Font buttonFont = new Font("serif", Font.PLAIN, 18);

        // parent panel
        final JPanel pnlParent = new JPanel();

        // Holds the grid of labels and fields; pnlParent stacks it above the button panel.
        final JPanel pnlTop = new JPanel();

        final JLabel lblUgp = new JLabel("to micro g");
        lblUgp.setFont(buttonFont);

        final JLabel lblVar1 = new JLabel("var level 1");
        lblVar1.setFont(buttonFont);

        final JLabel lblVar2 = new JLabel("var level 2");
        lblVar2.setFont(buttonFont);

        JLabel lblSvpf;
        lblSvpf = new JLabel("stroke vol");
        lblSvpf.setFont(buttonFont);

        JLabel lblSvpa;
        lblSvpa = new JLabel("tentative stroke vol");
        lblSvpa.setFont(buttonFont);

        JLabel lblSvrn;
        lblSvrn = new JLabel("signal range");
        lblSvrn.setFont(buttonFont);

        this.ugp = new JTextField();
        this.ugp.setFont(buttonFont);

        this.var1 = new JTextField();
        this.var1.setFont(buttonFont);

        this.var2 = new JTextField();
        this.var2.setFont(buttonFont);

        this.svpf = new JTextField();
        this.svpf.setFont(buttonFont);

        svpa = new JTextField();
        svpa.setFont(buttonFont);

        svrn = new JTextField();
        svrn.setFont(buttonFont);



        // GroupLayout needs every component placed in both a horizontal and a vertical group, so
        // the two blocks below must list the same components.
        final GroupLayout layoutTop = new GroupLayout(pnlTop);
        pnlTop.setLayout(layoutTop);

        // Adds the default gaps between components and at the panel edges, on top of the explicit
        // gaps below.
        layoutTop.setAutoCreateGaps(true);
        layoutTop.setAutoCreateContainerGaps(true);

        GroupLayout.SequentialGroup horizontalGroup = layoutTop.createSequentialGroup();
        GroupLayout.ParallelGroup labelColumn = layoutTop.createParallelGroup(GroupLayout.Alignment.LEADING);
        // A preferred width of 150, with min and max tied to it, fixes this label at 150 pixels,
        // which makes the label column at least that wide.
        labelColumn.addComponent(
                lblUgp, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE);
        // The other labels keep their natural width, and the column takes the widest of them or
        // 150.
        labelColumn.addComponent(
                lblVar1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        labelColumn.addComponent(
                lblVar2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        labelColumn.addComponent(
                lblSvpf, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        // The tentative stroke volume row only exists with the binary protocol; the same check has
        // to guard the horizontal and vertical groups alike, or GroupLayout will see a component in
        // one axis only and fail.
        if (BCGDemoGUI.isBinaryProtocol(gui)) {
            labelColumn.addComponent(
                    lblSvpa, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        }
        labelColumn.addComponent(
                lblSvrn, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);

        horizontalGroup.addGroup(labelColumn);

        // 15-pixel gap between the label column and the field column.
        horizontalGroup.addGap(15);

        GroupLayout.ParallelGroup fieldColumn = layoutTop.createParallelGroup(GroupLayout.Alignment.LEADING);
        // Every field is fixed at 100 pixels wide, since min and max follow the preferred size of
        // 100.
        fieldColumn.addComponent(
                ugp, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE);
        fieldColumn.addComponent(
                var1, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE);
        fieldColumn.addComponent(
                var2, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE);
        fieldColumn.addComponent(
                svpf, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE);
        // Must match the binary protocol check on the label column and the vertical row, so svpa
        // gets placed in both axes or in neither.
        if (BCGDemoGUI.isBinaryProtocol(gui)) {
            fieldColumn.addComponent(
                    svpa, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE);
        }
        fieldColumn.addComponent(
                svrn, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE);

        horizontalGroup.addGroup(fieldColumn);

        layoutTop.setHorizontalGroup(horizontalGroup);



        // Each row is a baseline-aligned pair, so a label's text and its field's text line up, and
        // the rows go top to bottom in the same order as the columns.
        GroupLayout.SequentialGroup verticalGroup = layoutTop.createSequentialGroup();

        GroupLayout.ParallelGroup rowMicroG = layoutTop.createParallelGroup(GroupLayout.Alignment.BASELINE);
        rowMicroG.addComponent(
                lblUgp, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        rowMicroG.addComponent(
                ugp, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);

        verticalGroup.addGroup(rowMicroG);

        // Each 5-pixel gap adds to the automatic gap between rows.
        verticalGroup.addGap(5);

        GroupLayout.ParallelGroup rowVar1 = layoutTop.createParallelGroup(GroupLayout.Alignment.BASELINE);
        rowVar1.addComponent(
                lblVar1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        rowVar1.addComponent(
                var1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);

        verticalGroup.addGroup(rowVar1);

        verticalGroup.addGap(5);

        GroupLayout.ParallelGroup rowVar2 = layoutTop.createParallelGroup(GroupLayout.Alignment.BASELINE);
        rowVar2.addComponent(
                lblVar2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        rowVar2.addComponent(
                var2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);

        verticalGroup.addGroup(rowVar2);

        verticalGroup.addGap(5);

        GroupLayout.ParallelGroup rowStrokeVol = layoutTop.createParallelGroup(GroupLayout.Alignment.BASELINE);
        rowStrokeVol.addComponent(
                lblSvpf, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        rowStrokeVol.addComponent(
                svpf, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);

        verticalGroup.addGroup(rowStrokeVol);

        verticalGroup.addGap(5);

        // With the text protocol svpa is never added to the layout, but getParameters still reads
        // it: filled by a read it carries the node's value back, left empty it gives 0.
        if (BCGDemoGUI.isBinaryProtocol(gui)) {
            GroupLayout.ParallelGroup rowTentativeStrokeVol = layoutTop.createParallelGroup(GroupLayout.Alignment.BASELINE);
            rowTentativeStrokeVol.addComponent(
                    lblSvpa, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
            rowTentativeStrokeVol.addComponent(
                    svpa, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);

            verticalGroup.addGroup(rowTentativeStrokeVol);

            // The gap sits inside the check, so without this row only one explicit gap separates
            // stroke volume from signal range.
            verticalGroup.addGap(5);
        }

        GroupLayout.ParallelGroup rowSignalRange = layoutTop.createParallelGroup(GroupLayout.Alignment.BASELINE);
        rowSignalRange.addComponent(
                lblSvrn, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        rowSignalRange.addComponent(
                svrn, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);

        verticalGroup.addGroup(rowSignalRange);

        layoutTop.setVerticalGroup(verticalGroup);



        // A plain JPanel uses FlowLayout, so the buttons sit in one centered row while there is
        // room.
        final JPanel pnlButtons = new JPanel();

        this.readButton = new JButton(BCGDemoGUI.getBundle(gui).getString("Read_button_text"));
        this.readButton.setFont(buttonFont);
        // Each button asks for 100 by 40 pixels, and FlowLayout uses preferred sizes as they are.
        this.readButton.setPreferredSize(new Dimension(100, 40));
        pnlButtons.add(this.readButton);

        // Fixed 15-pixel spacers go between the buttons.
        pnlButtons.add(Box.createRigidArea(new Dimension(15, 0)));

        this.writeButton = new JButton(BCGDemoGUI.getBundle(gui).getString("Write_button_text"));
        this.writeButton.setFont(buttonFont);
        this.writeButton.setPreferredSize(new Dimension(100, 40));
        pnlButtons.add(this.writeButton);

        pnlButtons.add(Box.createRigidArea(new Dimension(15, 0)));

        this.resetButton = new JButton(BCGDemoGUI.getBundle(gui).getString("Reset_button_text"));
        this.resetButton.setFont(buttonFont);
        this.resetButton.setPreferredSize(new Dimension(100, 40));
        pnlButtons.add(this.resetButton);

        pnlButtons.add(Box.createRigidArea(new Dimension(15, 0)));

        this.closeButton = new JButton(BCGDemoGUI.getBundle(gui).getString("Close_button_text"));
        this.closeButton.setFont(buttonFont);
        this.closeButton.setPreferredSize(new Dimension(100, 40));
        pnlButtons.add(this.closeButton);



        // The outer layout stacks the field grid above the button row, both centered horizontally
        // at their preferred sizes.
        final GroupLayout layout = new GroupLayout(pnlParent);
        pnlParent.setLayout(layout);

        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);

        GroupLayout.SequentialGroup parentHorizontal = layout.createSequentialGroup();

        GroupLayout.ParallelGroup parentColumn = layout.createParallelGroup(GroupLayout.Alignment.CENTER);
        parentColumn.addComponent(
                pnlTop, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        parentColumn.addComponent(
                pnlButtons, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);

        parentHorizontal.addGroup(parentColumn);

        layout.setHorizontalGroup(parentHorizontal);

        GroupLayout.SequentialGroup parentVertical = layout.createSequentialGroup();

        GroupLayout.ParallelGroup topRow = layout.createParallelGroup(GroupLayout.Alignment.BASELINE);
        topRow.addComponent(
                pnlTop, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);

        parentVertical.addGroup(topRow);

        // 5 pixels between the grid and the buttons, plus the automatic gap.
        parentVertical.addGap(5);

        GroupLayout.ParallelGroup buttonRow = layout.createParallelGroup(GroupLayout.Alignment.BASELINE);
        buttonRow.addComponent(
                pnlButtons, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);

        parentVertical.addGroup(buttonRow);

        layout.setVerticalGroup(parentVertical);




        // JDialog.add puts the panel into the content pane.
        add(pnlParent);



        // do nothing on window close
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // With the window's own close button doing nothing, the Close button's listener is what
        // disposes the dialog and clears it in the GUI.
        setResizable(false);
        // APPLICATION_MODAL blocks input to every other window of the application while the dialog
        // is shown.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        // pack sizes the dialog from the layouts above. It must come before setLocationRelativeTo,
        // so centering uses the final size.
        pack();
        setLocationRelativeTo(BCGDemoGUI.getFrame(gui));

        // Each listener gets this dialog, and through it reads the fields or reaches gui.
        readButton.addActionListener(new ReadParametersListener(this, gui));
        writeButton.addActionListener(new WriteParametersListener(this, gui));
        resetButton.addActionListener(new ResetDefaultsListener(this, gui));
        closeButton.addActionListener(new CloseDialogListener(this, gui));
        readButton.requestFocus();
        // A null pFilterParams leaves every field empty, so getParameters reports an error until
        // the fields are filled.
        if (pFilterParams != null) {
            fillFields(pFilterParams);
        }
    }

    /**
     * Parses all six fields into a new FrameData. If a shown field is empty or not an integer, the
     * error is shown and null is returned, so callers must check for null. For example "12a" in
     * var2 stops the parse there.
     */
    final FrameData getParameters() {
        FrameData params = new FrameData();
        try {
            // Integer.parseInt accepts only an optional sign and decimal digits, so " 12" with a
            // space, "1.5" or a value beyond the int range all fail.
            params.toMicroG = Integer.parseInt(this.ugp.getText());
            params.varLevel1 = Integer.parseInt(this.var1.getText());
            params.varLevel2 = Integer.parseInt(this.var2.getText());
            params.strokeVolume = Integer.parseInt(this.svpf.getText());
            // Under the binary protocol svpa is always parsed, so an empty svpa there is an error
            // rather than 0.
            params.tentativeStrokeVolume = !BCGDemoGUI.isBinaryProtocol(gui) && svpa.getText().isEmpty() ? 0 : Integer.parseInt(svpa.getText());
            params.signalRange = Integer.parseInt(svrn.getText());
        } catch (NumberFormatException nfe) {
            // Shows the parser's message under the main window's title; the partly filled params
            // object is dropped.
            gui.showMessage(gui.getTitle(), "Error: " + nfe.getLocalizedMessage());
            return null;
        }
        return params;
    }

    /**
     * setVisible on this modal dialog blocks until the dialog is hidden or disposed; the result is
     * always null.
     */
    public final String showDialog() {
        setVisible(true);
        return null;
    }

    /**
     * Writes each value as decimal text, overwriting any unsaved edits, so a getParameters call
     * right after returns equal values.
     */
    public final void fillFields(FrameData pParams) {
        try {
            this.ugp.setText(pParams.toMicroG + "");
            this.var1.setText(pParams.varLevel1 + "");
            this.var2.setText(pParams.varLevel2 + "");
            this.svpf.setText(pParams.strokeVolume + "");
            this.svpa.setText(pParams.tentativeStrokeVolume + "");
            this.svrn.setText(pParams.signalRange + "");
        } catch (NumberFormatException nfe) {
            gui.showMessage(gui.getTitle(), "Error: " + nfe.getLocalizedMessage());
        }
    }
}
