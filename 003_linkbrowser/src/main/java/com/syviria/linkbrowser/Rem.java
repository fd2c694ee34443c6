package com.syviria.linkbrowser;

import java.io.PrintWriter;

public class Rem {

	static PrintWriter screen = new PrintWriter(System.out,true);
	
	// prints a line to standard output
	static void out(String info){
		screen.println(info);
		
		}
		
}
