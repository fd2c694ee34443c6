package com.syviria.linkbrowser;

import java.util.Observable;

/**
 * Checks the incoming command coming from ClientCom and sees if it is new,
 * then informs all registered observers.
 *
 */
public class ComListener extends Observable{

	ClientCom cc = null;
	String lastCommand = "";
	private boolean onLine = true;
	
	public ComListener(boolean live){
		
		// live or for demo without a connection
		onLine=live;
		if (onLine){
			
			// The clientCom runs independently and does not have any visual actions
			// it passes whatever it receives in their parent instance of 'incomingCommand'
			if (cc==null)cc = new ClientCom();
			
			// therefore this runnable running as thread
			Thread t = new Thread(){
				public void run() {
					// start endless loop for listening to the strings
					// looping every 0.5 seconds checking the incomingCommand String from ClientCom
					while (true) {
								try{		
									Thread.currentThread().sleep(500);
									String c = cc.getCommand();
									if (c == null) continue;		// nothing received yet
								
									if (c.indexOf("id") > -1 && !lastCommand.equals(c)){
									
										Rem.out("Server said:"+c);
										// inform the observers about the new node command
										setChanged();
										notifyObservers(c);
										lastCommand=c;
										}
									// overview/detail commands are forwarded once each time they come
									if ((c.equals("c:overview") || c.equals("c:detail")) && !lastCommand.equals(c)){
										setChanged();
										notifyObservers(c);
										lastCommand=c;
										}
									} 
								
								catch(Exception e){
									}}
						}};
						t.start();

			}// end if is online
		} //EOCONST
	
	public void  inform(String s){
		setChanged();
		notifyObservers(s);
		}

	
	}
