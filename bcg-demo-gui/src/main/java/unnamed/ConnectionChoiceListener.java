package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

/**
 * OK and Close of the connection dialog: both close it, and OK accepts the choice.
 */
final class ConnectionChoiceListener implements ActionListener {

    private JDialog dialog;
    private JButton ok;
    boolean accepted;

    ConnectionChoiceListener(final JDialog pDialog, final JButton pOk) {
        dialog = pDialog;
        ok = pOk;
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
        // Any source other than OK, including Close, sets accepted to false.
        accepted = e.getSource() == ok;
        // accepted is set before dispose, so it holds the choice once the dialog has closed.
        dialog.dispose();
    }
}
