package com.syviria.linkbrowser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PropositionFactory
{

	final static String OBJECTION = "objection" ;
	final static String THESIS = "thesis" ;
	final static String ELABORATION = "elaboration" ;
	final static String JUSTIFICATION = "justification" ;
	final static String ARGUMENT_GROUP = "group" ;
	private static boolean titleOpen= false; 
	
	static Document domTree = null;

	private Element prop = null;

	public String typeOfGroup = "arguments";

	
	public PropositionFactory(Document dom)
	{
		// The DOM object is shared by all instances
		domTree=dom;
	}

	public PropositionFactory()
	{
		titleOpen = false;
	}
	
	public Element createPropotition()
	{
		prop  = domTree.createElement("prop") ;
		return prop;
	}

	
	/**
	 * Create Element interpreting the typical Bracket language
	 * @param anotation bracket symbol
	 * @return xml text for the symbol
	 */
	public String createXmlSymbol(String anotation)
	{	
		String element="";
		
		// inspect if such element is in conflict with an open tag.
		if (anotation.charAt(0)=='#')
		{
			// This rare situation happens if : 
			// - a thesis has to follow immediated after a justification block
			// - Due to the similar character claims in the Bracket language
			// a mistake occurs, that has to be cured with the following simple way 
			element+="<"+anotation.substring(1,anotation.indexOf("<"))+">"; // create open tag
			element +=	anotation.substring(anotation.indexOf("<") + 1,	anotation.indexOf(">"));
			element+="</"+anotation.substring(1,anotation.indexOf("<"))+">"; // create close tag 
			return element;
		}

		// the '<' - claim has to deal with first semantically the
		// PREVIOUS tag and then syntactically with ITS OWN tag
		if (titleOpen) {
			element += "</text></title>";
			titleOpen=false;
			}
		
		
	
		// <  //-> THESIS
		if (anotation.equals("<"))	{
			element += "<prop><title><text>"; // thesis
			titleOpen=true;
			}

		// j< //-> JUSTIFICATION
		if (anotation.equals("j<")){
			element += "<prop><title><text>"; // justification
			titleOpen=true;
			}

		// o< //-> OBJECTION
		if (anotation.equals("o<")){
			element += "<prop type=\"objection\"><title><text>"; 
			titleOpen=true;
			}

		// e< //-> ELABORATION
		if (anotation.equals("e<")){
			element += "<prop type=\"elaboration\"><title><text>";
			titleOpen=true;
			}

		// t< //-> THESIS on the LOWER level
		if (anotation.equals("t<")){
			element += "<prop type=\"thesis\"><title><text>"; 
			titleOpen=true;
			}

		// g<  //-> ARGUMENT GROUPS
		if (anotation.equals("g<")) {
			element += "<prop group=\"arguments\">"; 
			}
		
		
		// > -> close the proposition
		if (anotation.equals(">")){
			element += "</prop>"; 
		}

		return element;

	}

	public Element createElement(String elementName)
	{	Rem.out("element name:"+elementName);
		prop  = domTree.createElement(elementName) ;
		return prop;
	}

	public void addElement(Element el){
		domTree.getDocumentElement().appendChild(el);
		}


	public Element createPropotition(String type)
	{	
		// constructs the most top container

		
		Element title = null;
		Element text = null;

		prop  = domTree.createElement("prop") ;
		
		if (type.equals(ARGUMENT_GROUP)){
			prop.setAttribute("group","arguments");
			}
		else{
			prop.setAttribute("type",type);
			title  = domTree.createElement("title") ;
			text = domTree.createElement("text") ;
		
			// The both are set in parent-child relation and then appended (prop)
			
			title.appendChild(text);
			prop.appendChild(title);
		}
		return prop;
	}


	public void setText(Element prop,String stext)
	{	
		Element title = null;
		Element text = null;
		
		if (stext==null)stext="error";
		else
		{
			if (stext.length()<1) stext="error";	
		}
				
		// for the type of element with <title><text> elements
		if (prop.getNodeName().equals("prop")){	
			title = domTree.createElement("title") ;
			text = domTree.createElement("text") ;
			text.appendChild(domTree.createTextNode(stext));
			title.appendChild(text);
			prop.appendChild(title);
			}
		else
		{
		prop.appendChild(domTree.createTextNode(stext));
		}
	}

	public void setType(Element iprop,String type){
		if (iprop.getNodeName().equals("prop")){
			if (type.equals(ARGUMENT_GROUP)){
				iprop.setAttribute("group","arguments");
				}
			else{
				iprop.setAttribute("type",type);
				}
		}
	}
	
	public void groupIt(Element iprop){
		iprop.setAttribute("group",typeOfGroup);
		
		
	}

}
