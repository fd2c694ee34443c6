import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.AbstractButton;

/**
 * The layout of the toolbar's small spinners: it lays a spinner out as the layout it wraps, then
 * narrows the arrow buttons at the right edge and widens the editor to the rest, so that the
 * number stays readable.
 */
class SpinnerLayout implements LayoutManager
{
    private static final int BUTTON_WIDTH = 11;
    private final LayoutManager layout;

    SpinnerLayout(LayoutManager layout)
    {
        this.layout = layout;
    }

    public void addLayoutComponent(String name, Component comp)
    {
        layout.addLayoutComponent(name, comp);
    }

    public void removeLayoutComponent(Component comp)
    {
        layout.removeLayoutComponent(comp);
    }

    public Dimension preferredLayoutSize(Container parent)
    {
        return layout.preferredLayoutSize(parent);
    }

    public Dimension minimumLayoutSize(Container parent)
    {
        return layout.minimumLayoutSize(parent);
    }

    public void layoutContainer(Container parent)
    {
        layout.layoutContainer(parent);
        Insets insets = parent.getInsets();
        int buttonX = parent.getWidth() - insets.right - BUTTON_WIDTH;
        Component[] comps = parent.getComponents();
        for (int i=0; i<comps.length; i++) {
            if (comps[i] instanceof AbstractButton) {
                comps[i].setBounds(buttonX, comps[i].getY(), BUTTON_WIDTH, comps[i].getHeight());
            } else {
                comps[i].setBounds(insets.left, comps[i].getY(), buttonX - insets.left, comps[i].getHeight());
            }
        }
    }
}
