package unnamed;

import javax.swing.JPanel;

/**
 * Common base type of the chart panels.
 */
public class ChartPanelBase extends JPanel
{
}
