package com.cyreza.base;

import android.util.Log;

import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class AiXT extends DefaultHandler 
{
	public AiDb mDb = SFApplication.getInstance().getDb();
	public static String mTag = "AiXT";
	/**
	 * The header opens root and request elements and the footer closes them, so a body placed
	 * between the two parses as one document.
	 */
	public static String xmlHeader = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><root><request>";
	public static String xmlFooter = "</request></root>";
	
	// Constructor
	public AiXT() 
	{
	}
	
	// Get values for nodes
	public ArrayList<String> mFindNodes;
	public ArrayList<String> mInnerNodes;
	public HashMap<String, String> mContent;  // For both "array" and "value" gets, we will have the individual key/values in mContent.  For array, we will regularly  clear down mContent as new containers are found.
	public ArrayList<HashMap<String, String>> mArrayContent;
	public String mGetting;
	public String mContainerNode;
	public boolean mFillingContainer;
	/**
	 * Returns one map from each wanted element name to its text; if a name occurs more than once,
	 * the last occurrence wins. Any parse error yields an empty map rather than a partial one.
	 */
	public HashMap<String, String> getValuesForNodes(String[] nodeNames, String xmlStr)
	{
		mContent = new HashMap<String, String>();
		mGetting = "value";
        mFindNodes = new ArrayList<String>(Arrays.asList(nodeNames));
        
		try 
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// Must run before parse(); afterwards the parse is already under way with external
			// entities enabled.
			disableExternalEntities(xr);
			xr.setContentHandler(this);
			xr.parse(new InputSource(new StringReader(xmlStr)));
		} 
		catch (Exception e) 
		{
			mContent = new HashMap<String, String>();
			Log.d(mTag, "XML parsing exception in getValuesForNodes(): " + e.getMessage());
		}
		
		return mContent;
	}
	
	// Get array of values for each container node, with nodes within a container each stored as a key/value in a HashMap
	public ArrayList<HashMap<String, String>> getArrayForNodes(String containerNode, String[] nodeNames, String xmlStr)
	{
		mContent = new HashMap<String, String>();
		mArrayContent = new ArrayList<HashMap<String, String>>();
		mGetting = "array";
        mFindNodes = new ArrayList<String>(Arrays.asList(nodeNames));
        mContainerNode = containerNode;
        mFillingContainer = false;
        
		try 
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			disableExternalEntities(xr);
			xr.setContentHandler(this);
			xr.parse(new InputSource(new StringReader(xmlStr)));
		} 
		catch (Exception e) 
		{
			mContent = new HashMap<String, String>();
			mArrayContent = new ArrayList<HashMap<String, String>>();
			Log.d(mTag, "XML parsing exception in getArrayForNodes(): " + e.getMessage());
		}
		
		return mArrayContent;
	}

	// Keep the parser from loading external entities
	private static void disableExternalEntities(XMLReader xr)
	{
		try
		{
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (SAXException e)
		{
			// Not every parser supports these features
		}
	}

	// Buffered character reading
	public StringBuffer mBuffer = null;
	public boolean mBuffering = false;
	// Start of XML parsing (initially set up buffering etc)
	@Override
	public void startDocument() throws SAXException 
	{
		mBuffer = new StringBuffer("");
		mBuffering = false;
		mCurrentNode = "";
		
	}
	// End of XML parsing
	@Override
	public void endDocument() throws SAXException 
	{
		mBuffer = new StringBuffer("");
		mBuffering = false;
		mCurrentNode = "";
	}
	// Start of current node
	public String mCurrentNode;
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException 
	{
		// A container element is never buffered, even if its name is also in nodeNames.
		if (mGetting.equals("array") && localName.equals(mContainerNode))
			mFillingContainer = true;
		else if (mFindNodes.contains(localName))
		{
			// Nested wanted elements restart the buffer, so an outer element loses the text
			// gathered before the inner one opened.
			mBuffer = new StringBuffer("");
			mBuffering = true;
			mCurrentNode = localName;
		}
	}
	// Characters of current node
	@Override
	public void characters(char[] ch, int start, int length) 
	{
		if (mBuffering)
			mBuffer.append(ch, start, length);
	}
	// End of current node
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException 
	{
		// The container row is built before the check below, so a wanted element sharing the
		// container's name is not part of this row.
		if (mGetting.equals("array") && localName.equals(mContainerNode))
		{
			HashMap<String, String> valueSet = new HashMap<String, String>();
			for (int i = 0; i < mFindNodes.size(); i++)
			{
				String thisNode = mFindNodes.get(i);
				valueSet.put(thisNode, mContent.get(thisNode));
			}
			mFillingContainer = false;
			mArrayContent.add(valueSet);
			// Clearing here keeps one container's values out of the next container's row.
			mContent.clear();
		}
		if (localName.equals(mCurrentNode) && (mGetting.equals("value") || mFillingContainer))
		{
			mContent.put(mCurrentNode, mBuffer.toString());
		}
		// Any end tag resets buffering, so text after a nested child closes is not added to the
		// parent's value.
		mBuffer = new StringBuffer("");
		mBuffering = false;
		mCurrentNode = "";
	}

	// Strips text from an XML string that's not within a given node
	public static String stripTextOutsideOfNode(String nodeName, String text)
	{
		// The greedy group runs from the first opening tag to the last closing tag, so sibling
		// nodes and the text between them are returned together. If no match is found, the text
		// comes back unchanged.
		String patternStr = "<" + nodeName + ">(.*)</" + nodeName + ">"; 
		// COMMENTS mode ignores whitespace and treats '#' as the start of a comment in the
		// pattern, so a node name containing either changes what is matched.
		Pattern pattern = Pattern.compile(patternStr, Pattern.DOTALL | Pattern.COMMENTS);  // Pattern.DOTALL enables matching across lines
		Matcher matcher = pattern.matcher(text);

		if (matcher.find()) 
		{
			MatchResult result = matcher.toMatchResult();
			text = result.group(1);
		}
		
		return text;
	}
	
	// Returns a string array containing the text of all the specified node names found throughout the given string
	public static ArrayList<String> stringArrayBetweenNode(String nodeName, String text)
	{
		ArrayList<String> textArray = new ArrayList<String>();
		
		// The lazy group stops at the nearest closing tag, giving one entry per node; nested nodes
		// of the same name are cut at the inner close.
		String patternStr = "<" + nodeName + ">(.*?)</" + nodeName + ">"; 
		Pattern pattern = Pattern.compile(patternStr, Pattern.DOTALL | Pattern.COMMENTS);
		Matcher matcher = pattern.matcher(text);
		
		while (matcher.find())
			textArray.add(matcher.group(1));
		
		return textArray;
	}
	
	
}
