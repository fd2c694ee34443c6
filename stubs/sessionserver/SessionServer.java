/*
 * STAND-IN for the session server that moves every argument browser of a session to the same
 * proposition. It listens on 127.0.0.1 (port 4444, the port ClientCom uses for a local host, or
 * the first argument), asks each browser that connects "user?", prints the user id it answers,
 * then sends each line typed on standard input (id:03, c:overview, c:detail) to the browsers.
 */
package sessionserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 4444;
		final List<PrintWriter> browsers = new CopyOnWriteArrayList<PrintWriter>();
		final ServerSocket server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
		System.out.println("session server on 127.0.0.1:" + port);
		Thread accepting = new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					out.println("user?");
					browsers.add(out);
					new Thread(() -> {
						try {
							for (String line; (line = in.readLine()) != null;) {
								System.out.println("user: " + line);
							}
						} catch (IOException closed) {
						}
						browsers.remove(out);
					}).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		accepting.setDaemon(true);
		accepting.start();
		BufferedReader typed = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = typed.readLine()) != null;) {
			for (PrintWriter browser : browsers) {
				browser.println(line);
			}
		}
		server.close();
	}
}
