import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * The action of the notebook scope button: maps the whole notebook.
 */
class VisualMapClosure extends AbstractAction
{
    final VisualMap visualMap;

    VisualMapClosure(VisualMap visualMap, String name)
    {
        super(name);
        this.visualMap = visualMap;
    }

    public void actionPerformed(ActionEvent e)
    {
        visualMap.showNotebook();
    }
}
