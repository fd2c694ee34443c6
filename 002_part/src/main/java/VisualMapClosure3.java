import java.awt.event.ActionEvent;

/**
 * The action of the page scope button: maps the host page.
 */
class VisualMapClosure3 extends VisualMapClosure
{
    VisualMapClosure3(VisualMap visualMap, String name)
    {
        super(visualMap, name);
    }

    public void actionPerformed(ActionEvent e)
    {
        visualMap.showPage(false);
    }
}
