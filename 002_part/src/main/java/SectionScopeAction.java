import java.awt.event.ActionEvent;

/**
 * The action of the section scope button: maps the host page's section.
 */
class SectionScopeAction extends ScopeAction
{
    SectionScopeAction(VisualMap visualMap, String name)
    {
        super(visualMap, name);
    }

    public void actionPerformed(ActionEvent e)
    {
        visualMap.showSection();
    }
}
