/*
 * A panel that attaches itself as a key listener to the TGPanel it is given. It prints each typed
 * character, and prints a message whenever a key is pressed with Control held.
 */
package com.syviria.graphlayout.interaction;

import com.syviria.graphlayout.TGPanel;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class UsingKeyListener extends TGPanel implements KeyListener
{

	private static final long serialVersionUID = -2384223253767765247L;
	private char c = 'e';
	private TGPanel tgPanel; 
	
	boolean rect1Clicked = false;

	public UsingKeyListener(TGPanel tgp)
	{
		super();
		tgPanel = tgp;
		
		System.out.println("UsingListener started");
 
		tgPanel.setPreferredSize(new Dimension());
		 
		tgPanel.addKeyListener(this);
		
	}
	
	@Override
	public void addNotify()
	{
	    super.addNotify();
	    requestFocus();
	}
	
	public void output()
	{
		System.out.println("Key: "+c);
	}
	
	@Override
	public void keyPressed(KeyEvent e)
	{
		if(e.isControlDown()) {
		    System.out.println("CONTROL");
		}
		
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
		
	}

	@Override
	public void keyTyped(KeyEvent e)
	{
		// Keeps the last typed character so output() can print it; until a key is typed the field
		// holds 'e'.
		c= e.getKeyChar();
		output();

	}

	 
}
