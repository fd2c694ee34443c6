import java.awt.Dimension;

import javax.swing.Box;

/**
 * The fixed-size piece at the head of the minimized toolbar.
 */
class VisualMapClosure12 extends Box.Filler
{
    VisualMapClosure12(VisualMap visualMap, Dimension size)
    {
        super(size, size, size);
    }
}
