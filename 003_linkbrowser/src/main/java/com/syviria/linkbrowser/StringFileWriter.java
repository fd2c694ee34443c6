package com.syviria.linkbrowser;

import java.io.FileOutputStream;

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
			for(int i=0;i<xmlsBuffer.length();i++){
				fos.write(xmlsBuffer.charAt(i));
			}
		}
		catch (Exception ioe){
			Rem.out("Writing to file failed:"+ioe.toString());
		}
	}

	public void append(char xmlc){
		try {
			fos.write(xmlc);
		}
		catch (Exception ioe){
			Rem.out("Writing to file failed:"+ioe.toString());
		}
	}
}
