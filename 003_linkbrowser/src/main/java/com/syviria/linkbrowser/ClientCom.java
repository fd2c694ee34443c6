/*
 * Keeps one TCP line connection to a command server and exposes the most recent line it received.
 * configure sets the host, port and user id and has to run before the constructor, which connects
 * and starts the reading thread. The socket, its streams and the latest command are static, so all
 * instances share them, and terminate closes that shared socket for every instance. Other threads
 * poll getCommand rather than being called back.
 */
package com.syviria.linkbrowser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class ClientCom extends Thread {

	/**
	 * Written by the reader thread and read by polling threads, hence volatile; it holds only the
	 * latest line, so each new line overwrites the one before.
	 */
	private static volatile String incomingCommand = null;
	static boolean remote = false;
	private static boolean playForList = false;
	private static boolean paused = false;
	public static String ipAdr = null;


	//Socket connection

	private boolean connected = false;
	private static PrintWriter  out = null;
	private static BufferedReader in = null;
	private static Socket  socket = null;
	private static String serverSpeak = null;
	private static String userID = null;
	/**
	 * Default for remote hosts; configure switches to 4444 for a null host or for any address
	 * containing "127.0".
	 */
	private static int activePort = 8080; 		// this correspond to the SOCKET port
	
	private ClientCom clientBridge = null;

	/**
	 * Constructor.
	 */

	public ClientCom() {
		connect();
		start();
	}




	public static void configure(String ipAdress,String user){
		System.out.println("remote host is:"+ipAdress);
		if (ipAdress==null) {
			ipAdr = "127.0.0.1";
			activePort = 4444;
			Rem.out("No IP ADRESS suggested. I am using the localhost");
			}
		else{
			ipAdr = ipAdress.indexOf(":") < 0 ? ipAdress : ipAdress.substring(0, ipAdress.indexOf(":"));
			if (ipAdress.indexOf("127.0") > -1) activePort = 4444; // local hosts use the local port
			}
		userID = user;
		Rem.out("It will Connect at :["+ipAdress+"]"+activePort);
		}

	public void run() {
		int n =0;
		Rem.out("connecting ......"+connected);
		if (!connected)connect();
		// After the fifth I/O failure n reaches 5, so the flag is cleared and the loop ends at its
		// next check.
		while (connected) {
			
			// stop after too many connection errors
			if (n>4) {
				connected=false;
				}

			String serverCommand = null;
			try {
				//Waiting to socket incoming String
				boolean endRead = false;
				while (!endRead) {

					// Blocks until a full line arrives; null means the server closed the stream,
					// and it is turned into an IOException so the retry path below handles it.
					serverCommand = in.readLine();
					if (serverCommand!=null) {endRead=true; incomingCommand=serverCommand;
						// the server asks for the user id
						if (serverCommand.equalsIgnoreCase("user?")){
							out.println(userID);
							}
					} else throw new IOException("The server closed the connection.");
				}
							
			} catch (UnknownHostException e) {
				System.err.println("Don't know about host: " + ipAdr);
				n++;
			} catch (IOException e) {
				System.err.println("Couldn't get I/O for the connection to: " + ipAdr+" retry...");
				System.err.println(e);
				n++;
				if (e.toString().indexOf("code=10004")>1){
					terminate();
					stop();
					System.exit(1);
					}

				// reconnect after an I/O error, on a new socket
				terminate();
				connect();
				
				}
			}
		} 
	
	public boolean connected() {
		return connected;
		}

	public void connect() {
		try {
			System.out.println("connecting IN PROCESS....8080.."+ipAdr);
			if (socket==null){
				socket = new Socket(ipAdr, activePort);
				out = new PrintWriter(socket.getOutputStream(), true);
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				connected = true;
				}	
			} catch (Exception e) {
				System.err.println(
					"Couldn't get I/O for the connection to: " + ipAdr
						+ " propably server is not alive");
				connected =false;
		}

	}


	/**
	 * get last getCommand from buffer without removing them
	 */
	public String getCommand() {
		return	incomingCommand;
	}

	public static void terminate() {
					// signal the sever to close now
		if (out!=null){System.out.println("sending server regards");
						out.println("closing....");
					}
		try {
			// With no open socket the NullPointerException is caught and only logged.
			socket.close();
			socket=null;}
			catch(Exception e){
				Rem.out("Socket already closed:"+e.toString());
				}

	}

}
