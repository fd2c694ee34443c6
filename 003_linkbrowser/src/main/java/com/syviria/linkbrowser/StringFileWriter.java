/*
 * Writes strings and characters to a file as UTF-8 bytes, unbuffered, and only logs failures. The
 * stream is static, so each new writer redirects the appends of every instance to its own file.
 */
package com.syviria.linkbrowser;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class StringFileWriter {
	
	
	public static FileOutputStream fos = null;
	
	public StringFileWriter(String fileName){
		try {
			fos = new FileOutputStream(fileName);
		}
		catch (Exception ioe){
			Rem.out("Writing to file "+fileName+" failed.");
		}
	}
  
	public void close(){
		try{
			fos.close();
		}catch (Exception E){}
	}
	
	public void append(String xmlsBuffer){
		try {
			fos.write(xmlsBuffer.getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception ioe){
			Rem.out("Writing to file failed:"+ioe.toString());
		}
	}

	public void append(char xmlc){
		try {
			fos.write(String.valueOf(xmlc).getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception ioe){
			Rem.out("Writing to file failed:"+ioe.toString());
		}
	}
}
