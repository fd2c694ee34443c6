import com.aquaminds.notetaker.NotebookEventListener;

import java.util.EventObject;

/**
 * Listens to the host's notebook and redraws the map in its scope when the notebook changes.
 */
class NotebookChangeListener implements NotebookEventListener
{
    private final VisualMap visualMap;

    NotebookChangeListener(VisualMap applet, VisualMap visualMap)
    {
        this.visualMap = visualMap;
    }

    public void notebookChanged(EventObject event)
    {
        visualMap.delayedShow(50);
    }
}
