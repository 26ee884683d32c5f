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

    private JButton r, w, res, c;
    private JTextField ugp, var1, var2, svpf, svpa, svrn;
    final BCGDemoGUI gui;

    /**
     * pFilterParams may be null, which leaves every field empty until a read fills them.
     */
    public ParametersDialog(BCGDemoGUI gUI, FrameData pFilterParams) {
        super(BCGDemoGUI.getFrame(gUI), BCGDemoGUI.getBundle(gUI).getString("Parameters_menu_text"), true);
        this.gui = gUI;

        setTitle(BCGDemoGUI.getBundle(gUI).getString("Parameters_menu_text"));
        setIconImage(BCGDemoGUI.getAppIcon());

        final Font buttonFont = new Font("serif", Font.PLAIN, 18);

        // parent panel
        final JPanel pnlParent = new JPanel();

        final JPanel pnlTop = new JPanel();

        final JLabel lblTools = new JLabel("to micro g");
        lblTools.setFont(buttonFont);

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



        final GroupLayout layoutTop = new GroupLayout(pnlTop);
        pnlTop.setLayout(layoutTop);

        layoutTop.setAutoCreateGaps(true);
        layoutTop.setAutoCreateContainerGaps(true);

        GroupLayout.SequentialGroup horizontalGroup = layoutTop.createSequentialGroup();
        GroupLayout.Group labelColumn = layoutTop.createParallelGroup(GroupLayout.Alignment.LEADING);
        ((GroupLayout.ParallelGroup) labelColumn).addComponent(
                lblTools, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE);
        ((GroupLayout.ParallelGroup) labelColumn).addComponent(
                lblVar1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        ((GroupLayout.ParallelGroup) labelColumn).addComponent(
                lblVar2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        ((GroupLayout.ParallelGroup) labelColumn).addComponent(
                lblSvpf, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        // The tentative stroke volume row only exists with the binary protocol; the same check has
        // to guard the horizontal and vertical groups alike, or GroupLayout will see a component in
        // one axis only and fail.
        if (BCGDemoGUI.isBinaryProtocol(gui)) {
            ((GroupLayout.ParallelGroup) labelColumn).addComponent(
                    lblSvpa, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        }
        ((GroupLayout.ParallelGroup) labelColumn).addComponent(
                lblSvrn, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);

        horizontalGroup.addGroup(labelColumn);

        // Fixed 15 pixel gap between the label column and the field column, added on top of the
        // automatic gaps.
        horizontalGroup.addGap(15);

        // Each field is fixed at 100 pixels wide because min and max are PREFERRED_SIZE.
        GroupLayout.Group fieldColumn = layoutTop.createParallelGroup(GroupLayout.Alignment.LEADING);
        ((GroupLayout.ParallelGroup) fieldColumn).addComponent(
                ugp, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE);
        ((GroupLayout.ParallelGroup) fieldColumn).addComponent(
                var1, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE);
        ((GroupLayout.ParallelGroup) fieldColumn).addComponent(
                var2, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE);
        ((GroupLayout.ParallelGroup) fieldColumn).addComponent(
                svpf, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE);
        // Must match the binary protocol check on the label column and the vertical row, so svpa
        // gets placed in both axes or in neither.
        if (BCGDemoGUI.isBinaryProtocol(gui)) {
            ((GroupLayout.ParallelGroup) fieldColumn).addComponent(
                    svpa, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE);
        }
        ((GroupLayout.ParallelGroup) fieldColumn).addComponent(
                svrn, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE);

        horizontalGroup.addGroup(fieldColumn);

        layoutTop.setHorizontalGroup(horizontalGroup);



        GroupLayout.SequentialGroup verticalGroup = layoutTop.createSequentialGroup();

        // BASELINE alignment keeps each label's text level with the text inside its field.
        GroupLayout.Group rowMicroG = layoutTop.createParallelGroup(GroupLayout.Alignment.BASELINE);
        ((GroupLayout.ParallelGroup) rowMicroG).addComponent(
                lblTools, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        ((GroupLayout.ParallelGroup) rowMicroG).addComponent(
                ugp, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);

        verticalGroup.addGroup(rowMicroG);

        verticalGroup.addGap(5);

        GroupLayout.Group rowVar1 = layoutTop.createParallelGroup(GroupLayout.Alignment.BASELINE);
        ((GroupLayout.ParallelGroup) rowVar1).addComponent(
                lblVar1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        ((GroupLayout.ParallelGroup) rowVar1).addComponent(
                var1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);

        verticalGroup.addGroup(rowVar1);

        verticalGroup.addGap(5);

        GroupLayout.Group rowVar2 = layoutTop.createParallelGroup(GroupLayout.Alignment.BASELINE);
        ((GroupLayout.ParallelGroup) rowVar2).addComponent(
                lblVar2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        ((GroupLayout.ParallelGroup) rowVar2).addComponent(
                var2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);

        verticalGroup.addGroup(rowVar2);

        verticalGroup.addGap(5);

        GroupLayout.Group rowStrokeVol = layoutTop.createParallelGroup(GroupLayout.Alignment.BASELINE);
        ((GroupLayout.ParallelGroup) rowStrokeVol).addComponent(
                lblSvpf, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        ((GroupLayout.ParallelGroup) rowStrokeVol).addComponent(
                svpf, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);

        verticalGroup.addGroup(rowStrokeVol);

        verticalGroup.addGap(5);

        // With the text protocol svpa is never added to the layout, but getParameters still reads
        // it: filled by a read it carries the node's value back, left empty it gives 0.
        if (BCGDemoGUI.isBinaryProtocol(gui)) {
            GroupLayout.Group rowTentativeStrokeVol = layoutTop.createParallelGroup(GroupLayout.Alignment.BASELINE);
            ((GroupLayout.ParallelGroup) rowTentativeStrokeVol).addComponent(
                    lblSvpa, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
            ((GroupLayout.ParallelGroup) rowTentativeStrokeVol).addComponent(
                    svpa, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);

            verticalGroup.addGroup(rowTentativeStrokeVol);

            verticalGroup.addGap(5);
        }

        GroupLayout.Group rowSignalRange = layoutTop.createParallelGroup(GroupLayout.Alignment.BASELINE);
        ((GroupLayout.ParallelGroup) rowSignalRange).addComponent(
                lblSvrn, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        ((GroupLayout.ParallelGroup) rowSignalRange).addComponent(
                svrn, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);

        verticalGroup.addGroup(rowSignalRange);

        layoutTop.setVerticalGroup(verticalGroup);



        final JPanel pnlButtons = new JPanel();

        // Button captions come from the resource bundle; the field labels above are fixed English.
        this.r = new JButton(BCGDemoGUI.getBundle(gUI).getString("Read_button_text"));
        this.r.setFont(buttonFont);
        this.r.setPreferredSize(new Dimension(100, 40));
        pnlButtons.add(this.r);

        pnlButtons.add(Box.createRigidArea(new Dimension(15, 0)));

        this.w = new JButton(BCGDemoGUI.getBundle(gUI).getString("Write_button_text"));
        this.w.setFont(buttonFont);
        this.w.setPreferredSize(new Dimension(100, 40));
        pnlButtons.add(this.w);

        pnlButtons.add(Box.createRigidArea(new Dimension(15, 0)));

        this.res = new JButton(BCGDemoGUI.getBundle(gUI).getString("Reset_button_text"));
        this.res.setFont(buttonFont);
        this.res.setPreferredSize(new Dimension(100, 40));
        pnlButtons.add(this.res);

        pnlButtons.add(Box.createRigidArea(new Dimension(15, 0)));

        this.c = new JButton(BCGDemoGUI.getBundle(gUI).getString("Close_button_text"));
        this.c.setFont(buttonFont);
        this.c.setPreferredSize(new Dimension(100, 40));
        pnlButtons.add(this.c);



        // The outer layout stacks the field panel above the button row, both centred horizontally.
        final GroupLayout layout = new GroupLayout(pnlParent);
        pnlParent.setLayout(layout);

        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);

        GroupLayout.SequentialGroup parentHorizontal = layout.createSequentialGroup();

        GroupLayout.Group parentColumn = layout.createParallelGroup(GroupLayout.Alignment.CENTER);
        ((GroupLayout.ParallelGroup) parentColumn).addComponent(
                pnlTop, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
        ((GroupLayout.ParallelGroup) parentColumn).addComponent(
                pnlButtons, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);

        parentHorizontal.addGroup(parentColumn);

        layout.setHorizontalGroup(parentHorizontal);

        GroupLayout.SequentialGroup parentVertical = layout.createSequentialGroup();

        GroupLayout.Group topRow = layout.createParallelGroup(GroupLayout.Alignment.BASELINE);
        ((GroupLayout.ParallelGroup) topRow).addComponent(
                pnlTop, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);

        parentVertical.addGroup(topRow);

        parentVertical.addGap(5);

        GroupLayout.Group buttonRow = layout.createParallelGroup(GroupLayout.Alignment.BASELINE);
        ((GroupLayout.ParallelGroup) buttonRow).addComponent(
                pnlButtons, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);

        parentVertical.addGroup(buttonRow);

        layout.setVerticalGroup(parentVertical);




        // The whole layout has to be in place before pack() so the computed size includes every
        // row.
        add(pnlParent);



        // do nothing on window close
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setResizable(false);
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        // pack() has to run before setLocationRelativeTo so centring uses the final size.
        pack();
        setLocationRelativeTo(BCGDemoGUI.getFrame(gUI));

        // Listeners are attached after pack(); each one reaches the GUI through this dialog's gui
        // field.
        r.addActionListener(new ReadParametersListener(this, gUI));
        w.addActionListener(new WriteParametersListener(this, gUI));
        res.addActionListener(new ResetDefaultsListener(this, gUI));
        c.addActionListener(new CloseDialogListener(this, gUI));
        r.requestFocus();
        // Filling happens last, after the fields exist and the layout is set.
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
            params.toMicroG = Integer.parseInt(this.ugp.getText());
            params.varLevel1 = Integer.parseInt(this.var1.getText());
            params.varLevel2 = Integer.parseInt(this.var2.getText());
            params.strokeVolume = Integer.parseInt(this.svpf.getText());
            params.tentativeStrokeVolume = !BCGDemoGUI.isBinaryProtocol(gui) && svpa.getText().isEmpty() ? 0 : Integer.parseInt(svpa.getText());
            params.signalRange = Integer.parseInt(svrn.getText());
        } catch (NumberFormatException nfe) {
            gui.showMessage(gui.getTitle(), "Error: " + nfe.getLocalizedMessage());
            return null;
        }
        return params;
    }

    /**
     * Blocks until the dialog is hidden because it is modal; the return value is always null.
     */
    public final String showDialog() {
        setVisible(true);
        return null;
    }

    /**
     * pParams must not be null. Each integer is written as its decimal text, e.g. 42 becomes "42".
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
