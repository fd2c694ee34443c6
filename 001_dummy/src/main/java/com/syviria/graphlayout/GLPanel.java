/*
 * Loads a document collection into a ReducedMemVTM model and shows it as an interactive graph:
 * documents and document communities become nodes in a TGPanel, a side list holds one toggle
 * button per community, and a top bar filters nodes by date range and keyphrase search. The full
 * constructor runs initialize, which configures the model and then calls buildPanel, buildLens,
 * addUIs and knnGraph in that order. knnGraph computes neighbours, communities and importances on
 * the calling thread, then adds community buttons and nodes on a background thread. Inputs over
 * BIG_INPUT_SIZE documents start as one node per community, which clicks or drawn selections
 * expand. The per-community arrays communityHiddenness and communityCompressedness, together with
 * the date and search fields, decide what searchFilter makes visible.
 */
package com.syviria.graphlayout;

import com.syviria.graphlayout.interaction.DScrollbar;
import com.syviria.graphlayout.interaction.GLEditUI;
import com.syviria.graphlayout.interaction.GLNavigateUI;
import com.syviria.graphlayout.interaction.HVScroll;
import com.syviria.graphlayout.interaction.LocalityScroll;
import com.syviria.graphlayout.interaction.MouseDragSelect;
import com.syviria.graphlayout.interaction.MouseDraw;
import com.syviria.graphlayout.interaction.MousePressListener;
import com.syviria.graphlayout.interaction.TGUIManager;
import com.syviria.graphlayout.interaction.UsingKeyListener;
import com.syviria.graphlayout.interaction.ZoomScroll;

import dummy.name.nlputils.Index;
import dummy.name.nlputils.NLPUtils;
import dummy.name.nlputils.SparseDocument;
import dummy.name.utils.ReducedMemVTM;
import dummy.name.utils.ReducedMemVTM.Calculation;
import dummy.name.utils.ReducedMemVTM.KeyphraseStrategy;
import dummy.name.utils.ReducedMemVTM.Metric;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Scrollbar;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * Also serves as the ActionListener for the date fields, the search field, the OK button and every
 * community toggle button. Each of these events ends in actionPerformed, which reruns
 * searchFilter.
 */
public class GLPanel extends JPanel implements ActionListener {

	private static final long serialVersionUID = -336957766329537869L;

    /** Input size above which communities are shown compressed */
	public static final int BIG_INPUT_SIZE = 500;

	/** Total edge weight to distribute among edges */
	private static final int TOTAL_EDGE_WEIGHT = 1000;

	/**
	 * Used both as the key of the zoom scrollbar in scrollBarHash and as the text and action
	 * command of its radio button. The radio listener finds the bar through this string, so the
	 * two must stay equal.
	 */
	public String zoomLabel = "Zoom";

	public String ctrlLabel = "Select";

	public HVScroll hvScroll;

	public ZoomScroll zoomScroll;

	public MousePressListener mousePressListener;

	public MouseDraw mouseDraw;

	public UsingKeyListener usingKeyListener;

	protected boolean expanded = false;

	public LocalityScroll localityScroll;

    /** Menu item hiding all edges */
	public JCheckBoxMenuItem selectionItem = new JCheckBoxMenuItem("Hide all edge");
	
	/** Popup menu item for edge coloring */
	public static JCheckBoxMenuItem edgesColorItem = new JCheckBoxMenuItem("Add edge Color");

	/**
	 * Selecting this item opens initMenu, the same reinitialization dialog as the Initialize
	 * button.
	 */
	public JMenuItem initItem = new JMenuItem("Initialize");

	/**
	 * Static, so every panel in the process shares it; the "Hide all edge" menu item sets it to
	 * false while selected.
	 */
	public static boolean menuEdge = true;

	public MouseDragSelect mouseDragSelect;

    public JPopupMenu glPopup;

	/**
	 * Maps a radio-button name to the scrollbar it selects. buildPanel registers only the zoom
	 * bar, under zoomLabel, before scrollSelectPanel reads the map.
	 */
	public Hashtable<String,JScrollBar> scrollBarHash;
	
	public Hashtable<String, Scrollbar> scrollBarHashB;

	/**
	 * Holds a date in df's pattern; searchFilter parses it, and the from-arrows overwrite it with
	 * entries of vtm.sortedDate.
	 */
	private JTextField fromDate;

	private JTextField toDate;

	private JTextField search;

	private JButton okButton;

	/**
	 * Pattern "yyyy.MM.dd." with a trailing dot. It is set in the full constructor before
	 * initialize because buildPanel and knnGraph already format dates with it.
	 */
	private DateFormat df;

	/**
	 * Created in initialize from the input stream; almost every other method reads it, so nothing
	 * here works before initialize has run.
	 */
	private ReducedMemVTM vtm;

	/**
	 * One averaged meta-document per community, indexed by community id and filled by knnGraph's
	 * background thread; addEdgesToCommunities compares each document against these.
	 */
	private List<SparseDocument> sparseCommunityDocs;

	/**
	 * Holds one toggle button per community, added in community-id order, so component index
	 * equals community id. refreshToggleButton, the hide button and MyCheckBoxIcon.paintIcon all
	 * rely on that.
	 */
	private JPanel communitiesPanel;

	/** Mapping of simple document ids to their respective community */
	private int[] communities;

	/**
	 * Community colors indexed by community id, set by the background thread before any toggle
	 * button is created, since addToggleButton reads colors[id].
	 */
	private Color[] colors;

	/** The community node last right-clicked in the community list */
	public static Node rightClickNode;

	/**
	 * about items
	 */
	public JMenuItem aboutItem = new JMenuItem("about");

	public Calendar calendar = Calendar.getInstance();

	public int actualYear = calendar.get(Calendar.YEAR) + 1;

	/**
	 * Mapping of Community Id to its hiddenness
	 */
	private boolean[] communityHiddenness;

	/**
	 * Mapping of Community Id to its compressedness
	 */
	public boolean[] communityCompressedness;

	/**
	 * arrow buttons
	 */
	protected BasicArrowButton fromArrowUp = new BasicArrowButton(SwingConstants.NORTH);

	protected BasicArrowButton fromArrowDown = new BasicArrowButton(SwingConstants.SOUTH);

	protected BasicArrowButton toArrowUp = new BasicArrowButton(SwingConstants.NORTH);

	protected BasicArrowButton toArrowDown = new BasicArrowButton(SwingConstants.SOUTH);

	/**
	 * Node weight per document: 1 + log10 of its page rank divided by the last page-rank entry,
	 * computed in knnGraph.
	 */
	private double[] relativeImportances;

	/**
	 * Ascending ids of documents matching the current search; null means no keyword filter is
	 * active, and an empty array means the keyword index matched nothing.
	 */
	private int[] containingDocIds = null;

	/**
	 * The k of the k-nearest-neighbour graph. addEdges derives each edge's source as entry index /
	 * maxNeighbors, so it must equal the k passed to calculateOverlaps.
	 */
	public int maxNeighbors;

	/**
	 * Static flag set when a community button is right-clicked and the view scrolls to that
	 * community's node.
	 */
	public static boolean rightClickCenter = false;

	protected TGPanel tgPanel;

	/**
	 * The toggle button most recently created by addToggleButton or refreshToggleButton; each call
	 * overwrites it.
	 */
	protected JToggleButton tb;

	protected TGLensSet tgLensSet;

	protected TGUIManager tgUIManager;

	/**
	 * Static copy of the last search text. "search box" is the field's placeholder and counts as
	 * no search.
	 */
	public static String searchResult = "search box";

	/**
	 * The stream the next panel is built from, set by the file chooser or demo input.
	 */
	private InputStream in = null;

	/**
	 * Window that receives the panel built by the File Chooser item or initMenu; both add a fresh
	 * panel and window listener to it each time.
	 */
	private JFrame frame = new JFrame("KeyphraseViz Applet");

	/**
	 * Similarity calculation handed to new panels; the initMenu combo box replaces it when its
	 * selection changes.
	 */
	protected Calculation c = Calculation.COSINE;

	protected Metric m = Metric.PROBABILITY;

	/**
	 * Scrollbar moved by the mouse wheel over the graph; scrollSelectPanel sets it to the first
	 * registered bar and the radio listener to the chosen one.
	 */
	private JScrollBar currentSB = null;

	public static boolean edgeColoring = false;

	/**
	 * Index into vtm.sortedDate of the date shown in fromDate; the arrow handlers keep it within
	 * 0..size-1.
	 */
	public int fromArrowDate = 0;

	/**
	 * Index into vtm.sortedDate for toDate; buildPanel starts it at the last index so it matches
	 * the initial last date.
	 */
	public int toArrowDate = 0;
	
	/**
	 * Stays disabled until refreshToggleButton marks a community as expanded.
	 */
	Button hideButton = new Button("Hide expanded nodes");

	public static final Color defaultBackColor = new Color(248, 248, 248);

	private Color defaultBorderBackColor = new Color(2, 53, 129);

	private Color defaultForeColor = new Color(.95f, .85f, .55f);

	/**
	 * knnGraph's node-creation thread; the single-click expand handler joins it so expansion never
	 * runs before every document node exists.
	 */
	private Thread visualizationThread;

	private JScrollPane scroll;
	
	/**
	 * Creates the graph panel and the scroll, zoom and mouse helpers before calling initialize,
	 * because buildPanel and buildLens read their scrollbars and lenses. MouseDraw is created last
	 * because it needs the vtm that initialize builds.
	 */
	public GLPanel(InputStream inputURL,String dataId, boolean etalonColoring, int neighbors, int threshold, Calculation c, Metric m, int windowWidth, int windowHeight) {
					this.setBackground(defaultBorderBackColor);
					this.setForeground(defaultForeColor);
					scrollBarHash = new Hashtable<String, JScrollBar>();
					tgLensSet = new TGLensSet();

					tgPanel = new TGPanel();
					tgPanel.setBackColor(defaultBackColor);

					hvScroll = new HVScroll(tgPanel, tgLensSet);
					zoomScroll = new ZoomScroll(tgPanel);
					mousePressListener = new MousePressListener(tgPanel);

					localityScroll = new LocalityScroll(tgPanel);
					mouseDragSelect = new MouseDragSelect(tgPanel);
					// Moves currentSB by the wheel rotation: two notches down add 2 to the bar's
					// value, one notch up subtracts 1.
					tgPanel.addMouseWheelListener(new MouseWheelListener() {

			            @Override
			            public void mouseWheelMoved(MouseWheelEvent e) {
			            	int notches = e.getWheelRotation();
			                currentSB.setValue(currentSB.getValue() + notches);
			            }
			        });
					df = new SimpleDateFormat("yyyy.MM.dd.", Locale.ENGLISH);

					initialize(inputURL, dataId, etalonColoring, neighbors, c, m, threshold, windowWidth, windowHeight);

					mouseDraw = new MouseDraw(tgPanel,vtm);
				}

	/** The graph panel alone, with its lenses and navigation, as the TormeNia viewers show it. */
	public GLPanel() {
		// vtm, df, the filter fields and mouseDraw stay null here; buildPanel, knnGraph and
		// searchFilter read them, so they belong to panels made by the other constructor.
		this.setLayout(new BorderLayout());
		tgLensSet = new TGLensSet();
		tgPanel = new TGPanel();
		tgPanel.setBackColor(defaultBackColor);
		hvScroll = new HVScroll(tgPanel, tgLensSet);
		zoomScroll = new ZoomScroll(tgPanel);
		mousePressListener = new MousePressListener(tgPanel);
		mouseDragSelect = new MouseDragSelect(tgPanel);
		buildLens();
		tgPanel.setLensSet(tgLensSet);
		addUIs();
		this.add(tgPanel, BorderLayout.CENTER);
	}

	/** Creates the menu bar */
	public JMenuBar createMenu() {
		JMenuBar menuBar = new JMenuBar();
		JMenu menu = new JMenu("Menu");
		menu.setMnemonic(KeyEvent.VK_A);

		menuBar.add(menu);

		// File Chooser
				JMenuItem menuItem = new JMenuItem("File Chooser",
						KeyEvent.VK_F);
				// Opens a new panel from a chosen file with fixed defaults (3 neighbours,
				// keyphrase threshold 10, no etalon coloring) and the current c and m.
				menuItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						boolean etalonColoring = false;
						int numOfNeighbors = 3;
						int keyphraseThreshold = 10;
						in = inputReader();

						// A cancelled or failed file choice leaves in null and no new panel opens.
						if (in != null) {
						try {

							// The current panel's window is hidden, not disposed, before the new
							// panel is shown in frame.
							tgPanel.updateLocalityFromVisibility();
							tgPanel.repaint();
							Window w = SwingUtilities
									.getWindowAncestor(tgPanel);
							w.setVisible(false);
						} catch (TGException tge) {
							tge.printStackTrace();
						}
							final GLPanel glPanel = new GLPanel(in, "aac", etalonColoring,
									numOfNeighbors, keyphraseThreshold, c, m, 1200, 900);
							// Closing frame removes the new panel and disposes only that frame,
							// leaving the process running.
							frame.addWindowListener(new WindowAdapter() {
								public void windowClosing(WindowEvent e) {
									frame.remove(glPanel);
									frame.dispose();
								}
							});
							frame.setJMenuBar(glPanel.createMenu());
							frame.add("Center", glPanel);
							frame.pack();
							frame.setVisible(true);
						}
					}
				});

				// hiding all edges on graphs
				selectionItem.setMnemonic(KeyEvent.VK_S);
				selectionItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {

						// While the item is checked menuEdge is false and the repaint draws no
						// edges; unchecking restores them.
						if (selectionItem.isSelected() == true) {
							menuEdge = false;
							tgPanel.repaint();
							System.err.println("Hide all Edges");
						} else {

							menuEdge = true;
							tgPanel.repaint();
							// Showing edges again also discards a selection path still being
							// drawn, so drawing restarts cleanly.
							if(MouseDraw.path != null) {
								MouseDraw.path = null;
								MouseDraw.drawing = false;
							}
							System.err.println("Show Edges");
						}
					}
				});

				// reinitialization
				initItem
						.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent ae) {
								initMenu();
							}
						});
				// Builds the same about window as aboutMenu; only the text of the update label
				// differs.
				aboutItem.addActionListener(new ActionListener() {
					
					public void actionPerformed(ActionEvent ae) {
						JFrame aboutDialog = new JFrame("about...");
						aboutDialog.setSize(290, 150);
						aboutDialog.setLayout(new GridLayout(3,0));
						JLabel title = new JLabel("<html><center>Visualization tool for document collections <br>created at the <b>Sample Institute.<b></center></html>");
						title.setFont(title.getFont().deriveFont(13f));
						JLabel lastUpdate = new JLabel("<html><center>Last update: 06/11/2013</center>");
						lastUpdate.setFont(lastUpdate.getFont().deriveFont(10f));
						JLabel link = new JLabel("<html><center>For further information <font color='blue'><u>click here</u></font></center>");
						link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
						final String url = "http://keyphraseviz.example/";
						link.addMouseListener(new MouseAdapter() {
							@Override
						    public void mouseClicked(MouseEvent e) { 
						        if (e.getClickCount() > 0) {
						        	// Opens the link with Desktop when the platform supports it;
						        	// any failure shows the address in a text area so it can be
						        	// copied by hand.
						        	if(Desktop.isDesktopSupported()) {
						        	    Desktop desktop = Desktop.getDesktop();
						        	    try {
											URI uri = new URI(url);
											desktop.browse(uri);
										} 
						        	    catch (IOException | URISyntaxException | UnsupportedOperationException e1) {
												JOptionPane.showMessageDialog(null, new JTextArea(url), "Please, highlight the url", JOptionPane.ERROR_MESSAGE);
											}
						        	}
						        	else {
							    		// Without Desktop support, Windows uses the rundll32 URL
							    		// handler, and other systems probe each listed browser
							    		// with "which" in order and launch the first one found.
							    		String osName = System.getProperty("os.name");
							    		try {
							    			if(osName.startsWith("Windows")) {
							    				Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler "+ url);
							    			} else {
							    				String[] browsers = {"firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
							    				String browser = null;
							    				for (int count = 0; count < browsers.length && browser == null; count++)
							    				    if (Runtime.getRuntime().exec( new String[] {"which", browsers[count]}).waitFor() == 0)
							    				        browser = browsers[count];
							    				// If no browser was found, browser is null, exec
							    				// throws, and the catch below shows the address
							    				// instead.
							    				Runtime.getRuntime().exec(new String[] {browser, url});
							    			}
							    		}
							    		catch(Exception e2) {
							    			final JTextArea textarea = new JTextArea(url);
							    			textarea.setEditable(false);
							    			JOptionPane.showMessageDialog(null, textarea, "Please, highlight the url", JOptionPane.ERROR_MESSAGE);
							    		}
						        	}
						        }
						    }
						});
						aboutDialog.add(title);
						aboutDialog.add(link);
						aboutDialog.setBackground(defaultBackColor);
						aboutDialog.add(lastUpdate);
						aboutDialog.setLocationRelativeTo(getRootPane());
						aboutDialog.setVisible(true);
						aboutDialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
					}
				});
				menu.add(menuItem);
				menu.addSeparator();
				menu.add(selectionItem);
				menu.addSeparator();
				menu.add(initItem);
				menu.addSeparator();
				menu.add(aboutItem);

		return menuBar;
	}

	
	/**
	 * Builds the model from the stream, applies the calculation, metric, chi-square keyphrase
	 * strategy and threshold, then builds the UI and the graph. buildPanel must follow the vtm
	 * setup because its date fields read first and last dates. knnGraph comes last because it adds
	 * nodes and the community list to components created before it. The logged time excludes the
	 * node thread knnGraph leaves running.
	 */
	public void initialize(InputStream inputURL,String dataId, boolean etalonColoring, int neighbors, Calculation c, Metric m, int threshold, int windowWidth, int windowHeight) {
		long time = System.currentTimeMillis();
		this.maxNeighbors = neighbors;
		this.vtm = new ReducedMemVTM(inputURL);
		this.vtm.setCalculation(c);
		this.vtm.setMetric(m);
		System.err.println("Calculation : " + c);
		System.err.println("Metric: " + m);
		this.vtm.setKeyphraseStrategy(KeyphraseStrategy.CHI_SQUARE);
		this.vtm.setThreshold(threshold);
		buildPanel();
		buildLens();
		tgPanel.setLensSet(tgLensSet);
		addUIs();
		knnGraph(maxNeighbors, dataId, etalonColoring);
		this.setVisible(true);
		System.err.println((System.currentTimeMillis() - time) / 1000.0
				+ " secs passed.");
	}

	/*
	 * Methods to allow access to the panel's components
	 */
	public TGPanel getTGPanel() {
		return tgPanel;
	}

	public HVScroll getHVScroll() {
		return hvScroll;
	}

	public void setOffset(Point p) {
		hvScroll.setOffset(p);
	}

	public Point getOffset() {
		return hvScroll.getOffset();
	}

	public LocalityScroll getLocalityScroll() {
		return localityScroll;
	}

	public void setLocalityRadius(int radius) {
		localityScroll.setLocalityRadius(radius);
	}

	public int getLocalityRadius() {
		return localityScroll.getLocalityRadius();
	}

	public ZoomScroll getZoomScroll() {
		return zoomScroll;
	}

	public void setZoomValue(int zoomValue) {
		zoomScroll.setZoomValue(zoomValue);
	}

	public int getZoomValue() {
		return zoomScroll.getZoomValue();
	}

	/**
	 * PopupMenu
	 */
	public JPopupMenu getGLPopup() {
		return glPopup;
	}

	/**
	 * Builds a lens set to be used on the GLPanel.
	 */
	public void buildLens() {
		tgLensSet.addLens(hvScroll.getLens());
		tgLensSet.addLens(zoomScroll.getLens());
		tgLensSet.addLens(tgPanel.getAdjustOriginLens());
	}

	/**
	 * Pack together the subcomponents of this GLPanel
	 */
	public void buildPanel() {
		final DScrollbar horizontalSB = hvScroll.getHorizontalSB();
		final DScrollbar verticalSB = hvScroll.getVerticalSB();
		final JScrollBar zoomSB = zoomScroll.getZoomSB();
		this.setLayout(new BorderLayout());
		final JPanel filterPanel = new JPanel();
		filterPanel.setBackground(defaultBackColor);
		filterPanel.setForeground(defaultForeColor);
		
		// Both date fields start at the first and last document dates; pressing Enter in either
		// reaches actionPerformed and so reruns searchFilter.
		fromDate = new JTextField(df.format(vtm.getFirstDate()));
		fromDate.addActionListener(this);
		toDate = new JTextField(df.format(vtm.getLastDate()));
		toDate.addActionListener(this);
		// The "to" arrows step from the latest date, so their index starts at the last entry.
		toArrowDate = vtm.sortedDate.size() - 1;

		String fromDateString = df.format(vtm.getFirstDate()).replaceAll(
				"\\.[0-9][0-9]\\.[0-9][0-9]", "");
		fromDateString = fromDateString.replaceAll("\\.", "");

		Integer.parseInt(fromDateString);
		String toDateString = df.format(vtm.getLastDate()).replaceAll(
				"\\.[0-9][0-9]\\.[0-9][0-9]", "");
		toDateString = toDateString.replaceAll("\\.", "");

		Integer.parseInt(toDateString);

		// The placeholder is cleared on focus only while unchanged, so typed text survives later
		// focus changes; searchFilter treats the placeholder as no search.
		search = new JTextField("search box", 25);
		search.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
				if (search.getText().equals("search box")) {
					search.setText("");
				}
			}

			@Override
			public void focusLost(FocusEvent e) {
			}
		});
		search.addActionListener(this);
		okButton = new JButton("OK");
		okButton.addActionListener(this);
		final Button initButton = new Button("Initialize");
		initButton.setBackground(Color.lightGray);
		initButton.setForeground(Color.darkGray);
		initButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				initMenu();
			}

		});
		final Button aboutButton = new Button("About");
		aboutButton.setBackground(Color.lightGray);
		aboutButton.setForeground(Color.darkGray);
		aboutButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				aboutMenu();
			}

		});
		hideButton.setBackground(defaultBackColor);
		hideButton.setForeground(defaultForeColor);
		// Below BIG_INPUT_SIZE documents each community's hiddenness is flipped without rerunning
		// the filter. Above it, every button loses its "EXPANDED: " prefix, each community is
		// compressed back to its single node, and the filter reruns. With exactly BIG_INPUT_SIZE
		// documents neither branch runs.
		hideButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				int numOfSimpleNodes = vtm.getTotalDocumentSize();
				for(int i = 0; i<communitiesPanel.getComponentCount();i++) {
					if(numOfSimpleNodes < BIG_INPUT_SIZE) {
						communityHiddenness[i] = !communityHiddenness[i];
					}
					if(numOfSimpleNodes > BIG_INPUT_SIZE) {
						Component component = communitiesPanel.getComponent(i);
						((JToggleButton)component).setText(((JToggleButton)component).getActionCommand().replace("EXPANDED: ", ""));
						component.setFont(new Font("Arial", Font.PLAIN, 11));
						component.setForeground(Color.DARK_GRAY);
						communityCompressedness[i] = true;
						searchFilter();
						hideButton.setEnabled(false);
					}
				}
			}
		});
		filterPanel.add(hideButton);
		hideButton.setEnabled(false);
		filterPanel.add(aboutButton);
		filterPanel.add(fromArrowUp);
		filterPanel.add(fromArrowDown);
		filterPanel.add(fromDate);
		filterPanel.add(toArrowUp);
		filterPanel.add(toArrowDown);
		filterPanel.add(toDate);

		filterPanel.add(search);
		filterPanel.add(okButton);

		this.add(filterPanel, BorderLayout.NORTH);
		JPanel sidePanel = new JPanel();
		sidePanel.setBackground(defaultBackColor);
		sidePanel.setForeground(defaultForeColor);
		this.add(sidePanel, BorderLayout.EAST);
		
		JPanel scrollPanel = new JPanel();
		scrollPanel.setBackground(defaultBackColor);
		scrollPanel.setForeground(defaultForeColor);

		scrollPanel.setLayout(new GridBagLayout());
		GridBagConstraints cg = new GridBagConstraints();

		JPanel topPanel = new JPanel();
		topPanel.setBackground(defaultBorderBackColor);
		topPanel.setForeground(defaultForeColor);
		topPanel.setLayout(new GridBagLayout());

		cg.gridy = 0;
		cg.fill = GridBagConstraints.HORIZONTAL;
		cg.gridx = 0;
		cg.weightx = 0;
		cg.insets = new Insets(0, 0, 0, 0);

		cg.gridy = 0;
		cg.weightx = 1;
		// The zoom bar is registered before scrollSelectPanel runs, since that method adds bars
		// and picks currentSB by looking names up in this map.
		scrollBarHash.put(zoomLabel, zoomSB);

		Panel scrollselect = scrollSelectPanel(new String[] { zoomLabel });
		scrollselect.setBackground(defaultBorderBackColor);
		scrollselect.setForeground(defaultForeColor);
		topPanel.add(scrollselect, cg);
		
		this.add(topPanel, BorderLayout.SOUTH);
		cg.fill = GridBagConstraints.BOTH;
		cg.gridwidth = 1;
		cg.gridx = 0;
		cg.gridy = 1;
		cg.weightx = 1;
		cg.weighty = 1;

		// The graph takes the only cell with nonzero weights, so it absorbs all extra space in the
		// center panel.
		scrollPanel.add(tgPanel, cg);
		cg.gridx = 1;
		cg.gridy = 1;
		cg.weightx = 0;
		cg.weighty = 0;

		cg.gridx = 0;
		cg.gridy = 2;

		this.add(scrollPanel, BorderLayout.CENTER);
		
		// The scrollbars and zoom row start hidden; the popup's Toggle Controls item shows and
		// hides them together.
		horizontalSB.setVisible(false);
		verticalSB.setVisible(false);
		topPanel.setVisible(false);
		
		this.validate();

		glPopup = new JPopupMenu();

		JMenuItem menuItem = new JMenuItem("Toggle Controls");
		ActionListener toggleControlsAction = new ActionListener() {

			// Starts false to match the hidden state set above; each click flips all three
			// controls and revalidates the layout.
			boolean controlsVisible = false;

			public void actionPerformed(ActionEvent e) {

				controlsVisible = !controlsVisible;

				horizontalSB.setVisible(controlsVisible);
				verticalSB.setVisible(controlsVisible);
				topPanel.setVisible(controlsVisible);
				GLPanel.this.validate();
			}
		};
		menuItem.addActionListener(toggleControlsAction);
		glPopup.add(menuItem);
		
		// Escape closes the path being drawn
		aboutButton.addKeyListener(new KeyListener() {
			
			@Override
			public void keyTyped(KeyEvent e) {
			}
			
			@Override
			public void keyReleased(KeyEvent e) {
			}
			
			@Override
			public void keyPressed(KeyEvent e) {
				if(e.getKeyChar() == KeyEvent.VK_ESCAPE && MouseDraw.path != null) {
					  MouseDraw.path.closePath();
					  MouseDraw.path = null;
					  MouseDraw.drawing = false;
				  }
			}
		});
		initButton.addKeyListener(new KeyListener() {
			
				@Override
				public void keyTyped(KeyEvent e) {
				}
				
				@Override
				public void keyReleased(KeyEvent e) {
				}
				
				@Override
				public void keyPressed(KeyEvent e) {
					if(e.getKeyChar() == KeyEvent.VK_ESCAPE && MouseDraw.path != null) {
						  MouseDraw.path.closePath();
						  MouseDraw.path = null;
						  MouseDraw.drawing = false;
					  }
				}
			});
		fromDate.addKeyListener(new KeyListener() {
			
				@Override
				public void keyTyped(KeyEvent e) {
				}
				
				@Override
				public void keyReleased(KeyEvent e) {
				}
				
				@Override
				public void keyPressed(KeyEvent e) {
					if(e.getKeyChar() == KeyEvent.VK_ESCAPE && MouseDraw.path != null) {
						  MouseDraw.path.closePath();
						  MouseDraw.path = null;
						  MouseDraw.drawing = false;
					  }
				}
			});
		
		glPopup.add(edgesColorItem);
		// The static edgeColoring flag mirrors the check box, and the repaint applies the new
		// coloring at once.
		edgesColorItem.addActionListener(e -> { edgeColoring = edgesColorItem.isSelected(); tgPanel.repaint(); });
		
		toDate.addKeyListener(new KeyListener() {
			
				@Override
				public void keyTyped(KeyEvent e) {
				}
				
				@Override
				public void keyReleased(KeyEvent e) {
				}
				
				@Override
				public void keyPressed(KeyEvent e) {
					if(e.getKeyChar() == KeyEvent.VK_ESCAPE && MouseDraw.path != null) {
						  MouseDraw.path.closePath();
						  MouseDraw.path = null;
						  MouseDraw.drawing = false;
					  }
				}
			});
		
		search.addKeyListener(new KeyListener() {
			
				@Override
				public void keyTyped(KeyEvent e) {
				}
				
				@Override
				public void keyReleased(KeyEvent e) {
				}
				
				@Override
				public void keyPressed(KeyEvent e) {
					if(e.getKeyChar() == KeyEvent.VK_ESCAPE && MouseDraw.path != null) {
						  MouseDraw.path.closePath();
						  MouseDraw.path = null;
						  MouseDraw.drawing = false;
					  }
				}
			});
		
		// Moves the start date one entry later; a step past the last index is undone, so the field
		// keeps the last date. With 4 dates and the index at 3, the press makes it 4 and then
		// returns it to 3 without filtering.
		fromArrowUp.addMouseListener(new MouseListener() {

			public void mouseReleased(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
				fromArrowDate++;
				if (fromArrowDate <= vtm.sortedDate.size() - 1) {
					fromDate.setText(vtm.sortedDate.get(fromArrowDate));
					searchFilter();
				} else {
					fromArrowDate--;
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseClicked(MouseEvent e) {
			}
		});

		// Moves the start date one entry earlier; at index 0 the decrement is undone and nothing
		// is filtered.
		fromArrowDown.addMouseListener(new MouseListener() {

			public void mouseReleased(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
				fromArrowDate--;
				if (fromArrowDate >= 0) {
					fromDate.setText(vtm.sortedDate.get(fromArrowDate));
					searchFilter();
				} else {
					fromArrowDate++;
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseClicked(MouseEvent e) {
			}
		});

		// Moves the end date one entry later, bounded by the list size in the same way as the
		// start-date arrow.
		toArrowUp.addMouseListener(new MouseListener() {

			public void mouseReleased(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
				toArrowDate++;
				if (toArrowDate < vtm.sortedDate.size()) {
					toDate.setText(vtm.sortedDate.get(toArrowDate));
					searchFilter();
				} else {
					toArrowDate--;
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseClicked(MouseEvent e) {
			}
		});

		// Moves the end date one entry earlier, stopping at index 0.
		toArrowDown.addMouseListener(new MouseListener() {

			public void mouseReleased(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
				toArrowDate--;
				if (toArrowDate >= 0) {
					toDate.setText(vtm.sortedDate.get(toArrowDate));
					searchFilter();
				} else {
					toArrowDate++;
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseClicked(MouseEvent e) {
			}
		});

	}

	/**
	 * Scroll bar with selection panel
	 */
	protected Panel scrollSelectPanel(String[] scrollBarNames) {
		Panel sbp = new Panel(new GridBagLayout());
		sbp.setBackground(defaultBorderBackColor);
		sbp.setForeground(defaultForeColor);
		JPanel firstRow = new JPanel(new GridBagLayout());
		JPanel secondRow = new JPanel(new GridBagLayout());
		ButtonGroup bg = new ButtonGroup();

		int cbNumber = scrollBarNames.length;
		final JRadioButton[] radioButtons = new JRadioButton[cbNumber];

		class radioItemListener implements ItemListener {

			private String scrollBarName;

			public radioItemListener(String str2Act) {
				scrollBarName = str2Act;
			}

			/**
			 * Reads the chosen name from the group's selection, which equals the radio's action
			 * command, hides every named bar, shows the chosen one in the previous bar's bounds
			 * and makes it the wheel target.
			 */
			public void itemStateChanged(ItemEvent e) {

				String selectionStr = bg.getSelection().getActionCommand();
				JScrollBar selectedSB = scrollBarHash
						.get(selectionStr);
				if (e.getStateChange() == ItemEvent.SELECTED) {
					for (int i = 0; i < scrollBarNames.length; i++) {
						JScrollBar sb = scrollBarHash
								.get(scrollBarNames[i]);
						sb.setVisible(false);
					}
					selectedSB.setBounds(currentSB.getBounds());
					// Let us not worry about adjusting the offset.
					if (selectedSB != null)
						selectedSB.setVisible(true);
					currentSB = selectedSB;
					sbp.invalidate();
				}
			}
		};

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 0;
		c.weightx = 0;
		c.fill = GridBagConstraints.HORIZONTAL;

		for (int i = 0; i < cbNumber; i++) {
			// Only the first radio starts selected, matching currentSB, which is set to the first
			// registered bar below.
			radioButtons[i] = new JRadioButton(scrollBarNames[i], (i == 0));
			radioButtons[i].setActionCommand(scrollBarNames[i]);
			c.gridx = i;
			bg.add(radioButtons[i]);
			firstRow.add(radioButtons[i], c);
			radioButtons[i].addItemListener(new radioItemListener(
					scrollBarNames[0]));
			radioButtons[i].addKeyListener(new KeyListener() {
				
				@Override
				public void keyTyped(KeyEvent e) {
				}
				
				@Override
				public void keyReleased(KeyEvent e) {
				}
				
				@Override
				public void keyPressed(KeyEvent e) {
					if(e.getKeyChar() == KeyEvent.VK_ESCAPE && MouseDraw.path != null) {
						  MouseDraw.path.closePath();
						  MouseDraw.path = null;
						  MouseDraw.drawing = false;
					  }
				}
			});
		}
		c.gridx = cbNumber;
		// The label takes all remaining width so the radios stay packed at the left.
		c.weightx = 1;

		final JLabel lbl = new JLabel(
				"    \t               Right-click nodes and background for more options");
		firstRow.add(lbl, c);

		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(1, 5, 1, 5);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 10;
		c.gridwidth = 30;
		c.gridheight = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		sbp.add(firstRow, c);
		sbp.add(secondRow, c);
		c.gridy = 1;
		c.fill = GridBagConstraints.HORIZONTAL;

		for (int i = 0; i < scrollBarNames.length; i++) {
			JScrollBar sb = scrollBarHash.get(scrollBarNames[i]);
			if (sb != null) {
				// Keeps an existing currentSB; only when none is set does the first registered bar
				// become the wheel target.
				if (currentSB == null)
					currentSB = sb; // the first sb will be initially displayed.
				sbp.add(sb, c);
			}
		}

		return sbp;
	}

	/**
	 * Some default UIs
	 */
	public void addUIs() {
		tgUIManager = new TGUIManager();
		GLEditUI editUI = new GLEditUI(this);
		GLNavigateUI navigateUI = new GLNavigateUI(this);
		tgUIManager.addUI(editUI, "Edit");
		tgUIManager.addUI(navigateUI, "Navigate");
		tgUIManager.activate("Navigate");
	}

	/**
	 * Maps the topics of the simple documents to integer ids
	 */
	private Map<String,Integer> mapTopicsToIds() {
		Map<String,Integer> topics2Ids = new HashMap<String,Integer>();
		for(SparseDocument sd : vtm.getKeyphrasesToDocs()) {
			String topic = sd.getId().replaceAll("([^,]+),.*","$1");
			topic = topic.matches("W\\d{2}-\\d{4}")?topic.substring(0,6):topic;
			if (!topics2Ids.containsKey(topic)) {
				topics2Ids.put(topic,topics2Ids.size());
			}
		}
		return topics2Ids;
	}

	/**
	 * Methods for transforming etalon clusters to ints
	 * */
	private int[] determineEtalonCommunities(List<SparseDocument> sparseDocs) {
		Map<String,Integer> topics2Ids = mapTopicsToIds();
		int[] etalonCommunities = new int[sparseDocs.size()];
		for(int i=0;i<etalonCommunities.length;i++) {
			SparseDocument sd = sparseDocs.get(i);
			String reducedTopic = sd.getId().replaceAll("([^,]+),.*","$1");
			reducedTopic = reducedTopic.matches("W\\d{2}-\\d{4}")?reducedTopic.substring(0,6):reducedTopic;
			Integer topicId = topics2Ids.get(reducedTopic);
			assert topicId != null:"TopicId should be included in the topics2Ids mapping.";
			etalonCommunities[i] = topicId;
		}
		return etalonCommunities;
	}

	/**
	 * Inverts communities into community id → document ids; ids are appended as i rises, so each
	 * list is ascending. It reads the communities field, so that field must be assigned first.
	 */
	private Map<Integer,List<Integer>> getDocsToEtalonCommunities() {
		Map<Integer,List<Integer>> toReturn = new HashMap<Integer,List<Integer>>();
		for(int i=0;i<communities.length;i++) {
			int etalonComm = communities[i];
			List<Integer> docIdsOfEtalonComm = toReturn.get(etalonComm);
			docIdsOfEtalonComm = (docIdsOfEtalonComm==null)?new LinkedList<Integer>():docIdsOfEtalonComm;
			docIdsOfEtalonComm.add(i);
			toReturn.put(etalonComm,docIdsOfEtalonComm);
		}
		return toReturn;
	}

	private SparseDocument getKeyphrasesOfCommunity(List<Integer> docIds, String[] keyphrases) {
		// Uses an empty document-set id for the keyphrase lookup.
		return getKeyphrasesOfCommunity("", docIds, keyphrases);
	}
	
	/**
	 * Copies the ids in list order into an array and passes the caller's keyphrases array on for
	 * vtm to fill; both callers here use only the filled array, not the returned document.
	 */
	private SparseDocument getKeyphrasesOfCommunity(String docSetId, List<Integer> docIds, String[] keyphrases) {
		int[] docIdArray = new int[docIds.size()];
		int index = 0;
		for (Integer id : docIds) {
			docIdArray[index++] = id;
		}
		return vtm.getTopKeyphrases(docSetId, keyphrases, docIdArray);
	}
	
	/** Creates the k-nearest neighbor graph of the documents and their communities
	 * */
	public void knnGraph(final int maxNeighbors,String dirName, final boolean etalonColoring) {
		long time = System.currentTimeMillis();
		// A flat array holding maxNeighbors entries per document; entry i belongs to document i /
		// maxNeighbors, as addEdges decodes it.
		final Index[] closestNodes = vtm.calculateOverlaps(maxNeighbors,
				true);

		final List<SparseDocument> sparseDocs = vtm.getKeyphrasesToDocs();

		System.err.println("Knn creation and pagerank calculation finished in "
				+ (System.currentTimeMillis() - time) / 1000.0 + " secs.");
		final GridLayout communityPanelLayout = new GridLayout(0, 1);
		communitiesPanel = new JPanel(communityPanelLayout);
		scroll = new JScrollPane(communitiesPanel);
		scroll.setPreferredSize(new Dimension(350, 700));

		this.add(scroll, BorderLayout.WEST);
		// Must run before vtm.getCommunities and getDocsToCommunities, which read its result.
		vtm.determineCommunities(closestNodes,maxNeighbors);
		// Etalon coloring groups documents by the topic in their id instead of by detected
		// communities. Detection still runs, because vtm's keyphrase metrics come from it.
		communities = etalonColoring ? determineEtalonCommunities(sparseDocs)
				: vtm.getCommunities();
		final Map<Integer, List<Integer>> docsToCommunityIds = etalonColoring ? getDocsToEtalonCommunities()
				: vtm.getDocsToCommunities();


		// Sized by the number of communities in the map. Later loops visit ids 0..size-1 and look
		// each up in the map, so community ids are expected to run densely from 0.
		this.communityHiddenness = new boolean[docsToCommunityIds.size()];
		this.communityCompressedness = new boolean[docsToCommunityIds.size()];
		double[] pageRanks = vtm.getPageRanks();

		// pageRanks has one entry more than there are documents, and the last entry is the
		// reference. A document with 10 times the reference rank gets 2, an equal one gets 1, and
		// a tenth gets 0.
		this.relativeImportances = new double[pageRanks.length - 1];
		final double[] aggregatedCommunityImportance = new double[docsToCommunityIds.size()];
		for (int i = 0; i < relativeImportances.length; i++) {
			relativeImportances[i] = 1.0 + Math.log10(pageRanks[i]
					/ pageRanks[pageRanks.length - 1]);
			// Documents with community -1 add to no community's total; they are drawn near-black
			// below.
			if (communities[i] != -1) {
				aggregatedCommunityImportance[communities[i]] += relativeImportances[i];
			}
		}
		// Minimum of the aggregated community importance values
		double minCi = Double.MAX_VALUE;
		for (double ci : aggregatedCommunityImportance) {
			if (minCi > ci)
				minCi = ci;
		}

		// The least important community's total becomes the divisor in addBirdViewPoints, so that
		// community gets node weight 1 + ln(1) = 1.
		final double minimumCommunityImportance = minCi;
		System.err
				.println("Community detection finished in "
						+ (System.currentTimeMillis() - time) / 1000.0
						+ " secs.");

		Runnable toRun = new Runnable() {

			@Override
			public void run() {
				// Add bird-view points of communities
				long l = System.currentTimeMillis();
				sparseCommunityDocs = new ArrayList<SparseDocument>();
				// Builds one meta-document per community in a second model and, on large input,
				// the community nodes with their edges; the returned model supplies the community
				// documents and colors.
				ReducedMemVTM rvtm = addBirdViewPoints(aggregatedCommunityImportance,
						minimumCommunityImportance, etalonColoring, sparseDocs.size() > BIG_INPUT_SIZE);
				final List<SparseDocument> communityDocs = rvtm.getKeyphrasesToDocs();

				// Colors must exist before the loop below, because addToggleButton reads
				// colors[communityId].
				colors = rvtm.determineColors();
					int textWidth = Integer.MAX_VALUE;
					for (int communityId=0;communityId<communityDocs.size();communityId++) {
						// Community nodes use ids after the document ids: with 1200 documents,
						// community 3 is node "1203".
						Node n = tgPanel.findNode(Integer.toString(vtm.getTotalDocumentSize()+communityId));
						if (n != null) n.setBackColor(colors[communityId]);		// bird-view nodes exist on big input only
						sparseCommunityDocs.add(communityDocs.get(communityId));
						// On large input every community starts compressed, so searchFilter shows
						// its single node instead of its documents.
						communityCompressedness[communityId] = (sparseDocs.size() > BIG_INPUT_SIZE);
						List<Integer> docIdsOfCommunity = docsToCommunityIds.get(communityId);
						// This is filled by getKeyphrasesOfCommunity: "form\tscore", or the form
						// alone for a one-document community.
						String[] keyphrases = new String[3];
						getKeyphrasesOfCommunity(
								docIdsOfCommunity, keyphrases);
						StringBuffer sb = new StringBuffer();
						for (int j = 0; j < keyphrases.length; j++) {
							if (keyphrases[j] != null) {
								// Keeps only the form before the tab. The leading ", " is cut
								// later, so {"graph\t0.4", "layout\t0.2", null} becomes "graph,
								// layout".
								sb.append(", "
										+ keyphrases[j].split("\t")[0]);
							} else {
								System.err.println("not enough keyphrases(5)!");
							}
						}
						String reducedTopic = sparseDocs.get(docIdsOfCommunity.get(0)).getId().replaceAll("([^,]+),.*", "$1");
						// With etalon coloring the description starts with the first member's
						// topic; a result looks like "graph, layout (12 docs)".
						String description = (etalonColoring ? reducedTopic + " " : "") + sb.substring(2) + " (" + docIdsOfCommunity.size() + " docs)";
						// Buttons are added in community-id order, which keeps button index equal
						// to community id.
						addToggleButton(communityId, description);
						textWidth = Math.min(textWidth, getFontMetrics(Node.TEXT_FONT)
								.stringWidth(description) + getInsets().left + getInsets().right + 30);
					}

					validate();
					repaint();

					// A node is created for every document whatever the input size; progress is
					// logged every BIG_INPUT_SIZE documents.
					for (int i = 0; i < sparseDocs.size(); i++) {
						SparseDocument sd = sparseDocs.get(i);
						if(i % BIG_INPUT_SIZE == 0) {
							System.err.println(i + "\t"
									+ (System.currentTimeMillis() - l) / 1000.0
									+ " sec has passed since the thread is started.");
						}
						Color nodeColor = communities[i] == -1 ? new Color(10, 10, 10) : colors[communities[i]];
						// The label is the upper-cased title, a rule line, the five top keyphrases
						// on separate lines, another rule and the publication date.
						StringBuffer label = new StringBuffer(sd.getTitle()
								.toUpperCase().trim() + "\n-----------------------------------------------------");
					    String[] keyphrases = new String[5];
					    vtm.getTopKeyphrases(keyphrases, i);
					    for(String keyphrase : keyphrases){
							label.append("\r\n" + keyphrase);
						}
						 // Document nodes are created with 3 and community nodes with 1; the
						 // expand handlers compare getType() with these values.
						 Node n = new Node(Integer.toString(i), 3, nodeColor,
						 label.toString() + "\n-----------------------------------------------------\n                 published:  " + df.format(vtm.getDocDate(i)),
						 relativeImportances[i]);
						 try {
							tgPanel.addNode(n);
							// On large input documents stay hidden until their community is
							// expanded.
							n.setVisible(sparseDocs.size() > BIG_INPUT_SIZE ? false : true);
							tgPanel.updateLocalityFromVisibility();
						} catch (TGException e) {
							e.printStackTrace();
						}
					  }

					// On large input document edges are added only when communities expand; on
					// small input all neighbour edges are added now.
					if(sparseDocs.size() > BIG_INPUT_SIZE) {
						addListenerForExpandingCommunities(closestNodes, etalonColoring);
					}

					else {
						addEdges(closestNodes);
					}
			}
		};
		visualizationThread = new Thread(toRun);
		visualizationThread.setPriority(Thread.MAX_PRIORITY);
		visualizationThread.start();
		System.err
				.println("Initialization almost finished in "
						+ (System.currentTimeMillis() - time) / 1000.0
						+ " secs.");
	}

	/**
	 * Adds edges from documents to communities
	 */
	public void addEdgesToCommunities() {
		int regularNodes=vtm.getTotalDocumentSize();
		List<SparseDocument> regularDocs = vtm.getKeyphrasesToDocs();
		double similaritySpan;
		int closestCommunityId;
		double max = Double.MIN_VALUE;
		double closestSimilarity;
		double min = Double.MAX_VALUE;
		double s;
		int[] neighborIds = new int[regularNodes];
		double[] similarities = new double[regularNodes];
		for(int n=0;n<regularDocs.size();n++) {
			
			SparseDocument doc = regularDocs.get(n);
			closestCommunityId=-1;
			// Starting at Double.MIN_VALUE means a document whose similarity to every community is
			// zero gets no community and no edge.
			closestSimilarity=Double.MIN_VALUE;
			for(int c=0;c<sparseCommunityDocs.size();c++) {
				s = vtm.calculateSimilarity(doc, sparseCommunityDocs.get(c));
				if (closestSimilarity < s) {
					closestSimilarity = s;
					closestCommunityId = c;
				}
			}
			// Converts the community index into its node id, which follows the document ids.
			neighborIds[n] = (closestCommunityId==-1)?-1:regularNodes+closestCommunityId;
			similarities[n] = closestSimilarity;
			if (max < closestSimilarity)
				max = closestSimilarity;
			if(closestCommunityId != -1) {
				if (min > closestSimilarity)
				min = closestSimilarity;
			}
		}
		similaritySpan = max - min;
		
		for(int n=0;n<regularDocs.size();n++) {
			if (neighborIds[n] > -1) {
				Node to = tgPanel.findNode(Integer.toString(n));
				Node from = tgPanel.findNode(Integer
						.toString(neighborIds[n]));
				
				if (to.isVisible() && from.isVisible()) {
					tgPanel.addEdge(from, to, 1 + (int) (TOTAL_EDGE_WEIGHT * (1 - ((similarities[n] - min)/similaritySpan))));
				}
			}
		}
	}

	/**
	 * For each community, averages its members' feature vectors word by word into one
	 * meta-document and adds it to a copy of the model that uses Jaccard similarity. On large
	 * input it also creates the community node, labelled with its top keyphrases, and finally
	 * links community nodes by their own nearest neighbours.
	 */
	private ReducedMemVTM addBirdViewPoints(double[] aggregatedCommunityImportance,
			double minimumCommunityImportance, boolean etalonColoring, boolean bigInput) {
		final List<SparseDocument> sparseDocs = vtm.getKeyphrasesToDocs();
		ReducedMemVTM communityVTM = new ReducedMemVTM(vtm);
		communityVTM.setCalculation(Calculation.JACCARD);
		Map<Integer, List<Integer>> docsToCommunityIds = etalonColoring ? getDocsToEtalonCommunities()
				: vtm.getDocsToCommunities();
		for (int communityId = 0; communityId < this.communityHiddenness.length; communityId++) {
			List<Integer> docIdsOfCommunity = docsToCommunityIds.get(communityId);

			Map<Integer,double[]> wordsInCommunity = new HashMap<Integer,double[]>();

			for (int i = 0; i < docIdsOfCommunity.size(); i++) {
				SparseDocument communityDoc = sparseDocs.get(docIdsOfCommunity
						.get(i));

				int[] wordIndices = communityDoc.getIndices();
				double[] prevVal,newVals;
				for (int wordIndex = 0; wordIndex < communityDoc
						.getNonzeroElements(); wordIndex++) {
					prevVal = wordsInCommunity.get(wordIndices[wordIndex]);
					// Each word's accumulator holds six values, so a document's feature vector is
					// expected to have at most six entries.
					prevVal = (prevVal == null ? new double[6]
							: prevVal);
					newVals = communityDoc.getFeaturesAt(wordIndices[wordIndex]);
					// Features are averaged over the community, except the last one which is summed
					for (int v = 0; v < newVals.length; v++) {
						// A word missing from a member adds nothing, so the average runs over all
						// members. In a 4-member community a feature of 0.8 in one member adds
						// 0.2, while the last feature adds its full value.
						prevVal[v] += newVals[v] / (v == newVals.length-1 ? 1 : docIdsOfCommunity.size());
					}
					wordsInCommunity.put(wordIndices[wordIndex],
							prevVal);
				}
			}
			String[] keyphrases = new String[15];

			// This call is needed for the keyphrases it writes into the array. The meta-document is
			// the feature average, not the document it returns.
			getKeyphrasesOfCommunity(Integer.toString(communityId),
					docIdsOfCommunity, keyphrases);
			SparseDocument communityMetaDoc = new SparseDocument(wordsInCommunity);
			communityVTM.addDoc(communityMetaDoc);

			if (bigInput) {
				StringBuffer sb = new StringBuffer();
				// The label shows at most the first five of the fifteen keyphrases, forms only,
				// one per line.
				for (int j = 0; j < Math.min(5, keyphrases.length); j++) {
					if (keyphrases[j] != null) {
						sb.append(keyphrases[j].split("\t")[0]
								+ "\n");
					}
				}
				// With etalon coloring every community weighs 1; otherwise the weight is 1 +
				// ln(total / smallest total), so a community e times the smallest gets 2.
				double nodeWeight = etalonColoring ? 1
						: 1.0 + Math.log(aggregatedCommunityImportance[communityId]
								/ minimumCommunityImportance);
				Node n = new Node(Integer.toString(vtm.getTotalDocumentSize()+communityId),1,Color.WHITE,sb.toString()+"\n  Expand this community?",nodeWeight);
				// The keyphrase lines are also stored on the node as its id list.
				n.setIDs(sb.toString().split("\n"));
				try {
					tgPanel.addNode(n);
				} catch (TGException e) {
					e.printStackTrace();
				}				
			}
		}
		/*
		 * Add edges among (bird-view) communities 
		 */
		if (bigInput) {
			// The offset maps community indices to their node ids, and addEdges skips the
			// visibility check for a positive offset, so community edges are added while the nodes
			// are still being created.
			Index[] closestNodes = communityVTM.calculateOverlaps(maxNeighbors,false);
			addEdges(closestNodes, vtm.getTotalDocumentSize());
		}
		return communityVTM;
	}

	/**
	 * Installs one mouse listener on the graph with two ways to expand. A click expands the
	 * community node under the pointer; a press expands the communities selected by a drawn path
	 * in mouseDraw. Both show the member document nodes, add their edges, mark the community
	 * uncompressed, relabel its button and rerun the filter. Each expansion runs on its own
	 * thread.
	 */
	private void addListenerForExpandingCommunities(final Index[] closestNodes, final boolean etalonColoring) {
		final List<SparseDocument> sparseDocs = vtm.getKeyphrasesToDocs();
		final Map<Integer, List<Integer>> docsToCommunityIds = etalonColoring ? getDocsToEtalonCommunities()
				: vtm.getDocsToCommunities();
		final Map<Integer, String> vtmVocab = vtm.getIdsToVocab();

		/*
		 * Expanding nodes
		 */
		tgPanel.addMouseListener(new MouseListener() {

			@Override
			public void mouseClicked(final MouseEvent e) {
				
				Runnable r = new Runnable() {

					@Override
					public void run() {
						// Expands only for a left click on a community node (type 1) while the
						// navigate UI's confirmation flag is set.
						if (tgPanel.mouseOverN != null
								&& tgPanel.mouseOverN.getType() == 1
								&& SwingUtilities.isLeftMouseButton(e) && GLNavigateUI.okOption) {
				
							// Node ids of communities start after the document ids: node "1203"
							// with 1200 documents is community 3.
							int communityId = Integer.parseInt(tgPanel.mouseOverN.getID())-vtm.getTotalDocumentSize();
							tgPanel.mouseOverN.setVisible(false);
							
							// Document nodes normally exist already from knnGraph and are just
							// shown; if one is missing, a node is built with the title and three
							// top keyphrases.
							for (int i : docsToCommunityIds.get(communityId)) {
								Node n = tgPanel.findNode(Integer.toString(i));
								if(n==null) {
								SparseDocument sd = sparseDocs.get(i);
								StringBuffer label = new StringBuffer(
										sd.getTitle());
								int[] topKeyphraseIds = sd.getTopKeyphraseIds(3);
								for (int kpId : topKeyphraseIds) {
									label.append("\r\n" + vtmVocab.get(kpId));
								}
								try {
									tgPanel.addNode(new Node(Integer.toString(i), 3,
											colors[communityId], label.toString(),
											relativeImportances[i]));
								} catch (TGException tge) {
									tge.printStackTrace();
								}  
							}
								else {
									n.setVisible(true);
								}
							}
							// Edges to communities are added first, then neighbour edges, which
							// addEdges draws only between visible documents.
							addEdgesToCommunities();
							addEdges(closestNodes);
							// Uncompressed means searchFilter shows this community's documents and
							// hides its node.
							communityCompressedness[communityId] = false;
							System.err.println("Expand community["
									+ communityId
									+ "] : nodes created"
									+ docsToCommunityIds.get(communityId));
							refreshToggleButton(communityId, colors[communityId]);
							
							// "\.01\.01" is removed only when month and day are both 01, then
							// every dot is removed, leaving a year or an 8-digit number. Both the
							// model's range and the field texts are reduced the same way, so
							// unequal results mean a date field was changed.
							String fromDateString = df.format(vtm.getFirstDate()).replaceAll(
									"\\.01\\.01", "");
							fromDateString = fromDateString.replaceAll("\\.", "");

							int fromDateInt = Integer.parseInt(fromDateString);
							String toDateString = df.format(vtm.getLastDate()).replaceAll(
									"\\.01\\.01", "");
							toDateString = toDateString.replaceAll("\\.", "");
							
							int toDateInt = Integer.parseInt(toDateString);
							
							int fromDateActual = Integer.parseInt(fromDate.getText().replaceAll(
									"\\.01\\.01", "").replaceAll("\\.", ""));
							int toDateActual = Integer.parseInt(toDate.getText().replaceAll(
									"\\.01\\.01", "").replaceAll("\\.", ""));
							
							// The filter is rerun only when a search is active or the date range
							// was narrowed, so new document nodes obey that filter.
							if(!searchResult.equals("search box") && searchResult.trim().length()>0 || fromDateInt != fromDateActual || toDateInt != toDateActual)
							searchFilter();
						}
						try {
							tgPanel.updateLocalityFromVisibility();
							tgPanel.resetDamper();
							
						} catch (TGException tge) {
							tge.printStackTrace();
						}
					}
					
					
				};
				Thread expandVisualizationThread = new Thread(r);
				expandVisualizationThread.setDaemon(true);
				expandVisualizationThread.setPriority(Thread.MAX_PRIORITY);
				try {
					// Expansion starts only after knnGraph's node thread has finished; join waits
					// for it on the thread delivering the click.
					visualizationThread.join();
					expandVisualizationThread.start();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
				Runnable r = new Runnable() {
					
					
					@Override
					public void run() {
						// Acts only when mouseDraw reports that a drawn selection should expand
						// and the user confirmed it.
						if (mouseDraw.expanding && mouseDraw.yesOption) {
							if (mouseDraw.selectedCommIds != null) {
								int[] communityId = mouseDraw.selectedCommIds;
								for (int commInt : communityId) {
									int tempComm = commInt + vtm.getTotalDocumentSize();
									Node hideComm = tgPanel.findNode(Integer
											.toString(tempComm));
									hideComm.setVisible(false);
									for (int i : docsToCommunityIds.get(commInt)) {
										Node n = tgPanel.findNode(Integer.toString(i));
										if(n==null) {
										SparseDocument sd = sparseDocs.get(i);
										StringBuffer label = new StringBuffer(
												sd.getTitle());
										int[] topKeyphraseIds = sd
												.getTopKeyphraseIds(3);
										for (int kpId : topKeyphraseIds) {
											label.append("\r\n"
													+ vtmVocab.get(kpId));
										}
										 
										try {
											tgPanel.addNode(new Node(Integer
													.toString(i), 3, colors[commInt],
													label.toString(),
													relativeImportances[i]));
										} catch (TGException tge) {
											tge.printStackTrace();
										}
									}
										else{
											n.setVisible(true);
										}
									}
									addEdgesToCommunities();
									addEdges(closestNodes);
									communityCompressedness[commInt] = false;
									System.err.println("Expand community["
											+ commInt
											+ "] : nodes created"
											+ docsToCommunityIds.get(commInt));
									refreshToggleButton(commInt, colors[commInt]);
									searchFilter();
									// Counts visible document nodes among ids below the node
									// count. With more than 80 the thread sleeps 10 ms per node
									// before the layout is reset (120 nodes give 1200 ms);
									// otherwise it sleeps 10 ms.
									int j=0;
									for(int i=0;i<tgPanel.getNodeCount();i++) {
										Node n = tgPanel.findNode(Integer.toString(i));
										if(n !=null) {
											if(n.isVisible() && n.getType()==3) {
												j++;
											}
										}
									}
									try {
										// wait longer when many document nodes are visible
										if(j>80) {
											Thread.sleep(j*10);
											System.err.println("delay: " + j*10 + "ms");
										}
											else {
												Thread.sleep(10);
											}
										tgPanel.updateLocalityFromVisibility();
										tgPanel.resetDamper();
									}
									catch (TGException | InterruptedException tge) {
										tge.printStackTrace();
									}

								}
								// Clearing the selection keeps the next press from expanding the
								// same communities again.
								mouseDraw.selectedCommIds = null;

								String fromDateString = df.format(vtm.getFirstDate()).replaceAll(
										"\\.01\\.01", "");
								fromDateString = fromDateString.replaceAll("\\.", "");

								int fromDateInt = Integer.parseInt(fromDateString);
								String toDateString = df.format(vtm.getLastDate()).replaceAll(
										"\\.01\\.01", "");
								toDateString = toDateString.replaceAll("\\.", "");
								
								int toDateInt = Integer.parseInt(toDateString);
								
								int fromDateActual = Integer.parseInt(fromDate.getText().replaceAll(
										"\\.01\\.01", "").replaceAll("\\.", ""));
								int toDateActual = Integer.parseInt(toDate.getText().replaceAll(
										"\\.01\\.01", "").replaceAll("\\.", ""));
								if(!searchResult.equals("search box") && searchResult.trim().length()>0 || fromDateInt != fromDateActual || toDateInt != toDateActual)
									searchFilter();
								
							}

						}
						
						try {
							tgPanel.updateLocalityFromVisibility();
							tgPanel.resetDamper();
						} catch (TGException tge) {
							tge.printStackTrace();
						}
						
						
					}
				};
				Thread expandMultiVisualizationThread = new Thread(r);
				expandMultiVisualizationThread.setPriority(Thread.MAX_PRIORITY);
				expandMultiVisualizationThread.start();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
			}
		});
	}

	private void addEdges(Index[] closestNodes) {
		// Offset 0 means document edges, which are drawn only between visible nodes.
		addEdges(closestNodes, 0);
	}

	/**
	 * Entry i links node offset + i / maxNeighbors to node offset + its index; with 3 neighbours,
	 * entry 7 starts at node 2. Entries that are null or not positive are skipped. Values are
	 * scaled between the largest value and the smallest positive one, so the largest gets 1 and
	 * the smallest 1001; when all are equal the span is 0, the ratio is NaN and the cast gives 1.
	 */
	private void addEdges(Index[] closestNodes, int offset) {
		double maxWeight = Double.MIN_VALUE;
		double minWeight = Double.MAX_VALUE;
		for (Index closest : closestNodes) {
			if (closest != null && maxWeight < closest.getDistance()) {
				maxWeight = closest.getDistance();
			}
			if (closest != null && (minWeight > closest.getDistance()) && closest.getDistance()>0) {
				minWeight = closest.getDistance();
			}
		}
		double weightSpan = maxWeight - minWeight;
		for (int i = 0; i < closestNodes.length; i++) {
			double weight = closestNodes[i] == null ? 0.0
					: closestNodes[i].getDistance();
			if (weight>0) {
				int from = offset + i / maxNeighbors;
				int to = offset + closestNodes[i].getIndex();
				
				Node fromNode = tgPanel.findNode(Integer.toString(from));
				Node toNode = tgPanel.findNode(Integer.toString(to));
				double distanceRatio = 1 - ((weight - minWeight) / weightSpan);
				if(offset > 0
						|| (offset == 0 && fromNode.isVisible() && toNode
						.isVisible())){
					tgPanel.addEdge(fromNode, toNode, 1 + (int) (TOTAL_EDGE_WEIGHT * distanceRatio));
				}
			}
		}
	}

	/**
	 * Adds a selected toggle button labelled with the description. Its icons carry the community
	 * id, which actionPerformed and the right-click handler read back. Left clicks reach
	 * actionPerformed; a right click scrolls the view to the community's node. Calls must come in
	 * community-id order so the button's index matches its id.
	 */
	private void addToggleButton(final int id, final String str) {
		tb = new JToggleButton(str, true);
		tb.addKeyListener(new KeyListener() {
			
			@Override
			public void keyTyped(KeyEvent e) {
			}
			
			@Override
			public void keyReleased(KeyEvent e) {
			}
			
			@Override
			public void keyPressed(KeyEvent e) {
				if(e.getKeyChar() == KeyEvent.VK_ESCAPE && MouseDraw.path != null) {
					  MouseDraw.path.closePath();
					  MouseDraw.path = null;
					  MouseDraw.drawing = false;
				  }
			}
		});
		
		tb.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseClicked(final MouseEvent e) {
				if(SwingUtilities.isRightMouseButton(e)){

					rightClickCenter = true;
					int commIdToFlip = ((MyCheckBoxIcon)((JToggleButton)e.getSource()).getIcon()).getCommId();
					// Community node ids follow the document ids, so the id is offset by the
					// document count.
					rightClickNode = tgPanel.findNode(Integer.toString(commIdToFlip + vtm.getTotalDocumentSize()));
					getHVScroll().slowScrollToCenter(rightClickNode);
				}
			}
			
			@Override
			public void mouseReleased(final MouseEvent e) {
				
			}
			
			@Override
			public void mousePressed(final MouseEvent e) {
				
			}
		});
		
		tb.setFont(new Font("Arial", Font.PLAIN, 11));
		tb.addActionListener(this);
		tb.setIcon(new MyCheckBoxIcon(id, colors[id],false));
		tb.setSelectedIcon(new MyCheckBoxIcon(id, colors[id],true));
		tb.setHorizontalAlignment(SwingUtilities.LEFT);
		communitiesPanel.add(tb);
		tb.setForeground(Color.DARK_GRAY);
	}
	/**
	 * Enables the hide button and, unless the button already carries the prefix, replaces the
	 * button at the community's index with a red "EXPANDED: " copy. Inserting at the same index
	 * keeps index equal to community id.
	 */
	private void refreshToggleButton(final int id, final Color rgb) {
			hideButton.setEnabled(true);
			hideButton.setBackground(Color.lightGray);
			hideButton.setForeground(Color.darkGray);
			Component component = communitiesPanel.getComponent(id);
			if(!((AbstractButton)component).getText().contains("EXPANDED: ")) {
				tb = new JToggleButton("", true);
				tb.setFont(new Font("Arial", Font.PLAIN, 11));
				tb.addActionListener(this);
				// The old button's action command is its text, so the new label is the prefix plus
				// the original description.
				tb.setText("EXPANDED: " + ((JToggleButton)component).getActionCommand());
				tb.setIcon(new MyCheckBoxIcon(id, rgb,false));
				tb.setSelectedIcon(new MyCheckBoxIcon(id, rgb,true));
				tb.setHorizontalAlignment(SwingUtilities.LEFT);
				tb.setForeground(Color.red);
				communitiesPanel.remove(id);
				communitiesPanel.add(tb, id);
				revalidate();
			}
	}

	/**
	 * Returns a stream for the chosen file, or null when the dialog is cancelled or the file
	 * cannot be opened.
	 */
	public FileInputStream inputReader() {
		FileInputStream fis = null;
		JFileChooser locationChooser = new JFileChooser();
		locationChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (locationChooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
			try {
				fis = new FileInputStream(locationChooser.getSelectedFile());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		return fis;
	}

	
	/**
	 * Loads the bundled input by name, falling back to a file chooser if it is not found. The
	 * panel uses 3 neighbours, threshold 10, product calculation and probability metric, and
	 * closing the window exits with status 2.
	 */
	public static void main(String[] args) {
	    final JFrame frame = new JFrame("KeyphraseViz Applet");
	    InputStream in = null;
	    try {
	    	in = NLPUtils.getInputStreamFromURLOrClasspathOrFileSystem("aac_keyphrases_extended_full.out");
	    } catch (IOException e) {
    		JFileChooser locationChooser = new JFileChooser();
			locationChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if (locationChooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
				try {
					in = new FileInputStream(locationChooser.getSelectedFile());
				} catch (FileNotFoundException ei) {
					ei.printStackTrace();
				}
			}
	    }
		final GLPanel glPanel = new GLPanel(
				in, "aac", false, 3, 10, Calculation.PRODUCT, Metric.PROBABILITY, 1200, 1000);
		glPanel.setPreferredSize(new Dimension(1250, 800));
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(2);
            }
        });
        frame.setJMenuBar(glPanel.createMenu());

        frame.add("Center", glPanel);
        frame.pack();
        frame.setVisible(true);
	}

	/**
	 * Implementation of our custom check icon
	 */
	public class MyCheckBoxIcon implements Icon {

		private Color color;
		
		private int width,height;
		
		private int commId;
		
		private boolean checked;

		// check the size of the system default check icon
		MyCheckBoxIcon(int community, Color iconColor, boolean set) {
			commId = community;
			checked = set;
			color = iconColor;
			// Size comes from the current look and feel's check-box icon so the list lines up with
			// ordinary check boxes.
			Icon icon = UIManager.getIcon("CheckBox.icon");
			width = icon.getIconWidth();
			height = icon.getIconHeight();
		}

		/**
		 * Looks up the button at index commId, not the component passed in. When the unchecked
		 * icon is painted for an expanded (red) button, the button returns to its plain label.
		 * Checked icons are a filled square; unchecked ones are an outline plus a colored strip at
		 * the left edge, with the letters of "hidden" drawn beside it when y exceeds 7.
		 */
		public void paintIcon(Component c, Graphics g, int x, int y) {
			final Component component = communitiesPanel.getComponent(commId);
			if(checked==false && component.getForeground() == Color.red) {
				component.setFont(new Font("Arial", Font.PLAIN, 11));
				component.setForeground(Color.DARK_GRAY);
				((JToggleButton)component).setText(((JToggleButton)component).getActionCommand().replace("EXPANDED: ", ""));
				g.drawRect(x + 1, y, width - 2, height - 2);
			}
			g.setColor(color);
			if (checked) {
	            g.fillRect(x, y, width, height);
				c.setBackground(Color.white);
			} else {
				g.drawRect(x + 1, y, width - 2, height - 2);
				if(y>7) {
					g.drawString("h",x - 8,y);
					g.drawString("i",x - 8,y+6);
					g.drawString("d",x - 8,y+12);
					g.drawString("d",x - 8,y+20);
					g.drawString("e",x-0,y+20);
					g.drawString("n",x + 8,y+20);
					g.fillRect(0, 0, width-6, height+800);
				}
				else {
					g.fillRect(0, 0, width-4, height+800);
				}
			}
		}

		public int getCommId () {
			return commId;
		}
		// the size of our custom checkbox icon
		public int getIconWidth() {
			return width;
		}

		public int getIconHeight() {
			return height;
		}
	}

	/*
	 * search filter to find matching results of search key
	 */
	public void searchFilter() {
		int numOfSimpleNodes = vtm.getTotalDocumentSize();
		int numOfTotalNodes = numOfSimpleNodes
				+ this.communityHiddenness.length;
		searchResult = search.getText();
		// Reset first so a search cleared since the last call no longer restricts nodes.
		containingDocIds = null;		// each search starts without the previous one's documents

		String[] searchResultParts = searchResult.toLowerCase().split("\\s|\\p{Punct}");

		boolean searchOr = false, searchAnd = false;
		String okayNode = null;
		int index = 0;
		String previous = "";
		String previousKey = "";
		TreeMap<String, String> sm = new TreeMap<String, String>();
		String strFromDate = fromDate.getText();
		String strToDate = toDate.getText();
		int[] dateFilteredDocIds = null;
		try {
			// A range covering every document becomes null, meaning no date filter; an empty range
			// becomes {-1}, which no node id equals, so nothing passes. The walk needs these ids
			// in ascending order.
			dateFilteredDocIds = vtm.filterForDates(df.parse(strFromDate).getTime(), df.parse(strToDate).getTime());
			if(dateFilteredDocIds.length == numOfSimpleNodes)
				dateFilteredDocIds = null;
			else if(dateFilteredDocIds.length ==0)
				dateFilteredDocIds = new int[] {-1};
		} catch (ParseException pe) {
			pe.printStackTrace();
		}
		// " OR " or " || " between terms, in any case, unions the documents of each term.
		if (searchResult.matches("(?i).* (OR|\\|\\|) .*")) {
			searchOr = true;
			searchResultParts = searchResult.split("(?i) (or|\\|\\|) ");
			Set<Integer> selection = new HashSet<Integer>();
			int indexOR = 0;
			for (String part : searchResultParts) {
				searchResultParts[indexOR++] = part.trim();
				for (int j : vtm.getDocIdsWithKeyphrase(part)) {
					selection.add(j);
				}
			}
			containingDocIds = new int[selection.size()];
			for (int docId : selection) {
				containingDocIds[index++] = docId;
			}
			Arrays.sort(containingDocIds);		// searchFilter walks the ids in ascending order
		}
		// " and " or " && " intersects the document sets of the terms; the first term's set seeds
		// the intersection.
		if (searchResult.matches("(?i).* (and|&&) .*")) {
			searchAnd = true;
			searchResultParts = searchResult.split("(?i) (and|&&) ");
			Set<Integer> selection = new HashSet<Integer>();
			for (int p = 0; p < searchResultParts.length; p++) {
				searchResultParts[p] = searchResultParts[p].trim();
				Set<Integer> actualSelection = new HashSet<Integer>();
				for (int j : vtm.getDocIdsWithKeyphrase(searchResultParts[p])) {
					actualSelection.add(j);
				}
				if (p == 0) {
					selection = actualSelection;
				} else {
					selection.retainAll(actualSelection);
				}
			}
			containingDocIds = new int[selection.size()];
			for (int docId : selection) {
				containingDocIds[index++] = docId;
			}
			Arrays.sort(containingDocIds);		// searchFilter walks the ids in ascending order
		}

		// A plain search uses the whole text as one keyphrase; the merge walk needs this array
		// ascending too, as the OR and AND branches ensure by sorting.
		if (!searchResult.equals("search box") && searchResult.trim().length()>0 && !searchResult.matches("(?i).* (and|&&|OR|\\|\\|) .*")) {
			searchResultParts = searchResult.trim().toLowerCase().split("\\s|\\p{Punct}");	
			containingDocIds = vtm.getDocIdsWithKeyphrase(searchResult);
		}

		if (searchResult.length() > 0 && !searchOr && !searchAnd) {
			System.err.println("search: " + Arrays.toString(searchResultParts));
		}
		if (searchResult.length() > 0 && searchOr) {
			System.err
					.println("searchOr: " + Arrays.toString(searchResultParts));
		}
		if (searchResult.length() > 0 && searchAnd) {
			System.err
					.println("searchAnd: " + Arrays.toString(searchResultParts));
		}
		int nextOkDateId;
		int nextOkPhraseId;
		// Set true when any member document passes; community node ids come after all document
		// ids, so the flags are complete when those nodes are reached.
		boolean[] communityPassing = new boolean[this.communityHiddenness.length];
		int j = 0;
		int k = 0;
		for (int i = 0; i < numOfTotalNodes; i++) {
			Node n = tgPanel.findNode(Integer.toString(i));
			if (n != null) {
				// Document nodes look up their community; community nodes derive it from their id
				// offset.
				int communityOfNode = (i<numOfSimpleNodes? communities[i] : i-numOfSimpleNodes );
				nextOkDateId = (dateFilteredDocIds == null ? i
						: dateFilteredDocIds[j]);
				nextOkPhraseId = i;
				// An empty match list yields -1, so no node passes by index and only the label
				// fallback can show it.
				if(containingDocIds!=null && containingDocIds.length==0) {
					nextOkPhraseId = -1;
				}
				else if(containingDocIds!=null) {
					nextOkPhraseId = containingDocIds[k];
				}
				boolean needToDraw = false;
				// Documents with community -1 keep needToDraw false and are never made visible
				// here.
				if(communityOfNode != -1) {
					communityPassing[communityOfNode] = 
						communityPassing[communityOfNode] //previous value
						|| 
						(nextOkPhraseId == i && nextOkDateId == i);
					if (i<numOfSimpleNodes) {
						needToDraw = !communityCompressedness[communityOfNode]
							&& !this.communityHiddenness[communityOfNode];
					}
					else {
						needToDraw = communityCompressedness[communityOfNode]
								&& !this.communityHiddenness[communityOfNode];
					}
				}
				n.setVisible(nextOkPhraseId == i
						&& nextOkDateId == i
						&& needToDraw);
				// Runs only when the date passes but the keyword index does not, so no label
				// matching happens without an active search.
				if (nextOkPhraseId != i && nextOkDateId == i) {
					if(communityOfNode != -1 && !this.communityHiddenness[communityOfNode]) {
						String[] metaDataParts = n.getLabel().toLowerCase().split("\\s|\\p{Punct}");

						if (!searchOr && !searchAnd) {
							for (int t = 0; t < metaDataParts.length; t++) {
								int matches = 0;
								// Counts consecutive search words matching label words from
								// position t; all must match in order, so "graph layout" matches a
								// label containing "Graph Layout".
								for (int l = 0; matches == l && l < searchResultParts.length && t+matches < metaDataParts.length; l++) {
									if (searchResultParts[l]
											.equals(metaDataParts[t+matches])) {
										matches++;
									}
								}
								if (matches == searchResultParts.length) {
									if(!communityCompressedness[communityOfNode])
									{
										n.setVisible(true);
									}
									communityPassing[communityOfNode] = true;								
									break;

								}
							}
						}
						if (searchOr) {
							for (int t = 0; t < metaDataParts.length; t++) {
								for (String searchPart : searchResultParts) {
									if (searchPart.equals(metaDataParts[t])) {
										if(!communityCompressedness[communityOfNode])
										{
											n.setVisible(true);
										}
										communityPassing[communityOfNode] = true;
										break;
									}
								}
							}
						}
						if (searchAnd) {
							for (int t = 0; t < metaDataParts.length; t++) {
								for (String searchPart : searchResultParts) {
									if (searchPart.equals(metaDataParts[t])) {
										// sm maps each matched search part to the id of the last
										// node whose label had it; sm, previous and okayNode carry
										// over from node to node within one call.
										sm.put(searchPart, n.getID());
										for (Map.Entry<String, String> entry : sm
												.entrySet()) {
											if (entry.getValue() == previous
													&& entry.getKey() != previousKey) {
												okayNode = entry.getValue();
											}
											previous = entry.getValue();
											previousKey = entry.getKey();
										}
										if (n.getID() == okayNode) {
											if(!communityCompressedness[communityOfNode])
											{
												n.setVisible(true);
											}
											communityPassing[communityOfNode] = true;
						        		}
										break;
									}
								}
							}
						}
					}
				}
				// A cursor advances once its id has been reached or passed, but never beyond its
				// last element. With {2, 5}: node 2 matches and moves the cursor to 5, node 5
				// matches and the cursor stays, so node 6 does not match.
				j+=((nextOkDateId <= i && (dateFilteredDocIds == null||j<dateFilteredDocIds.length-1)) ? 1 : 0);
				k+=((nextOkPhraseId <= i && (containingDocIds == null||k<containingDocIds.length-1)) ? 1 : 0);
				if(i >= numOfSimpleNodes) {
					// Community nodes are decided only here, from whether any member passed and
					// whether the community is compressed and not hidden.
					n.setVisible(needToDraw && communityPassing[communityOfNode]);
				}
			}
		}
		try {
			tgPanel.stopDamper();
			tgPanel.updateLocalityFromVisibility();
			tgPanel.repaint();
			tgPanel.resetDamper();
		} catch (TGException tge) {
			tge.printStackTrace();
		}
	}

	/**
	 * Implements Single buttons and also the okButton for search
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		int numOfSimpleNodes = vtm.getTotalDocumentSize();
		if (e.getSource() instanceof JToggleButton) {
			int commIdToFlip = ((MyCheckBoxIcon)((JToggleButton)e.getSource()).getIcon()).getCommId();
			this.communityHiddenness[commIdToFlip]=!this.communityHiddenness[commIdToFlip];
			if(this.communityHiddenness[commIdToFlip] == false && numOfSimpleNodes > BIG_INPUT_SIZE) {
				this.communityCompressedness[commIdToFlip] = true;
			}
		}
		searchFilter();
	}

	/** Shows the about dialog.
	 * */
	public void aboutMenu() {
		JFrame aboutDialog = new JFrame("about...");
		aboutDialog.setSize(290, 150);
		aboutDialog.setLayout(new GridLayout(3,0));
		JLabel title = new JLabel("<html><center>Visualization tool for document collections <br>created at the <b>Sample Institute.<b></center></html>");
		title.setFont(title.getFont().deriveFont(13f));
		JLabel lastUpdate = new JLabel("<html><center>Last update: 2013.12.09</center>");
		lastUpdate.setFont(lastUpdate.getFont().deriveFont(10f));
		JLabel link = new JLabel("<html><center>For further information <font color='blue'><u>click here</u></font></center>");
		link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		final String url = "http://keyphraseviz.example/";
		link.addMouseListener(new MouseAdapter() {
			@Override
		    public void mouseClicked(MouseEvent e) { 
		        if (e.getClickCount() > 0) {
		        	if(Desktop.isDesktopSupported()) {
		        	    Desktop desktop = Desktop.getDesktop();
		        	    try {
							URI uri = new URI(url);
							desktop.browse(uri);
						} 
		        	    catch (IOException | URISyntaxException | UnsupportedOperationException e1) {
								JOptionPane.showMessageDialog(null, new JTextArea(url), "Please, highlight the url", JOptionPane.ERROR_MESSAGE);
							}
		        	}
		        	else {
			    		String osName = System.getProperty("os.name");
			    		try {
			    			if(osName.startsWith("Windows")) {
			    				Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler "+ url);
			    			} else {
			    				String[] browsers = {"firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
			    				String browser = null;
			    				for (int count = 0; count < browsers.length && browser == null; count++)
			    				    if (Runtime.getRuntime().exec( new String[] {"which", browsers[count]}).waitFor() == 0)
			    				        browser = browsers[count];
			    				Runtime.getRuntime().exec(new String[] {browser, url});
			    			}
			    		}
			    		catch(Exception e2) {
			    			final JTextArea textarea = new JTextArea(url);
			    			textarea.setEditable(false);
			    			JOptionPane.showMessageDialog(null, textarea, "Please, highlight the url", JOptionPane.ERROR_MESSAGE);
			    		}
		        	}
		        }
		    }
		});
		aboutDialog.add(title);
		aboutDialog.add(link);
		aboutDialog.setBackground(defaultBackColor);
		aboutDialog.add(lastUpdate);
		aboutDialog.setLocationRelativeTo(getRootPane());
		aboutDialog.setVisible(true);
		aboutDialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}

	/** Shows the reinitialization dialog and rebuilds the panel from the chosen input.
	 * */
	public void initMenu() {
		boolean etalonColoring = false;
		int numOfNeighbors = 3;
		int keyphraseThreshold = 10;
		final JComboBox<Calculation> combo = new JComboBox<Calculation>();
		for (Calculation calculation : Calculation.values()) {
			combo.addItem(calculation);
		}
		combo.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(
					ActionEvent e) {
				System.err.println("Selected Calculation: "
						+ combo.getSelectedItem());
				c = (Calculation) combo.getSelectedItem();
			}
		});
		final JComboBox<Metric> combo2 = new JComboBox<Metric>();
		for (Metric metric : Metric.values()) {
			combo2.addItem(metric);
		}
		combo2.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(
					ActionEvent e) {
				System.err.println("Selected Metric: "
						+ combo2.getSelectedItem());
				m = (Metric) combo2.getSelectedItem();
			}
		});
		JTextField xField = new JTextField(3);
		JTextField yField = new JTextField(3);
		JCheckBox demoInput = new JCheckBox("Demo Input init", true);
		JCheckBox etalonColoringInput = new JCheckBox(
				"etalonColoring", false);

		boolean parseIsOk = false;
		JPanel myPanel = new JPanel();
		myPanel.setLayout(new BoxLayout(myPanel, BoxLayout.Y_AXIS));
		myPanel.setAlignmentX(0.5f);
		myPanel.add(new JLabel("Calculation"));
		myPanel.add(combo);
		myPanel.add(new JLabel("Metric"));
		myPanel.add(combo2);
		myPanel.add(new JLabel(
				"numOfNeighbors(1-10): "));
		myPanel.add(xField);
		myPanel.add(Box.createVerticalBox()); // a spacer
		myPanel
				.add(new JLabel(
						"keyphraseThreshold(1-50): "));
		myPanel.add(yField);
		myPanel.add(demoInput);
		myPanel.add(etalonColoringInput);
		boolean kilep=false;
		// Repeats until the values parse and are in range, or the dialog is cancelled, which sets
		// parseIsOk without building anything.
		while (!parseIsOk || kilep) {
			int result = JOptionPane.showConfirmDialog(null,
					myPanel, "ReInitialize", JOptionPane.OK_CANCEL_OPTION);
			if (result == JOptionPane.OK_OPTION) {
				try {
					numOfNeighbors = Integer
							.parseInt(xField.getText());
					keyphraseThreshold = Integer
							.parseInt(yField.getText());
					parseIsOk = true;
				} catch (Exception e2) {
					parseIsOk = false;
					JOptionPane.showMessageDialog(null,
							"Incorrect values");
				}
			} else {
				parseIsOk = true;
			}

			// Parsed but out-of-range values, such as 12 neighbours, show "Out of limit!" and
			// reopen the dialog.
			if ((numOfNeighbors < 1 || numOfNeighbors > 10
					|| keyphraseThreshold < 1 || keyphraseThreshold > 50)
					&& result == JOptionPane.OK_OPTION && parseIsOk) {
				JOptionPane.showMessageDialog(null,
						"Out of limit!");
				parseIsOk = false;
			}

			if (numOfNeighbors >= 1 && numOfNeighbors <= 10
					&& keyphraseThreshold >= 1 && keyphraseThreshold <= 50
					&& result == JOptionPane.OK_OPTION && parseIsOk) {
				parseIsOk = true;
				System.err.println("numOfNeighbors: "
						+ numOfNeighbors);
				System.err.println("keyphraseThreshold: "
						+ keyphraseThreshold);
				if (etalonColoringInput.isSelected()) {
					etalonColoring = true;
				} else {
					etalonColoring = false;
				}
				// The demo option loads the bundled short input and falls back to a file chooser
				// if it is missing; otherwise the chooser is used directly.
				if (demoInput.isSelected()) {
					try {
						in = NLPUtils.getInputStreamFromURLOrClasspathOrFileSystem("aac_keyphrases_extended_short.out");
					}
					catch (IOException e2) {
						JOptionPane.showMessageDialog(null,
						"Demo input not found!");
						in = inputReader();
					}
				} else {
					in = inputReader();
				}

				// A cancelled chooser leaves in null, and no panel is built.
				if (in != null) {
							try {
								tgPanel.updateLocalityFromVisibility();
								tgPanel.repaint();
								Window w = SwingUtilities
										.getWindowAncestor(tgPanel);
								w.setVisible(false);
							} catch (TGException tge) {
								tge.printStackTrace();
							}
							final GLPanel glPanel = new GLPanel(in, "aac", etalonColoring,
									numOfNeighbors, keyphraseThreshold, c, m, 1200, 1000);
							glPanel.setPreferredSize(new Dimension(1250, 800));
							// Closing frame ends the whole process with status 2.
							frame.addWindowListener(new WindowAdapter() {
								public void windowClosing(WindowEvent e) {
									System.exit(2);
								}
							});
							frame.setJMenuBar(glPanel.createMenu());
							frame.add("Center", glPanel);
							frame.pack();
							frame.setVisible(true);
						}
			}
		}
	}

}
