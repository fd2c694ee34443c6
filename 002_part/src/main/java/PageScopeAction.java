import java.awt.event.ActionEvent;

/**
 * The action of the page scope button: maps the host page.
 */
class PageScopeAction extends ScopeAction
{
    PageScopeAction(VisualMap visualMap, String name)
    {
        super(visualMap, name);
    }

    public void actionPerformed(ActionEvent e)
    {
        visualMap.showPage(false);
    }
}
