/*
 * Declares TracePanel as a ChartPanelBase subclass that adds no members of its own.
 */
package unnamed;

public final class TracePanel extends ChartPanelBase
{
}
