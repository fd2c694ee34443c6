import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * The action of a scope button. This one, the notebook button's, maps the whole notebook; the
 * actions of the narrower scopes extend it.
 */
class ScopeAction extends AbstractAction
{
    final VisualMap visualMap;

    ScopeAction(VisualMap visualMap, String name)
    {
        super(name);
        this.visualMap = visualMap;
    }

    public void actionPerformed(ActionEvent e)
    {
        visualMap.showNotebook();
    }
}
