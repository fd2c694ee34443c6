/*
 * STAND-IN for a web browser's applet viewer, which cannot run here. It runs an applet class in a
 * frame with name=value parameters, a document and code base of the current folder, and an applet
 * context that prints the documents it is asked to show and keeps named streams as files in a
 * folder (the system property appletviewer.streams, by default ./applet-streams).
 */
package appletviewer;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;

@SuppressWarnings("deprecation")
public class AppletViewer implements AppletStub, AppletContext {

	private final Applet applet;

	private final Map<String, String> parameters = new HashMap<String, String>();

	private final File streamFolder = new File(System.getProperty("appletviewer.streams", "applet-streams"));

	/** Makes the applet and hands it this viewer as its stub; name=value arguments are its parameters. */
	public AppletViewer(String className, String... nameValues) throws Exception {
		for (String nameValue : nameValues) {
			parameters.put(nameValue.substring(0, nameValue.indexOf('=')), nameValue.substring(nameValue.indexOf('=') + 1));
		}
		applet = (Applet) Class.forName(className).getDeclaredConstructor().newInstance();
		applet.setStub(this);
	}

	public Applet getApplet() {
		return applet;
	}

	/** Initialises the applet, shows it in a frame and starts it; closing the frame ends it. */
	public JFrame show() {
		applet.init();
		final JFrame frame = new JFrame(applet.getClass().getSimpleName());
		frame.add(applet);
		frame.setSize(900, 700);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
				frame.dispose();
				System.exit(0);
			}
		});
		frame.setVisible(true);
		applet.start();
		return frame;
	}

	/** Stops and destroys the applet. */
	public void close() {
		applet.stop();
		applet.destroy();
	}

	public static void main(String[] args) throws Exception {
		String[] nameValues = new String[args.length - 1];
		System.arraycopy(args, 1, nameValues, 0, nameValues.length);
		new AppletViewer(args[0], nameValues).show();
	}

	// AppletStub
	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		try {
			return new File(".").getCanonicalFile().toURI().toURL();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public URL getCodeBase() {
		return getDocumentBase();
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	// AppletContext
	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target) {
		System.out.println("showDocument: " + url + " " + target);
	}

	public void showStatus(String status) {
		System.out.println("status: " + status);
	}

	public void setStream(String key, InputStream stream) throws IOException {
		streamFolder.mkdirs();
		Files.copy(stream, new File(streamFolder, key).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public InputStream getStream(String key) {
		try {
			return new FileInputStream(new File(streamFolder, key));
		} catch (IOException none) {
			return null;
		}
	}

	public Iterator<String> getStreamKeys() {
		String[] keys = streamFolder.list();
		return java.util.Arrays.asList(keys == null ? new String[0] : keys).iterator();
	}
}
