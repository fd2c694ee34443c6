import java.awt.Dimension;

import javax.swing.Box;

/**
 * The fixed-size piece at the head of the minimized toolbar.
 */
class MinimizedToolbarFiller extends Box.Filler
{
    MinimizedToolbarFiller(VisualMap visualMap, Dimension size)
    {
        super(size, size, size);
    }
}
