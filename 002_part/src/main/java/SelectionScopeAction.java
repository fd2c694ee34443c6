import java.awt.event.ActionEvent;

/**
 * The action of the selection scope button: maps the selected entries of the host page.
 */
class SelectionScopeAction extends ScopeAction
{
    SelectionScopeAction(VisualMap visualMap, String name)
    {
        super(visualMap, name);
    }

    public void actionPerformed(ActionEvent e)
    {
        visualMap.showPage(true);
    }
}
