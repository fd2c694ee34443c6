/*
 * Embeds a force-directed graph view in an applet and maps a hosting notebook's structure as a
 * tree of nodes and edges, with a toolbar for scope, zoom, rotation, locality, theme and node
 * size. init builds the GUI. start then runs once: it connects to the host page, restores saved
 * settings (and, when there is no host, saved nodes), applies the theme and schedules a rebuild.
 * Rebuilds go through a one-shot Swing timer that reads the selected scope button and calls
 * showPage, showSection or showNotebook. Each of these clears the panel and recursively adds
 * NTNode objects through addNode. Setting changes mark the host page edited, and save writes
 * settings and the graph into two named applet-context streams, which restore reads back field by
 * field in the same order.
 */
import com.aquaminds.border.ShadowBorder;
import com.aquaminds.notetaker.NTEntry;
import com.aquaminds.notetaker.NTObject;
import com.aquaminds.notetaker.NTPage;
import com.aquaminds.notetaker.NoteTakerException;
import com.syviria.graphlayout.Edge;
import com.syviria.graphlayout.Node;
import com.syviria.graphlayout.TGException;
import com.syviria.graphlayout.TGLensSet;
import com.syviria.graphlayout.TGPanel;
import com.syviria.graphlayout.interaction.HVScroll;
import com.syviria.graphlayout.interaction.LocalityScroll;
import com.syviria.graphlayout.interaction.NodeMouseHandler;
import com.syviria.graphlayout.interaction.PanelMouseHandler;
import com.syviria.graphlayout.interaction.RotateScroll;
import com.syviria.graphlayout.interaction.ZoomScroll;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Toolbar listeners, the rebuild timer and the save/restore methods all share the GUI components,
 * the host entry and page, and the current scope through these fields.
 */
public class VisualMap extends JApplet
{
    protected JScrollPane scrollPane;
    protected TGPanel tgPanel;
    protected NodeMouseHandler nodeHandler;
    protected JToolBar toolbar, minimizedToolbar;
    protected HVScroll hvScroll;
    protected ZoomScroll zoomScroll;
    protected RotateScroll rotateScroll;
    protected LocalityScroll localityScroll;
    protected TGLensSet tgLensSet;
    protected JComboBox themeComboBox;
    protected ButtonGroup scopeButtonGroup;
    protected JSpinner numLinesSpinner, widthSpinner;
    protected JButton copyButton;
    /**
     * Stays null until connectToNoteTaker obtains a host entry; restore and getInputStream use a
     * null value to choose the standalone path.
     */
    protected NTEntry hostEntry;
    /**
     * Checked for null by setEdited and updateTheme, but read without a check by showObject and
     * its callers, so rebuilds need a connected host.
     */
    protected NTPage hostPage;
    /**
     * Records the root object of the last successful rebuild, so selectedListener can tell whether
     * the current map is the host page.
     */
    protected NTObject scopedObject;
    /**
     * True when the last rebuild kept only selected entries and their ancestors.
     */
    protected boolean selectedOnly;
    /**
     * Makes start do its setup work only on the first call, even if the applet is started several
     * times.
     */
    protected boolean restored;
    /**
     * Falls back to white; updateTheme replaces it with the host page background when there is
     * one, restore may replace it with a saved colour, and save writes it out.
     */
    protected Color backgroundColor = Color.white;
    /**
     * Created lazily by the first delayedShow call and reused afterwards.
     */
    private Timer delayedShowTimer;
    private static Color toolbarBackground = new Color(208,208,216);

    /**
     * Builds every component and listener. It must run before connectToNoteTaker, restore and any
     * NTNode constructor, because they use the toolbar, the button group, the spinners,
     * nodeHandler and pagePropListener created here.
     */
    public void initGUI() 
    {
        String laf = UIManager.getSystemLookAndFeelClassName();
        // Failure to install the system look and feel is only reported, and the GUI is built with
        // whatever look and feel is active.
        try { UIManager.setLookAndFeel(laf); }
        catch (UnsupportedLookAndFeelException exc) {
            System.err.println("Warning: UnsupportedLookAndFeel: " + laf);
        } 
        catch (Exception exc) {
            System.err.println("Error loading " + laf + ": " + exc);
        }

        // The scope button icons are looked up as resources of this class's loader.
        ClassLoader classLoader = getClass().getClassLoader();

        tgPanel = new TGPanel();
        tgLensSet = new TGLensSet();
        // The scroll controllers all wrap the same panel; hvScroll also receives the lens set,
        // which is filled and installed further down.
        hvScroll = new HVScroll(tgPanel, tgLensSet);
        zoomScroll = new ZoomScroll(tgPanel);
        rotateScroll = new RotateScroll(tgPanel);
        localityScroll = new LocalityScroll(tgPanel);
        
        JComponent contentPane = (JComponent)getContentPane();
        contentPane.setLayout(new BorderLayout());
        // Asks for a 1000 by 1000 content area; the scroll pane supplies scroll bars when the
        // graph panel needs more room.
        contentPane.setPreferredSize(new Dimension(1000, 1000));
        contentPane.setSize(new Dimension(1000,1000));
        scrollPane = new JScrollPane(tgPanel);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        contentPane.add(scrollPane, BorderLayout.CENTER);

        toolbar = new JToolBar();
        toolbar.setFloatable(false);
        toolbar.setBackground(toolbarBackground);
        Font font = new Font("Lucida Grande", Font.PLAIN, 11);
        toolbar.setFont(font);
        contentPane.add(toolbar, BorderLayout.NORTH);
        Box box, scopeBox;
        JLabel label;
        JToggleButton button;

        // scope buttons
        scopeButtonGroup = new ButtonGroup();
        // The four scope buttons share one ButtonGroup, so exactly one is selected. delayedShow,
        // save and restore identify a scope by each button's action command string.
        box = new Box(BoxLayout.X_AXIS);
        Insets margin = new Insets(3, 4, 3, 4);

        button = new JToggleButton(new ScopeAction(this, null));
        button.setIcon(new ImageIcon(classLoader.getResource("notebook.gif")));
        button.setActionCommand("notebook");
        button.setBackground(toolbarBackground);
        button.setToolTipText("Map the entire notebook");
        button.setMargin(margin);
        scopeButtonGroup.add(button);
        box.add(button);

        button = new JToggleButton(new SectionScopeAction(this, null));
        button.setIcon(new ImageIcon(classLoader.getResource("section.gif")));
        button.setActionCommand("section");
        button.setBackground(toolbarBackground);
        button.setToolTipText("Map the current section");
        button.setMargin(margin);
        scopeButtonGroup.add(button);
        box.add(button);

        button = new JToggleButton(new PageScopeAction(this, null));
        button.setIcon(new ImageIcon(classLoader.getResource("page.gif")));
        button.setActionCommand("page");
        button.setBackground(toolbarBackground);
        button.setToolTipText("Map the current page");
        button.setMargin(margin);
        // Page scope is the default until restore selects a saved one.
        button.setSelected(true);
        scopeButtonGroup.add(button);
        box.add(button);

        button = new JToggleButton(new SelectionScopeAction(this, null));
        button.setIcon(new ImageIcon(classLoader.getResource("selection.gif")));
        button.setActionCommand("selection");
        button.setBackground(toolbarBackground);
        button.setToolTipText("Map the selected entries on the current page");
        button.setMargin(margin);
        scopeButtonGroup.add(button);
        box.add(button);

        scopeBox = new Box(BoxLayout.Y_AXIS);
        scopeBox.add(box);

        label = new JLabel("Scope");
        label.setFont(font);
        // An alignment of 0.5 centres each caption under its control in the vertical box.
        label.setAlignmentX(0.5f);
        scopeBox.add(label);
        toolbar.add(scopeBox);
        // A fixed 8 by 20 separator divides the scope group from the remaining controls.
        toolbar.add(new JToolBar.Separator(new Dimension(8,20)));

        box = new Box(BoxLayout.Y_AXIS);
        copyButton = new JButton("Copy");
        copyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Copies the current map image through the panel.
                tgPanel.copy();
            }
        });
        copyButton.setBackground(toolbarBackground);
        copyButton.setToolTipText("Copy current map image to clipboard");
        box.add(copyButton);
        label = new JLabel(" ");
        label.setFont(font);
        box.add(label);
        toolbar.add(box);

        // Marks the page edited only once the user releases the slider, so a drag produces a
        // single setEdited call instead of one per intermediate value.
        ChangeListener sliderListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (!((JSlider)e.getSource()).getValueIsAdjusting()) {
                    setEdited();
                }
            }
        };

        // zoom slider
        box = new Box(BoxLayout.Y_AXIS);
        // The zoom control is used as a JScrollBar, and its adjustment listener applies the same
        // rule: a change counts as an edit only when it is no longer adjusting.
        JComponent comp = zoomScroll.getZoomSB();
        comp.setMaximumSize(new Dimension(100, 20));
        comp.setPreferredSize(new Dimension(80, 20));
        comp.setMinimumSize(new Dimension(60, 20));
        ((javax.swing.JScrollBar)comp).addAdjustmentListener(e -> { if (!e.getValueIsAdjusting()) setEdited(); });
        box.add(comp);
        label = new JLabel("Zoom");
        label.setFont(font);
        label.setAlignmentX(0.5f);
        box.add(label);
        toolbar.add(box);

        // rotate slider
        box = new Box(BoxLayout.Y_AXIS);
        // The rotate control is used as a JSlider and shares sliderListener.
        comp = rotateScroll.getRotateSB();
        comp.setMaximumSize(new Dimension(100, 20));
        comp.setPreferredSize(new Dimension(80, 20));
        comp.setMinimumSize(new Dimension(60, 20));
        ((JSlider)comp).addChangeListener(sliderListener);
        box.add(comp);
        label = new JLabel("Rotate");
        label.setFont(font);
        label.setAlignmentX(0.5f);
        box.add(label);
        toolbar.add(box);

        // locality combo box
        box = new Box(BoxLayout.Y_AXIS);
        // The locality control is used as a JComboBox; every action on it counts as an edit.
        comp = localityScroll.getLocalitySB();
        comp.setMinimumSize(new Dimension(50, 22));
        comp.setMaximumSize(new Dimension(50, 22));
        comp.setPreferredSize(new Dimension(50, 22));
        comp.setFont(font);
        comp.setBackground(null);
        ((JComboBox)comp).addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setEdited();
            }
        });
        box.add(comp);
        label = new JLabel("Locality");
        label.setFont(font);
        label.setAlignmentX(0.5f);
        box.add(label);
        toolbar.add(box);

        // theme combo box
        box = new Box(BoxLayout.Y_AXIS);
        // These names are compared literally in updateTheme. save stores the selected string, and
        // restore reselects it by the same string.
        themeComboBox = new JComboBox();
        themeComboBox.addItem("White/Blue");
        themeComboBox.addItem("Black/White");
        themeComboBox.addItem("Black/Page");
        themeComboBox.addItem("White/Page");
        themeComboBox.addItem("Black/Page/NB");
        themeComboBox.addItem("White/Page/NB");
        themeComboBox.setMinimumSize(new Dimension(100, 22));
        themeComboBox.setMaximumSize(new Dimension(120, 22));
        themeComboBox.setPreferredSize(new Dimension(100, 22));
        themeComboBox.setFont(font);
        themeComboBox.setBackground(null);
        box.add(themeComboBox);
        label = new JLabel("Theme");
        label.setFont(font);
        label.setAlignmentX(0.5f);
        box.add(label);
        toolbar.add(box);
        themeComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Applies the new colours first and then records the edit on the host page.
                updateTheme();
                setEdited();
            }
        });

        // max lines spinner
        box = new Box(BoxLayout.Y_AXIS);
        // Maximum text lines per node: default 2, range 1 to 50, step 1.
        numLinesSpinner = new JSpinner(new SpinnerNumberModel(2, 1, 50, 1));
        Dimension size = new Dimension(36, 22);
        numLinesSpinner.setMinimumSize(size);
        numLinesSpinner.setMaximumSize(size);
        numLinesSpinner.setPreferredSize(size);
        numLinesSpinner.setLayout(new SpinnerLayout(numLinesSpinner.getLayout()));
        numLinesSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // The limit is a static Node setting, so it affects every node. Existing nodes are
                // refitted and the damper is reset so the layout moves again to absorb the new
                // sizes. A null node iterator skips that step, but the edit is still recorded.
                Node.setMaxNodeLines(((Number)numLinesSpinner.getValue()).intValue());
                java.util.Iterator it = tgPanel.getAllNodes();
                if (it != null) {
                    while (it.hasNext()) {
                        ((Node)it.next()).sizeToFit();
                    }
                    tgPanel.resetDamper(); 
                }
                setEdited();
            }
        });
        numLinesSpinner.setOpaque(false);
        // Applies the font, focusability and tooltip to the spinner and, recursively, to its
        // editor and arrow buttons.
        setAll(numLinesSpinner, font, true, "Change the maximum number of lines of text in a node");
        box.add(numLinesSpinner);
        label = new JLabel("Lines");
        label.setFont(font);
        label.setAlignmentX(0.5f);
        box.add(label);
        toolbar.add(box);

        // max width spinner
        box = new Box(BoxLayout.Y_AXIS);
        // Maximum node width: default 180, range 50 to 500, step 2.
        widthSpinner = new JSpinner(new SpinnerNumberModel(180, 50, 500, 2));
        size = new Dimension(44, 22);
        widthSpinner.setMinimumSize(size);
        widthSpinner.setMaximumSize(size);
        widthSpinner.setPreferredSize(size);
        widthSpinner.setLayout(new SpinnerLayout(widthSpinner.getLayout()));
        widthSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Uses the same refit-and-reset sequence as the lines spinner, driven by the
                // static width limit.
                Node.setMaxNodeWidth(((Number)widthSpinner.getValue()).intValue());
                java.util.Iterator it = tgPanel.getAllNodes();
                if (it != null) {
                    while (it.hasNext()) {
                        ((Node)it.next()).sizeToFit();
                    }
                    tgPanel.resetDamper(); 
                }
                setEdited();
            }
        });
        widthSpinner.setOpaque(false);
        setAll(widthSpinner, font, true, "Change the maximum width of a node");
        box.add(widthSpinner);
        label = new JLabel("Width");
        label.setFont(font);
        label.setAlignmentX(0.5f);
        box.add(label);
        toolbar.add(box);

        // hide button
        JPanel hidePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 1));
        // The hide button sits right-aligned at the end of the full toolbar.
        hidePanel.setPreferredSize(new Dimension(32, 24));
        hidePanel.setMinimumSize(new Dimension(24, 24));
        hidePanel.setBackground(null);
        JButton hideButton = new JButton("");
        hideButton.setPreferredSize(new Dimension(16, 8));
        hideButton.setMinimumSize(new Dimension(16, 8));
        hideButton.setToolTipText("Hide the toolbar");
        hidePanel.add(hideButton);
        toolbar.add(hidePanel);
        hideButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Swaps in the minimized toolbar only while the full one is in the content pane,
                // so repeated clicks do nothing. validate and repaint are needed so the NORTH slot
                // is laid out again.
                if (toolbar.getParent() == getContentPane()) {
                    Container content = getContentPane();
                    content.remove(toolbar);
                    minimizedToolbar.setOrientation(toolbar.getOrientation());
                    content.add(minimizedToolbar, BorderLayout.NORTH);
                    content.validate();
                    content.repaint();
                }
            }
        });

        // minimized toolbar
        minimizedToolbar = new JToolBar();
        minimizedToolbar.setFloatable(false);
        minimizedToolbar.setBackground(toolbarBackground);
        minimizedToolbar.add(new MinimizedToolbarFiller(this, new Dimension(6,10)));
        JButton restoreButton = new JButton("");
        minimizedToolbar.add(restoreButton);
        restoreButton.setPreferredSize(new Dimension(16, 8));
        restoreButton.setMinimumSize(new Dimension(16, 8));
        restoreButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Reverses the hide step by putting the full toolbar back into the NORTH slot.
                Container content = getContentPane();
                content.remove(minimizedToolbar);
                content.add(toolbar, BorderLayout.NORTH);
                content.validate();
                content.repaint();
            }
        });

        //-------------------- TG stuff ---------------------------
        tgLensSet.addLens(hvScroll.getLens());
        tgLensSet.addLens(zoomScroll.getLens());
        tgLensSet.addLens(rotateScroll.getLens());
        tgLensSet.addLens(tgPanel.getAdjustOriginLens());
        tgPanel.setLensSet(tgLensSet);
        // Every NTNode registers this handler for mouse and motion events, so it has to exist
        // before any node is created.
        nodeHandler = new NodeMouseHandler(tgPanel, hvScroll);
        PanelMouseHandler panelHandler = new PanelMouseHandler(tgPanel, hvScroll, toolbar);
        tgPanel.addMouseListener(panelHandler);
        tgPanel.addMouseMotionListener(panelHandler);

        // NTNode constructors register this listener on the objects they wrap. A change to a
        // property named entries schedules a rebuild 50 ms later; other properties are ignored.
        pagePropListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                String propName = e.getPropertyName();
                if (propName.equals("entries")) {
                    delayedShow(50);
                }
            }
        };
    }

    /**
     * Recurses through the whole component tree and casts each child to JComponent, so every
     * descendant has to be a JComponent.
     */
    private void setAll(JComponent comp, Font font, boolean focusable, String tooltip)
    {
        comp.setFont(font);
        comp.setFocusable(focusable);
        comp.setToolTipText(tooltip);
        java.awt.Component[] comps = comp.getComponents();
        for (int i=0; i<comps.length; i++) {
            setAll((JComponent)comps[i], font, focusable, tooltip);
        }
    }

    public void delayedShow(int delay)
    {
        // One non-repeating timer serves every rebuild request.
        if (delayedShowTimer == null) {
            delayedShowTimer = new Timer(delay, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The scope is read when the timer fires, not when it was scheduled, so the
                    // latest button choice wins. An unrecognised command shows nothing, but focus
                    // still moves to the panel.
                    String scope = scopeButtonGroup.getSelection().getActionCommand();
                    if (scope.equals("selection")) {
                        showPage(true);
                    } else if (scope.equals("page")) {
                        showPage(false);
                    } else if (scope.equals("section")) {
                        showSection();
                    } else if (scope.equals("notebook")) {
                        showNotebook();
                    }
                    tgPanel.requestFocus();
                }
            });
            delayedShowTimer.setRepeats(false);
        }
        // A request that arrives while the timer is pending does not restart it, so a burst of
        // notifications leads to a single rebuild.
        if (!delayedShowTimer.isRunning()) {
            delayedShowTimer.start();
        }
    }

    public void connectToNoteTaker()
    {
        // The guard keeps listeners from being registered twice once a host entry is known.
        if (hostEntry == null) {
            try {
                hostEntry = NTEntry.getHostEntry(this);
                hostPage = hostEntry.getPage();
                hostPage.getNotebook().addNotebookEventListener(new NotebookChangeListener(this, this));
                // A change to the page's backgroundColor property recolours the map through
                // updateTheme.
                hostPage.addPropertyChangeListener("backgroundColor", new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent e) {
                        updateTheme();
                    }
                });
                // The toolbars take the page background now and follow later changes to the
                // background property.
                Color bg = hostPage.getBackground();
                toolbar.setBackground(bg);
                minimizedToolbar.setBackground(bg);
                hostPage.addPropertyChangeListener("background", new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent e) {
                        Color bg = hostPage.getBackground();
                        toolbar.setBackground(bg);
                        minimizedToolbar.setBackground(bg);
                    }
                });
            } catch (NoteTakerException ex) {
                // If no host entry can be obtained, hostEntry stays null. The scope buttons and
                // Copy are disabled, and restore then loads saved nodes instead of rebuilding from
                // a live notebook.
                System.err.println(ex);
                // disable everything
                java.util.Enumeration elements = scopeButtonGroup.getElements();
                while (elements.hasMoreElements()) {
                    ((JToggleButton)elements.nextElement()).setEnabled(false);
                }
                
                copyButton.setEnabled(false);
            }
        }
    }

    public void setEdited()
    {
        // Does nothing without a host page, so changes made in standalone mode are not recorded
        // anywhere.
        if (hostPage != null) {
            hostPage.setEdited();
        }
    }
    
    //------------------------ Applet -------------------------------
    public void init() 
    {
        initGUI();
    }
    
    public void start()
    {
        // The order matters. Connecting first tells restore whether to load saved nodes.
        // updateTheme runs after restore so the restored theme name is applied. A rebuild is
        // scheduled only with a host, so a standalone map keeps its restored nodes.
        if (!restored) {
            connectToNoteTaker();
            restore();
            restored = true;
            updateTheme();
            if (hostEntry != null) {
                delayedShow(500);
            }
        }
    }
    
    public void stop()
    {
    }
    
    public void destroy() 
    {
    }

    /**
     * An inner class so it can reach tgPanel. It copies the wrapped object's new text, cast to
     * String, into the node label and restarts the layout.
     */
    class TextListener implements PropertyChangeListener {
        Node node;

        TextListener(Node node) {
            this.node = node;
        }

        public void propertyChange(PropertyChangeEvent e) {
            node.setLabel((String)e.getNewValue());
            tgPanel.resetDamper();
        }
    }
    
    /**
     * A static counter shared by every node. Each live NTNode takes the pre-incremented value as
     * its ID, so the first node gets "1". cleanup resets it to 0, so each rebuild numbers from 1
     * again.
     */
    public static int nodeId = 0;
    private static final double PI_2 = 2.0 * Math.PI;

    /**
     * Either bound to a live NTObject through the first constructor, or read back from a stream. A
     * read-back node keeps no NTObject and holds a query string instead.
     */
    static class NTNode extends Node
    {
        NTObject ntObject;
        String queryString;
        PropertyChangeListener propListener;
        final VisualMap visualMap;
        
        public NTNode(final VisualMap visualMap, NTObject object) {
            // The ID comes from the shared counter; the label comes from the object's current
            // text.
            super("" + (++VisualMap.nodeId), object.getText());
            this.visualMap = visualMap;
            ntObject = object;
            propListener = visualMap.new TextListener(this);
            ntObject.addPropertyChangeListener("text", propListener);
            // A page node watches its entries and an entry node watches its parent, so either kind
            // of change schedules a rebuild through pagePropListener.
            if (ntObject instanceof NTPage) {
                ntObject.addPropertyChangeListener("entries", visualMap.pagePropListener);
            } else if (ntObject instanceof NTEntry) {
                ntObject.addPropertyChangeListener("parent", visualMap.pagePropListener);
            }
            addMouseListener(visualMap.nodeHandler);
            addMouseMotionListener(visualMap.nodeHandler);
        }
        
        /**
         * Position, ID and text all come from the stream; no property listeners are attached,
         * because there is no NTObject.
         */
        public NTNode(final VisualMap visualMap, DataInputStream stream) throws IOException {
            super("", "");
            this.visualMap = visualMap;
            read(stream);
            addMouseListener(visualMap.nodeHandler);
            addMouseMotionListener(visualMap.nodeHandler);
        }
        
        /**
         * Undoes the registrations made by the first constructor so the notebook objects stop
         * notifying a discarded node, then drops the object reference.
         */
        public void dispose() {
            ntObject.removePropertyChangeListener("text", propListener);
            if (ntObject instanceof NTPage) {
                ntObject.removePropertyChangeListener("entries", visualMap.pagePropListener);
            } else if (ntObject instanceof NTEntry) {
                ntObject.removePropertyChangeListener("parent", visualMap.pagePropListener);
            }
            removeMouseListener(visualMap.nodeHandler);
            removeMouseMotionListener(visualMap.nodeHandler);
            ntObject = null;
        }
        
        /**
         * Record layout: int 0, UTF notebook id, double x, double y, UTF node ID, UTF text. read
         * has to consume the fields in exactly this order.
         */
        public void write(DataOutputStream stream) throws IOException {
            stream.writeInt(0);
            stream.writeUTF(ntObject.getWebNotebookId());
            stream.writeDouble(nodeX);
            stream.writeDouble(nodeY);
            stream.writeUTF(getID());
            stream.writeUTF(getText());
        }
        
        public void read(DataInputStream stream) throws IOException {
            // The leading int is read and ignored. The stored notebook id becomes queryString, and
            // the node is sized to fit after its text is set.
            stream.readInt();
            queryString = stream.readUTF();
            nodeX = stream.readDouble();
            nodeY = stream.readDouble();
            setID(stream.readUTF());
            setText(stream.readUTF());
            sizeToFit();
        }

        /**
         * Live entries and pages show themselves. A read-back node opens index.html relative to
         * the document base in a named target window; for example, a query string of "abc" gives
         * "index.html?abc", and an empty one gives plain "index.html".
         */
        public void doDoubleClick() {
            if (ntObject instanceof NTEntry) {
                ((NTEntry)ntObject).show();
            } else if (ntObject instanceof NTPage) {
                ((NTPage)ntObject).show();
            } else if (queryString != null) {
                try {
                    URL url = new URL(visualMap.getDocumentBase(), "index.html" + (queryString.length()>0?"?"+queryString:""));
                    visualMap.getAppletContext().showDocument(url, "visualMapTargetWindow");
                } catch (Exception ex) {
                    System.err.println(ex);
                }
            }
        }
    }
    
    /**
     * Depth-first test: true if the entry or any descendant is selected, stopping at the first
     * hit. An entry with no children and no selection gives false.
     */
    private boolean isSelected(NTEntry entry) {
        if (entry.isSelected()) {
            return true;
        } else {
            NTEntry[] children = entry.getChildEntries();
            int n = children.length;
            for (int i=0; i<n; i++) {
                if (isSelected(children[i])) {
                    return true;
                }
            }
        }
        return false;
    }
    
    
    protected void updateTheme()
    {
        // A selection of null would fail on the equals calls below, so the combo box must always
        // have an item selected.
        String theme = (String)themeComboBox.getSelectedItem();
        // A null page background falls back to white, so the page-derived themes always have a
        // colour to use.
        if (hostPage != null) {
            backgroundColor = hostPage.getBackground();
        }
        if (backgroundColor == null) {
            backgroundColor = Color.white;
        }
        // The first two themes use fixed colours. The other four derive from the page background:
        // lighter nodes, darker nodes, or the background itself with a borderless look. For
        // example, a background of (100,100,100) gives White/Page nodes of (70,70,70), because
        // darker scales each channel by 0.7.
        if (theme.equals("White/Blue")) {
            tgPanel.setBackground(new Color(1,17,68));
            Node.setDefaultBackground(new Color(64,128,160));
            Node.setDefaultForeground(Color.white);
            Node.setDefaultBorder(new CompoundBorder(new ShadowBorder(), new EmptyBorder(2,2,1,1)));
            Edge.setDefaultForeground(new Color(0,96,144));
        } else if (theme.equals("Black/White")) {
            tgPanel.setBackground(new Color(170,170,170));
            Node.setDefaultBackground(new Color(232,232,232));
            Node.setDefaultForeground(Color.black);
            Node.setDefaultBorder(new CompoundBorder(new ShadowBorder(), new EmptyBorder(2,2,1,1)));
            Edge.setDefaultForeground(Color.darkGray);
        }
        if (theme.equals("Black/Page")) {
            tgPanel.setBackground(backgroundColor);
            Node.setDefaultBackground(backgroundColor.brighter());
            Node.setDefaultForeground(Color.black);
            Node.setDefaultBorder(new CompoundBorder(new ShadowBorder(), new EmptyBorder(2,2,1,1)));
            Edge.setDefaultForeground(Color.lightGray);
        } else if (theme.equals("White/Page")) {
            tgPanel.setBackground(backgroundColor);
            Node.setDefaultBackground(backgroundColor.darker());
            Node.setDefaultForeground(Color.white);
            Node.setDefaultBorder(new CompoundBorder(new ShadowBorder(), new EmptyBorder(2,2,1,1)));
            Edge.setDefaultForeground(Color.lightGray);
        } else if (theme.equals("Black/Page/NB")) {
            tgPanel.setBackground(backgroundColor);
            Node.setDefaultBackground(backgroundColor);
            Node.setDefaultForeground(Color.black);
            Node.setDefaultBorder(new EmptyBorder(1,2,1,1));
            Edge.setDefaultForeground(Color.lightGray);
        } else if (theme.equals("White/Page/NB")) {
            tgPanel.setBackground(backgroundColor);
            Node.setDefaultBackground(backgroundColor);
            Node.setDefaultForeground(Color.white);
            Node.setDefaultBorder(new EmptyBorder(1,2,1,1));
            Edge.setDefaultForeground(Color.lightGray);
        }
        // The theme sets static Node and Edge defaults, so existing nodes are refitted to the new
        // borders and the panel is repainted. A theme name that matches no branch leaves the
        // previous defaults in place.
        java.util.Iterator it = tgPanel.getAllNodes();
        if (it != null) {
            while (it.hasNext()) {
                ((Node)it.next()).sizeToFit();
            }
            tgPanel.repaint();
            tgPanel.resetDamper(); 
        }
    }

    /**
     * The root sits at the origin. Child i of n is placed at angle theta = direction·π − 2π·i/n,
     * where direction is 0.333 on odd levels and 0.667 on even ones, so alternate levels are
     * rotated against each other. The distance shrinks as 8·DEFAULT_LENGTH/level, and x is
     * stretched by 1.5. For example, at level 1 with n = 4 and i = 1, theta is about −0.167π, so
     * the child lands about 0.75·dist to the left and 0.87·dist below its parent. Level is at
     * least 1 whenever there is a parent, so the division is never by zero.
     */
    private void positionNode(Node node, Node parent, int i, int n, int level) {
        if (parent != null) {
            double direction = level % 2 == 1 ? 0.333 : 0.667;
            double theta = direction * Math.PI - PI_2 * i / n;
            double dist = (8*Edge.DEFAULT_LENGTH) / (double)level;
            node.nodeX = parent.nodeX + dist * 1.5 * Math.sin(theta);
            node.nodeY = parent.nodeY + dist * Math.cos(theta);
        } else {
            node.nodeX = 0.0;
            node.nodeY = 0.0;
        }
        // Refreshes the node's draw position from its new model coordinates.
        tgPanel.updateDrawPos(node);
    }

    /**
     * Reset to 0 at the start of each build and raised to the deepest level that addNode reaches.
     */
    private int maxLevel = 1;

    private PropertyChangeListener selectedListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            NTEntry entry = (NTEntry)e.getSource();
            // Rebuilds only when the current map is the host page in selection mode and the
            // changed entry belongs to that page.
            if (scopedObject == hostPage && selectedOnly && entry.getPage() == hostPage) {
                delayedShow(200);
            }
        }
    };

    /**
     * Builds the tree depth-first: create the node, position it from its parent, add it to the
     * panel, then link it to the parent. Edge length grows with both nodes' line counts; for
     * example, a two-line parent and a one-line child give 2·DEFAULT_LENGTH.
     */
    private Node addNode(NTObject object, Node parentNode,
                         int level, boolean selected, int sibling, int numSiblings) throws TGException
    {
        if (level > maxLevel) {
            maxLevel = level;
        }
        Node node = new NTNode(this, object);
        positionNode(node, parentNode, sibling, numSiblings, level);
        tgPanel.addNode(node);
        NTObject[] children = object.getChildren();
        if (parentNode != null) {
            int len = Edge.DEFAULT_LENGTH * parentNode.getNumLines() * node.getNumLines(); 
            tgPanel.addEdge(parentNode, node, len);
        }

        // In selection mode, only entries that are selected or have a selected descendant are
        // kept. Whether to filter is decided from the type of the first child for the whole list,
        // so non-entry children such as pages are always kept.
        if (children.length > 0) {
            NTObject[] validChildren = new NTObject[children.length];
            int n = 0;
            int i;
            for (i=0; i<children.length; i++) {
                if (!selected || !(children[0] instanceof NTEntry) || isSelected((NTEntry)children[i])) {
                    validChildren[n++] = children[i];
                }
                if (selected && (children[0] instanceof NTEntry)) {
                    // Removing the listener before adding it means repeated rebuilds never
                    // register it twice on the same child.
                    children[i].removePropertyChangeListener("selected", selectedListener);
                    children[i].addPropertyChangeListener("selected", selectedListener);
                }
            }
            // Sibling index and count refer to the filtered list, so the angles spread only over
            // the children actually shown.
            for (i=0; i<n; i++) {
                addNode(validChildren[i], node, level + 1, selected, i, n);
            }
        }
        return node;
    }
    
    private Node addNode(NTObject object, boolean selected) throws TGException
    {
        // The root is level 0, the only sibling of one, with no parent.
        maxLevel = 0;
        return addNode(object, null, 0, selected, 0, 1);
    }
    
    private void cleanup()
    {
        // Every node on the panel is treated as an NTNode and released before the panel is
        // cleared; resetting nodeId restarts the numbering.
        java.util.Iterator nodes = tgPanel.getAllNodes();
        if (nodes != null) {
            while (nodes.hasNext()) {
                ((NTNode)nodes.next()).dispose();
            }
        }
        tgPanel.clearAll();
        nodeId = 0;
    }
    
    PropertyChangeListener pagePropListener;


    /**
     * Clears the old map first, then sets the notebook's entry font so new nodes size with it,
     * then builds the tree and centres on the root. scopedObject and selectedOnly are updated only
     * after a successful build; a TGException is printed and leaves them unchanged.
     */
    private void showObject(NTObject object, boolean selected) {
        try {
            cleanup();
            tgPanel.setSize(tgPanel.getMinimumSize());
            Font font = hostPage.getNotebook().getEntryFont();
            Node.setDefaultFont(font);
            Node node = addNode(object, selected);
            tgPanel.setSelect(node);
            // The visible neighbourhood is limited to the current locality radius around the root.
            tgPanel.setLocale(node, localityScroll.getLocalityRadius());
            hvScroll.slowScrollToCenter(node);
            Window w = SwingUtilities.getWindowAncestor(this);
            // Brings the applet's window to the front when it is inside one.
            if (w != null) {
                w.toFront();
            }
            tgPanel.grabFocus();
            setEdited();
            scopedObject = object;
            selectedOnly = selected;
        } catch (TGException ex) {
            System.err.println(ex);
        }
    }
    
    /**
     * The map is rooted at the host page; selected chooses whether only selected entries are
     * shown.
     */
    final void showPage(boolean selected) {
        showObject(hostPage, selected);
    }

    final void showSection() {
        // The map is rooted at the host page's section.
        showObject(hostPage.getSection(), false);
    }
    
    final void showNotebook() {
        // The map is rooted at the host page's notebook.
        showObject(hostPage.getNotebook(), false);
    }    

    //--------------------- state handling -------------------------
    public void save()
    {
        // save misc settings
        try {
            // The appletInfo stream: int 0, UTF scope command, int zoom, int rotation angle, int
            // locality radius, UTF theme, int lines, int width. restore reads these in the same
            // order.
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream outStream = new DataOutputStream(byteStream);
            outStream.writeInt(0);
            outStream.writeUTF(scopeButtonGroup.getSelection().getActionCommand());
            outStream.writeInt(zoomScroll.getZoomValue());
            outStream.writeInt(rotateScroll.getRotationAngle());
            outStream.writeInt(localityScroll.getLocalityRadius());
            outStream.writeUTF((String)themeComboBox.getSelectedItem());
            outStream.writeInt(((Integer)numLinesSpinner.getValue()).intValue());
            outStream.writeInt(((Integer)widthSpinner.getValue()).intValue());
            InputStream inStream = new ByteArrayInputStream(byteStream.toByteArray());

            // store the data with the applet context
            getAppletContext().setStream("appletInfo", inStream);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // The nodes stream: int 0, font family, style and size, background RGBA, node count with
        // node records, then edge count with from ID, to ID and length.
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream outStream = new DataOutputStream(byteStream);
            outStream.writeInt(0);

            // write the default font data
            Font font = Node.getDefaultFont();
            outStream.writeUTF(font.getFamily());
            outStream.writeInt(font.getStyle());
            // The size is written as a float, and restore truncates it to an int.
            outStream.writeFloat(font.getSize());
            float[] rgba = new float[4];
            // Components come out in the 0 to 1 range; white, for example, gives 1, 1, 1, 1.
            backgroundColor.getRGBComponents(rgba);
            outStream.writeFloat(rgba[0]);
            outStream.writeFloat(rgba[1]);
            outStream.writeFloat(rgba[2]);
            outStream.writeFloat(rgba[3]);

            // write nodes
            outStream.writeInt(tgPanel.getNodeCount());
            java.util.Iterator nodes = tgPanel.getAllNodes();
            if (nodes != null) {
                while (nodes.hasNext()) {
                    ((NTNode)nodes.next()).write(outStream);
                }
            }

            // write edges
            outStream.writeInt(tgPanel.getEdgeCount());
            java.util.Iterator edges = tgPanel.getAllEdges();
            if (edges != null) {
                while (edges.hasNext()) {
                    Edge edge = (Edge)edges.next();
                    // Edges refer to their end nodes by ID string, so restore has to add every
                    // node before any edge can be looked up.
                    outStream.writeUTF(edge.getFrom().getID());
                    outStream.writeUTF(edge.getTo().getID());
                    outStream.writeInt(edge.getLength());
                }
            }

            // The finished bytes are wrapped as an input stream, because setStream takes an
            // InputStream.
            InputStream inStream = new ByteArrayInputStream(byteStream.toByteArray());

            // store the data with the applet context
            getAppletContext().setStream("nodes", inStream);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    protected InputStream getInputStream(String name) throws IOException 
    {
        InputStream stream = null;
        // Without a host, data is first read from a URL: the appletData parameter plus "/" plus
        // the name, resolved against the code base. For example, "data" and "nodes" give
        // data/nodes. An IOException from openStream propagates to the caller; only a malformed
        // URL falls through.
        if (hostEntry == null) {
            try {
                URL url = new URL(getCodeBase(), getParameter("appletData") + '/' + name);
                stream = url.openStream();
            } catch (MalformedURLException ex) {
                System.err.println(ex);
            }
        }
        // When hosted, or when no URL stream was opened, the applet context's stream of that name
        // is used; this may return null.
        if (stream == null) {
            stream = getAppletContext().getStream(name);
        }
        return stream;
    }

    /**
     * Reads settings and, without a host, the saved graph. Any exception, including a short
     * stream, is printed and skips the rest of that stream, while fields already applied stay in
     * effect.
     */
    public void restore()
    {
        try (InputStream stream = getInputStream("appletInfo")) {		// closed on every path
            if (stream != null) {
                DataInputStream inStream = new DataInputStream(stream);
                inStream.readInt();
                String scope = inStream.readUTF();
                // If no button's action command matches the saved scope, the current selection is
                // kept.
                if (scope != null) {
                    java.util.Enumeration buttons = scopeButtonGroup.getElements();
                    while (buttons.hasMoreElements()) {
                        AbstractButton button = (AbstractButton)buttons.nextElement();
                        if (button.getActionCommand().equals(scope)) {
                            button.setSelected(true);
                            break;
                        }
                    }
                }
                zoomScroll.initZoomValue(inStream.readInt());
                rotateScroll.initRotationAngle(inStream.readInt());
                localityScroll.setLocalityRadius(inStream.readInt());
                // Setting the theme, lines and width fires their listeners, so refits and
                // setEdited calls happen during restore.
                themeComboBox.setSelectedItem(inStream.readUTF());
                numLinesSpinner.setValue(new Integer(inStream.readInt()));
                widthSpinner.setValue(new Integer(inStream.readInt()));
            }
        } catch (Exception ex) {
            System.err.println(ex);
        }
        
        // not populating from host page
        if (hostEntry == null) {
            try (InputStream stream = getInputStream("nodes")) {		// closed on every path
                if (stream != null) {
                    DataInputStream inStream = new DataInputStream(stream);
                    inStream.readInt();
                    String family = inStream.readUTF();
                    int style = inStream.readInt();
                    float size = inStream.readFloat();
                    // The saved size is truncated, so 12.5 becomes 12.
                    Font font = new Font(family, style, (int)size);
                    if (font != null) {
                        Node.setDefaultFont(font);
                    }
                    float red = inStream.readFloat();
                    float green = inStream.readFloat();
                    float blue = inStream.readFloat();
                    float alpha = inStream.readFloat();
                    // The float Color constructor rejects components outside 0 to 1; the resulting
                    // exception ends this restore.
                    backgroundColor = new Color(red, green, blue, alpha);
                    
                    int n = inStream.readInt();
                    int i;
                    for (i=0; i<n; i++) {
                        // Each record fills position, ID and text through the stream constructor;
                        // the draw position is refreshed afterwards because the coordinates came
                        // from the stream.
                        NTNode node = new NTNode(this, inStream);
                        tgPanel.addNode(node);
                        tgPanel.updateDrawPos(node); 
                    }
                    
                    n = inStream.readInt();
                    for (i=0; i<n; i++) {
                        String fromID = inStream.readUTF();
                        String toID = inStream.readUTF();
                        int len = inStream.readInt();
                        // End nodes are looked up by their saved IDs, which works because all
                        // nodes were added above.
                        tgPanel.addEdge(tgPanel.findNode(fromID), tgPanel.findNode(toID), len);
                    }
                }
            } catch (Exception ex) {
                System.err.println(ex);
            }
        }
    }
}
