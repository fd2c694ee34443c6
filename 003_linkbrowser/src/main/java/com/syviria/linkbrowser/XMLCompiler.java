/*
 * Compiles a bracket markup into XML: a proposition is text inside '<' and '>', nested freely, the
 * letter just before '<' picks its kind, and '#' names an element. getContents reads the text; one
 * path builds a DOM tree through the recursive textToXml(StringBuffer, Element) and serializes it
 * with the Xalan serializer, while another passes symbols through
 * PropositionFactory.createXmlSymbol straight into a .xml file inside a chapter element. Parsing
 * state is shared: iText is one cursor moved by every recursion level, and the static bracket
 * counters, text buffer and DOM tree are reset by the compile methods, so one compile must finish
 * before the next starts. errors carries the report back through getErrors or the compile methods'
 * return values.
 */
package com.syviria.linkbrowser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xalan.serialize.Serializer;
import org.apache.xalan.serialize.SerializerFactory;
import org.apache.xalan.templates.OutputProperties;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLCompiler {
  /**
   * One cursor shared by all recursion levels; a nested call leaves it on the '>' it consumed, so
   * the caller resumes after that proposition.
   */
  int iText = 0;             // position in text
  /**
   * Static, so compileFile can build its error snippet from text read by another instance.
   */
  static StringBuffer sb = null;
  static final char PROP_START = '<';  //start of proposition
  static final char PROP_END = '>';    //end of proposition
  /**
   * Cleared at every '>', so a name only applies to the proposition opened before the next close.
   */
  int hashPos = -1;    // position of the last '#', -1 if none
  PropositionFactory propWiz = null;
  /**
   * Static, so toFile serializes whichever tree the latest compileText built, whatever instance
   * built it.
   */
  static Document domTree = null;
  /**
   * In the DOM parser a '<' at index 0 is never read, so text that opens with '<' and is balanced
   * ends with right minus left equal to 1, which compileFile treats as success.
   */
  static int leftBracket = 0;
  static int rightBracket = 0;
  /**
   * Set when a '#' name becomes the element; it tells the matching '>' to attach it to the tree's
   * first child instead of the parent.
   */
  boolean putTopOfDocument = false;
  private String errors = "File compiled No obvious errors";

  /**
   * Appends the platform line separator after each line, so the text ends with one. On a missing
   * or unreadable file the stack trace is printed and what was read so far, possibly nothing, is
   * returned; the finally block closes the reader on both paths.
   */
  private static StringBuffer getContents(File aFile) {
    StringBuffer contents = new StringBuffer();

    BufferedReader input = null;
    try {
      input = new BufferedReader(new FileReader(aFile));
      String line = null;
      while ((line = input.readLine()) != null) {
        contents.append(line);
        contents.append(System.getProperty("line.separator"));
      }
            return contents;
    } catch (FileNotFoundException ex) {
      ex.printStackTrace();
    } catch (IOException ex) {
      ex.printStackTrace();
    } finally {
      try {
        if (input != null) {
          input.close();
        }
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    return contents;
  }

  /**
   * Checks null, existence, plain file and writability in that order, then replaces the whole
   * content; the writer is closed even if write throws.
   */
  private static void setContents(File aFile, String aContents) throws FileNotFoundException, IOException {
    if (aFile == null) {
      throw new IllegalArgumentException("File should not be null.");
    }
    if (!aFile.exists()) {
      throw new FileNotFoundException("File does not exist: " + aFile);
    }
    if (!aFile.isFile()) {
      throw new IllegalArgumentException("Should not be a directory: " + aFile);
    }
    if (!aFile.canWrite()) {
      throw new IllegalArgumentException("File cannot be written: " + aFile);
    }
    Writer output = null;
    try {
      output = new BufferedWriter(new FileWriter(aFile));
      output.write(aContents);
    } finally {
      if (output != null) {
        output.close();
      }
    }
  }


  /*
    A proposition starts with a<
   * @param textBuffer the Text to be parsed in XML format
   * @param xmlDocument the element that receives the parsed propositions
   * @return the element, or null if the text could not be parsed
   */
  public Element textToXml(StringBuffer textBuffer, Element xmlDocument) {
    char cRead;
    String statment; //the sentence we read in String format
    Element prop;
    try { //to catch wrong <> errors
      Rem.out("looking at :<"+leftBracket+","+rightBracket+">");
      statment = new String("");
      // At the top level (iText 0) this plain element collects the text before the first '<';
      // deeper levels replace it below.
      prop = propWiz.createElement("prop");
      // In a nested call iText sits on the '<' that started it, so the char at iText - 1 is the
      // type letter.
      if (iText > 0) { //if not the first letter char
        if (textBuffer.charAt(iText - 1) == 'g') {
          prop = propWiz.createPropotition("group");
        } else {
          prop = propWiz.createPropotition();
        }
        //a '#' names an element that is put at the top of the document
        if (hashPos != -1) {
          // Takes the text after '#' up to the next '>' and keeps the part before its first '<' as
          // the name: "#head<x>" gives s "head<x" and the name "head". A 'g' letter keeps a group
          // instead.
          String s = textBuffer.substring(hashPos + 1, textBuffer.indexOf(">", iText));
          String elName = s.substring(0, s.indexOf("<"));
          if (textBuffer.charAt(iText - 1) == 'g') {
            prop = propWiz.createPropotition("group");
          } else {
            putTopOfDocument = true;
            prop = propWiz.createElement(elName);
          }
        }
        // t gives thesis, o objection, e elaboration, g a group through groupIt, and any other
        // letter justification, so "o<...>" yields an objection.
        if (textBuffer.charAt(iText - 1) == 't')            {
          propWiz.setType(prop, "thesis");
        } else if (textBuffer.charAt(iText - 1) == 'o') {
          propWiz.setType(prop, "objection");
        } else if (textBuffer.charAt(iText - 1) == 'e') {
          propWiz.setType(prop, "elaboration");
        } else if (textBuffer.charAt(iText - 1) == 'g') {
          propWiz.groupIt(prop);
        } else {
          propWiz.setType(prop, "justification");
        }
      }

      // iText is raised before reading, so the last index is still reached but the top call never
      // reads index 0.
      while (iText < textBuffer.length() - 1) {
        iText++;
        cRead = textBuffer.charAt(iText);
        if (cRead == '#') {
          hashPos = iText;
        }
        if (cRead == PROP_START) {
          leftBracket++;
          Rem.out(":next element:<"+leftBracket+","+rightBracket+">");
          // The nested call consumes its proposition through its '>' and returns the element
          // passed in, so prop remains this level's element.
          prop = textToXml(textBuffer, prop);
          Rem.out("back again :<"+leftBracket+","+rightBracket+">");
        } else if (Character.isLetterOrDigit(cRead)
                         || cRead == '.' || cRead == ',' || cRead == '?'
                         || cRead == '!' || cRead == '+' || cRead == '-'
                         || cRead == ')' || cRead == '(' || cRead == '"'
                         || cRead == ':' || cRead == ' ') {
          // the character before a '<' is the type letter, not text
          if (iText + 1 < textBuffer.length() && textBuffer.charAt(iText + 1) != '<') {
            // Characters outside the listed set, such as '#', tabs or line separators, never reach
            // the text.
            statment += cRead;
          }
        } else if (cRead == PROP_END) {
          // A '>' ends this level: the text is stored unless the group attribute is "arguments",
          // the element is attached, and the parent is returned so the caller continues after it.
          rightBracket++;
          hashPos = -1;
          Rem.out(":end of statment:"+statment+"for prop:"+prop.getAttribute("group"));
          if (!prop.getAttribute("group").equals("arguments")) {
            propWiz.setText(prop, statment);
          } else Rem.out("argoumentssssssssssssssssssssssssssssssssssssss");
          if (putTopOfDocument) {
            putTopOfDocument = false;
            // Named elements go under the first child of the factory's own tree, not under the
            // parent.
            PropositionFactory.domTree.getFirstChild().appendChild(prop);
          } else {
            xmlDocument.appendChild(prop);
          }
          return xmlDocument;
        }

      }

      // Reached only when the text ends without a closing '>' for this level.
      Rem.out("telos");
      return xmlDocument;
    }
    catch (Exception e) {

      e.fillInStackTrace();

      // The snippet holds up to 20 characters before the cursor: iText 35 shows characters 15 to
      // 34. Returning null leaves the caller's prop null.
      int partl = 0;
      if (iText > 20) {
        partl = iText - 20;
      }
      errors = "error at:["+textBuffer.substring(partl, iText)+"].There is a problem some where";
      Rem.out("errors:" + errors);

      return null;
    }
  }

  /**
   * Builds XML text without a DOM: a '#' run through the next '>' becomes one symbol and i jumps
   * to that '>'; a '<' becomes a symbol of type letter plus '<' when that letter is g, o, e or t,
   * else '<' alone; a '<' at index 0 is only counted.
   */
  public StringBuffer textToXml(StringBuffer textBuffer) {
    StringBuffer xmlstring = new StringBuffer("");

    for (int i = 0; i < textBuffer.length(); i++) {
      if (textBuffer.charAt(i) == '#') {
        xmlstring.append(propWiz.createXmlSymbol(textBuffer.substring(i, textBuffer.indexOf(">", i) + 1)));
        i = textBuffer.indexOf(">", i);
      } else if (textBuffer.charAt(i) == PROP_START) {
        leftBracket++;
        if (i > 0) {
          if (textBuffer.charAt(i - 1) == 'g' || textBuffer.charAt(i - 1) == 'o' ||
              textBuffer.charAt(i - 1) == 'e' || textBuffer.charAt(i - 1) == 't') {
            xmlstring.append(propWiz.createXmlSymbol(textBuffer.substring(i - 1, i+ 1)));
          } else xmlstring.append(propWiz.createXmlSymbol(new StringBuffer().append(textBuffer.charAt(i)).toString()));
        }

      } else if (textBuffer.charAt(i) == PROP_END) {
        rightBracket++;
        xmlstring.append(propWiz.createXmlSymbol(new StringBuffer().append( textBuffer.charAt(i) ).toString()));
      } else {
        // Any character followed by '<' is dropped, even a non-type letter, so "x<" emits only the
        // '<' symbol; the last character has no successor and is copied.
        if (i < textBuffer.length() - 1) {
          if (textBuffer.charAt(i + 1) != '<') // the type letter before '<' is part of the symbol
            xmlstring.append(textBuffer.charAt(i));
        } else {
          xmlstring.append(textBuffer.charAt(i));
        }
      }

    }
    return xmlstring;

  }

  /**
   * Same translation as the StringBuffer version, written through StringFileWriter between chapter
   * tags and closed at the end.
   */
  public void textToXml(StringBuffer textBuffer,String file) {
    StringFileWriter xmlstring = new StringFileWriter(file);
    // Second character, or empty for texts shorter than two; it is only printed with the index of
    // the first '>'.
    String ss=textBuffer.length() > 1 ? textBuffer.substring(1,2) : "";
    System.out.println("ss="+ss+" j:"+textBuffer.indexOf(">",0));
    xmlstring.append("<chapter>");
    for (int i = 0; i < textBuffer.length(); i++) {
      if (textBuffer.charAt(i) == '#') {
        xmlstring.append(propWiz.createXmlSymbol(textBuffer.substring(i, textBuffer.indexOf(">", i) + 1)));
        i = textBuffer.indexOf(">", i);
      } else if (textBuffer.charAt(i) == PROP_START) {
        leftBracket++;
        if (i > 0) {
          if (textBuffer.charAt(i - 1) == 'g' || textBuffer.charAt(i - 1) == 'o' ||
              textBuffer.charAt(i - 1) == 'e' || textBuffer.charAt(i - 1) == 't') {
            xmlstring.append(propWiz.createXmlSymbol(textBuffer.substring(i - 1, i+ 1)));
          } else xmlstring.append(propWiz.createXmlSymbol(new StringBuffer().append(textBuffer.charAt(i)).toString()));
        }

      } else if (textBuffer.charAt(i) == PROP_END) {
        rightBracket++;
        xmlstring.append(propWiz.createXmlSymbol(new StringBuffer().append( textBuffer.charAt(i) ).toString()));
      } else {
        if (i < textBuffer.length() - 1) {
          if (textBuffer.charAt(i + 1) != '<') // the type letter before '<' is part of the symbol
            xmlstring.append(textBuffer.charAt(i));
        } else {
          xmlstring.append(textBuffer.charAt(i));
        }
      }

    }
    xmlstring.append("</chapter>");
    xmlstring.close();
  }

  /*
  * Serializes the DOM tree to the given file
   */
  private void toFile(String fileName) {
    // Failure sets errors to a message starting with "Writing", which compileFile tests;
    // try-with-resources closes the stream.
    try (FileOutputStream fos = new FileOutputStream(fileName)) {
      Serializer serializer = SerializerFactory.getSerializer(OutputProperties.getDefaultMethodProperties("xml"));
      serializer.setOutputStream(fos);
      serializer.asDOMSerializer().serialize(domTree);

    } catch (Exception ioe) {
      errors = "Writing to file " + fileName + " failed.";
      Rem.out(errors);
    }
  }

  /**
   * Failures only go to Rem.out and errors stays unchanged.
   */
  private void toFile(String fileName, StringBuffer xmlsBuffer) {
    try {
      FileOutputStream fos = new FileOutputStream(fileName);
      fos.write(xmlsBuffer.toString().getBytes(StandardCharsets.UTF_8));

      fos.close();

    } catch (Exception ioe) {
      Rem.out("Writing to file " + fileName + " failed.");
    }
  }

  public void compileText(String file) {
    // Reset first so a report from an earlier run on this instance is not kept.
    errors = "File compiled No obvious errors";
    try {
      DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder dBuilder = dFactory.newDocumentBuilder();
      // create a DOM document object
      domTree = dBuilder.newDocument();
    }
    catch (Exception e) {}

    // The counters are static, so they are zeroed before each parse.
    leftBracket = 0;
    rightBracket = 0;
    propWiz = new PropositionFactory(domTree);
    Element e = propWiz.createPropotition();
    propWiz.setText(e, "test");
    iText = 0;
    // The chapter element becomes the document element, the root the parse below fills.
    Element xmlBuffer = domTree.createElement("chapter");
    domTree.appendChild(xmlBuffer);
    File textFile = new File(file);
    sb = getContents(textFile);
    textToXml(sb, domTree.getDocumentElement());
    Rem.out("left:" + leftBracket + " right:" + rightBracket + " pos:" + iText);
    // This bracket report replaces any parse error set during textToXml.
    errors = "Brackets,left:" + leftBracket + " right:" + rightBracket + " pos:" + iText;
  }

  public String compileTextToXML(String file) {
    // No-argument factory: this path emits text symbols and builds no DOM.
    propWiz = new PropositionFactory();

    errors = "File compiled No obvious errors";

    File textFile = new File(file);
    sb = getContents(textFile);
    leftBracket = 0;
    rightBracket = 0;

    // A final dot segment with no dot, slash or backslash is replaced: "poetics.txt" becomes
    // "poetics.xml", while a path dir.v2\notes has no extension and gets ".xml" appended.
    textToXml(sb,file.replaceAll("\\.[^.\\\\/]*$", "")+".xml");		// the extension of the file name, if any, becomes .xml
    Rem.out("left:" + leftBracket + " right:" + rightBracket + " pos:" + iText);
    errors = "Brackets,left:" + leftBracket + " right:" + rightBracket;
    return errors;
  }

  /**
   * Like compileText(String), but counters and errors are not reset and the text goes into a local
   * buffer, leaving the static sb as it was.
   */
  public void compileText(File textFile) {
    try {
      DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder dBuilder = dFactory.newDocumentBuilder();
      // create a DOM document object
      domTree = dBuilder.newDocument();
    }
    catch (Exception e) {}

    propWiz = new PropositionFactory(domTree);

    Element e = propWiz.createPropotition();
    propWiz.setText(e, "test");

    iText = 0;
    Element xmlBuffer = domTree.createElement("chapter");
    domTree.appendChild(xmlBuffer);
    StringBuffer sb = getContents(textFile);
    textToXml(sb, xmlBuffer);
  }

  public String compileFile(String textFile, String xmlFile) throws IOException
  {
    try
    {
      // A fresh instance compiles; because the counters and domTree are static, the checks below
      // and toFile see its results.
      XMLCompiler xc = new XMLCompiler();
      xc.compileText(textFile);
      xc.toFile(xmlFile);
      // unbalanced brackets or a failed write: the report of the instance that compiled
      if (rightBracket - leftBracket != 1 || xc.errors.startsWith("Writing")) return xc.errors;

    } catch (Exception e) {
      e.printStackTrace();
      // The snippet uses this instance's cursor on the static sb, taking up to 10 characters
      // before it.
      int partl = iText;
      if (partl > 10) partl = iText - 10;
      errors = "error at:["+sb.substring(partl, iText)+"].There is a problem some where";
    }

    // When the difference is 1, this instance's own errors text, not xc's, gets ".OK" appended.
    if (rightBracket - leftBracket == 1) errors += ".OK";
    return errors;
  }

  public String getErrors() {
    return errors;
  }

  public static void main(String[] aArguments) throws IOException {
    XMLCompiler xc = new XMLCompiler();
    // Output goes to the same path with .xml in place of .txt.
    xc.compileTextToXML("c:\\ARGUMENTVISIO\\arxe\\poetics.txt");
  }
}
