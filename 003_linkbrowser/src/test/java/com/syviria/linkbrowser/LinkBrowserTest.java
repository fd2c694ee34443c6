/*
 * Runs LinkBrowserApplet in an applet viewer on a small bracket outline written to a temporary
 * folder. The tests check the compiled XML, the graph built from it, and how node clicks,
 * session-server lines over a loopback socket and page messages move the browser. Lower-level
 * tests call XMLCompiler, PropositionFactory and Counter directly on tiny inputs.
 */
package com.syviria.linkbrowser;

import static org.junit.Assert.*;

import appletviewer.AppletViewer;

import com.syviria.graphlayout.Node;
import com.syviria.graphlayout.TGPanel;
import com.syviria.graphlayout.graphelements.GraphEltSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.awt.Point;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

public class LinkBrowserTest {

	/**
	 * "<" opens a proposition, an optional letter before it sets the kind, and ">" closes it. The
	 * eight propositions are numbered id:00 to id:07 in order: id:00 is the outer Poetics, id:04
	 * is the objection, id:05 its elaboration, and id:06 the group holding id:07.
	 */
	static final String ARGUMENT = "<Poetics t<Poetry imitates life j<Imitation is natural to man j<Children learn by imitation>> "
			+ "o<Imitation is twice removed e<The painter copies the bed>> g<j<Tragedy purges pity>>>>";

	/**
	 * Each call uses a new directory, so the .xml compiled beside the outline never collides with
	 * another test's file.
	 */
	static File argument(String text) throws Exception {
		File dir = Files.createTempDirectory("argument").toFile();
		File txt = new File(dir, "poetics.txt");
		Files.write(txt.toPath(), text.getBytes());
		return txt;
	}

	static LinkBrowserApplet browser(String... parameters) throws Exception {
		LinkBrowserApplet applet = (LinkBrowserApplet) new AppletViewer("com.syviria.linkbrowser.LinkBrowserApplet", parameters).getApplet();
		applet.init();
		return applet;
	}

	static TGPanel panel(LinkBrowserApplet applet) throws Exception {
		// The browser is the content pane's first component; its tgPanel is public.
		TGLinkBrowser browser = (TGLinkBrowser) applet.getContentPane().getComponent(0);
		return browser.tgPanel;
	}

	/**
	 * Polls up to 100 times at 50 ms (about five seconds), flushing the event queue each time,
	 * then asserts once more so that a timeout fails.
	 */
	static void await(BooleanSupplier condition) throws Exception {
		for (int wait = 0; wait < 100 && !condition.getAsBoolean(); wait++) {
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> { });
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void showsTheArgumentAroundTheFirstPropositionAndFollowsClicks() throws Exception {
		File txt = argument(ARGUMENT);
		TGPanel tgPanel = panel(browser("initialXmlFile=" + txt.getPath()));
		assertTrue(new File(txt.getParent(), "poetics.xml").exists());
		assertEquals(8, tgPanel.getNodeCount());
		assertEquals("Poetics", tgPanel.findNode("id:00").getText());		// the outer bracket carries the title
		assertEquals("Poetry imitates life", tgPanel.findNode("id:01").getText());
		// With radius 1 around id:00 only its direct children show, so id:01 is visible and id:02,
		// two links away, is hidden.
		assertEquals(tgPanel.findNode("id:00"), tgPanel.getSelect());
		assertTrue(tgPanel.findNode("id:01").isVisible());
		assertFalse(tgPanel.findNode("id:02").isVisible());
		Node thesis = tgPanel.findNode("id:01");
		thesis.getMouseListeners()[0].mouseClicked(null);
		assertEquals(thesis, tgPanel.getSelect());
		// After the click, id:02 is one link from the thesis and shows, while id:03 is two links
		// away and stays hidden.
		assertTrue(tgPanel.findNode("id:02").isVisible() && !tgPanel.findNode("id:03").isVisible());
	}

	@Test
	public void theBracketReportOpensWholeAtTheTopOfTheShownMap() throws Exception {
		AppletViewer viewer = new AppletViewer("com.syviria.linkbrowser.LinkBrowserApplet", "initialXmlFile=" + argument(ARGUMENT).getPath());
		JFrame frame = viewer.show();
		try {
			TGPanel tgPanel = panel((LinkBrowserApplet) viewer.getApplet());
			ErrorReport report = (ErrorReport) Arrays.stream(tgPanel.getComponents()).filter(c -> c instanceof ErrorReport).findFirst().get();
			await(report::isVisible);
			SwingUtilities.invokeAndWait(() -> { });		// showDialog places the report after showing it
			// The report sits centred across the panel, 10 pixels from the top.
			assertEquals(new Point((tgPanel.getWidth() - report.getWidth()) / 2, 10), report.getLocation());
			assertTrue(report.getX() >= 0);
		} finally {
			frame.dispose();
		}
	}

	@Test
	public void theSessionServerMovesTheBrowser() throws Exception {
		try (ServerSocket server = new ServerSocket(4444, 1, InetAddress.getLoopbackAddress())) {
			LinkBrowserApplet applet = browser("initialXmlFile=" + argument(ARGUMENT).getPath(), "session=s1", "remotehost=127.0.0.1:4444");
			TGPanel tgPanel = panel(applet);
			try (Socket socket = server.accept()) {
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
				// The server asks "user?" and the client answers with its session id.
				out.println("user?");
				assertEquals("s1", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
				out.println("id:03");
				await(() -> tgPanel.getSelect() == tgPanel.findNode("id:03"));
				// In detail around id:03, id:05 is four links away (id:03, id:02, id:01, id:04,
				// id:05) and stays hidden until the overview command.
				assertFalse(tgPanel.findNode("id:05").isVisible());
				out.println("c:overview");
				await(() -> tgPanel.findNode("id:05").isVisible());
				out.println("c:detail");
				await(() -> !tgPanel.findNode("id:05").isVisible());
			}
		}
	}

	@Test
	public void aServerCommandReachesTheBrowserOnceAndAClosedConnectionEndsTheClient() throws Exception {
		// Waits for client threads left by earlier tests, so that the port is free and their lines
		// cannot reach this listener.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof ClientCom) thread.join(5000);		// an earlier test's client
		}
		// The test server still listens on 4444, so that is the port used when remotehost names
		// none.
		ClientCom.configure("127.0.0.1", "s2");		// a host without a port
		try (ServerSocket server = new ServerSocket(4444, 1, InetAddress.getLoopbackAddress())) {
			ComListener listener = new ComListener(true);
			List<Object> told = new CopyOnWriteArrayList<Object>();
			listener.addObserver((source, command) -> told.add(command));
			try (Socket socket = server.accept()) {
				new PrintWriter(socket.getOutputStream(), true).println("c:overview");
				Thread.sleep(1800);
				// After 1.8 seconds the observer has been told the command exactly once.
				assertEquals(Arrays.asList("c:overview"), told);
			}
			server.close();
			// Closing the server socket must end the client thread within five seconds.
			ClientCom client = listener.cc;
			client.join(5000);
			assertFalse(client.isAlive());
		}
	}

	@Test
	public void thePagesMessageGoesToThatPropositionAndDestroyClearsTheGraph() throws Exception {
		LinkBrowserApplet applet = browser("initialXmlFile=" + argument(ARGUMENT).getPath());
		// The page message "04" selects id:04.
		applet.getMessage("04");
		assertEquals("Imitation is twice removed", panel(applet).getSelect().getText());
		applet.destroy();		// the host goes on
		assertEquals(0, panel(applet).getNodeCount());
	}

	@Test
	public void anUnreadableFileLeavesTheGraphEmpty() throws Exception {
		// A path that cannot be read leaves no nodes and a FileDialog whose label is wide enough
		// for its whole text.
		TGPanel tgPanel = panel(browser("initialXmlFile=/no/such/argument.xml"));
		assertEquals(0, tgPanel.getNodeCount());
		FileDialog fileDialog = (FileDialog) Arrays.stream(tgPanel.getComponents()).filter(c -> c instanceof FileDialog).findFirst().get();
		JLabel message = (JLabel) fileDialog.getContentPane().getComponent(0);
		assertTrue(message.getText(), message.getPreferredSize().width <= message.getWidth());	// readable whole
	}

	@Test
	public void mainCompilesTheFileItsLiteralPathNames() throws Exception {
		// main takes no arguments and uses these literal names. Where backslash is not a path
		// separator, each is a single odd file name in the working directory.
		File txt = new File("c:\\ARGUMENTVISIO\\arxe\\poetics.txt"), xml = new File("c:\\ARGUMENTVISIO\\arxe\\poetics.xml");
		Files.write(txt.toPath(), "t<A o<B> #title<Poetics>>".getBytes());
		try {
			XMLCompiler.main(new String[0]);
			String written = new String(Files.readAllBytes(xml.toPath()));
			assertTrue(written, written.startsWith("<chapter><prop type=\"thesis\"><title><text>A"));
			assertTrue(written, written.contains("<prop type=\"objection\"><title><text>B</text></title></prop> <title>Poetics</title>"));
			assertTrue(written, written.trim().endsWith("</chapter>"));
			// Parsing proves the output is well-formed XML, both with a # element and without the
			// outer bracket.
			DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);		// nothing after a # element is lost
			Files.write(txt.toPath(), "t<A o<B>>".getBytes());		// balanced, without the outer bracket
			XMLCompiler.main(new String[0]);
			DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
		} finally {
			txt.delete();
			xml.delete();
		}
	}

	@Test
	public void theTextCompilerWritesUtf8BesideAFileInADottedFolder() throws Exception {
		// A folder with a dot in its name checks that only the extension is swapped. The Greek and
		// French text must come back intact, so the compiler reads and writes UTF-8.
		File dir = new File(argument("").getParentFile(), "arxe.v2");
		dir.mkdir();
		File txt = new File(dir, "poetics.txt");
		Files.write(txt.toPath(), "t<Ποιητική o<Poème>>".getBytes(StandardCharsets.UTF_8));
		new XMLCompiler().compileTextToXML(txt.getPath());
		String text = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir, "poetics.xml")).getDocumentElement().getTextContent();
		assertEquals("Ποιητική Poème", text.trim());
	}

	@Test
	public void compileFileWritesTheTreeAndCountsTheBrackets() throws Exception {
		File txt = argument(ARGUMENT);
		String xml = txt.getPath().replace(".txt", ".xml");
		// Balanced input gives the OK report. Unbalanced input gives the bracket report instead,
		// and an output path in a missing folder gives the writing-failed message.
		assertEquals("File compiled No obvious errors.OK", new XMLCompiler().compileFile(txt.getPath(), xml));
		String written = new String(Files.readAllBytes(new File(xml).toPath()));
		assertTrue(written, written.contains("<prop type=\"objection\"><prop type=\"elaboration\"><title><text>The painter copies the bed</text>"));
		assertTrue(written.contains("<prop group=\"arguments\"><prop type=\"justification\">"));
		File unbalanced = argument("<A o<B>");
		assertEquals("Brackets,left:1 right:1 pos:7", new XMLCompiler().compileFile(unbalanced.getPath(), xml).trim());
		String noFolder = new File(txt.getParent(), "no/such.xml").getPath();
		assertEquals("Writing to file " + noFolder + " failed.", new XMLCompiler().compileFile(txt.getPath(), noFolder));
	}

	@Test
	public void eachBracketSymbolBecomesItsElement() {
		PropositionFactory factory = new PropositionFactory();
		// Only the bare "<" opens without closing a title; every prefixed symbol first closes the
		// open title text. A "#name<...>" symbol becomes an element with that name.
		assertEquals("<prop><title><text>", factory.createXmlSymbol("<"));
		assertEquals("</text></title><prop><title><text>", factory.createXmlSymbol("j<"));
		assertEquals("</text></title><prop type=\"objection\"><title><text>", factory.createXmlSymbol("o<"));
		assertEquals("</text></title><prop type=\"elaboration\"><title><text>", factory.createXmlSymbol("e<"));
		assertEquals("</text></title><prop type=\"thesis\"><title><text>", factory.createXmlSymbol("t<"));
		assertEquals("</text></title><prop group=\"arguments\">", factory.createXmlSymbol("g<"));
		assertEquals("</prop>", factory.createXmlSymbol(">"));
		assertEquals("<name>Aristotle</name>", factory.createXmlSymbol("#name<Aristotle>"));
	}

	@Test
	public void counterLinesTheDeepestLevelUpUnderItsParents() throws Exception {
		TGPanel tgPanel = new TGPanel();
		tgPanel.stopForGood();
		for (String id : new String[] {"p", "a", "b", "q", "c"}) {
			tgPanel.addNode(new LBNode(id, id, "thesis"));
		}
		Counter counter = new Counter(100);
		counter.storeNodeChild("p", "a", "1.0");
		counter.storeNodeChild("p", "b", "1.0");
		counter.storeNodeChild("q", "c", "1.0");
		GraphEltSet ges = tgPanel.getCompleteEltSet();
		// With step 100, the deepest level holds three children, centred as -150, -50 and 50. Each
		// parent is then centred over its children: p at the mean of -150 and -50, which is -100,
		// and q over c at 50.
		counter.shortNodes(ges);
		assertEquals(-150, ges.findNode("a").nodeX, 0);		// the floor is three steps wide, centred
		assertEquals(-50, ges.findNode("b").nodeX, 0);
		assertEquals(-100, ges.findNode("p").nodeX, 0);		// centred over its children
		assertEquals(50, ges.findNode("c").nodeX, 0);
		assertEquals(50, ges.findNode("q").nodeX, 0);
	}
}
