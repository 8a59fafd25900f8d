package com.veldaza.edufileviewer;

import android.util.Base64;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Dictionary;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Lesson model parsed from the lesson XML. mLessonItems holds every parsed item; mPlaybackItems is
 * the list the navigation methods walk, indexed by mCurrentLessonItem.
 */
public class EPLesson {
	String mTitle;
	String mAuthor;
	String mObjective;
	String mCourse;
	String mStandards;
	String mStrategy;
	String mGroup;
	String mStudentName;
	String mEvaluation;
	String mActivities;
	String mPassword;
	String mEvaluationId;
	String mExerciseResultPath;
	String mEvaluationDate;
	ArrayList<EPLessonItem> mLessonItems;
	ArrayList<EPLessonItem> mPlaybackItems;
	
	Dictionary<String, String> mAdditionalInfo;
	
	ArrayList<Object>mExercises;
	
	Boolean mUseTimer;
	String mTimer;

	Boolean mExerciseOnly;
	
	int mCurrentLessonItem;
	int mCurrentExercise;
	
	int mTotalQuestions;
	int mCorrectAnswersTotal;
	
    public EPLesson() {
		this.mLessonItems = new ArrayList<EPLessonItem>();
		mPlaybackItems = new ArrayList<EPLessonItem>();
    }
    
	/**
	 * Any missing element or attribute, or bad Base64 content, throws inside the try. The catch
	 * prints it and throws IllegalArgumentException, so no half-built lesson reaches the caller.
	 */
	public EPLesson(InputStream inputStream) {
		try {
		    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		    // Do not resolve external entities
		    try {
		        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    } catch (ParserConfigurationException e) {
		        // The parser does not support these features
		    }
		    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		    Document doc = dBuilder.parse(new InputSource(inputStream));
		    // Merges adjacent text nodes, so each header value below is read as one text node.
		    doc.getDocumentElement().normalize();
		    
		    // Read header data
	    	Element headerNode = (Element)doc.getElementsByTagName("Header").item(0);
	    	mTitle = headerNode.getElementsByTagName("Title").item(0).getTextContent();
	    	mAuthor = headerNode.getElementsByTagName("Author").item(0).getTextContent();
	    	mCourse = headerNode.getElementsByTagName("Course").item(0).getTextContent();
	    	mObjective = headerNode.getElementsByTagName("Objective").item(0).getTextContent();
	    	mStandards = headerNode.getElementsByTagName("Standards").item(0).getTextContent();
	    	mStrategy = headerNode.getElementsByTagName("Strategy").item(0).getTextContent();
	    	mGroup = headerNode.getElementsByTagName("Group").item(0).getTextContent();
	    	
	    	// Matches "item" elements anywhere in the document, in document order, not only under
	    	// Content.
	    	NodeList nList = doc.getElementsByTagName("item");
	    	mLessonItems = new ArrayList<EPLessonItem>();
	    	mPlaybackItems = new ArrayList<EPLessonItem>();
	    	
	    	Element ContentNode = (Element)doc.getElementsByTagName("Content").item(0);
	    	ContentNode.getChildNodes();
	    	
	    	for (int temp = 0; temp < nList.getLength(); temp++) {
	    		Node nNode = nList.item(temp);
	    		EPLessonItem item = new EPLessonItem();
				
				// Item Name, FilePath, Url, PlayInSequence
				item.Name = nNode.getAttributes().getNamedItem("Name").getNodeValue();
				item.FilePath = restoreXmlSpecialChars(nNode.getAttributes().getNamedItem("FilePath").getNodeValue());
				item.Url = restoreXmlSpecialChars(nNode.getAttributes().getNamedItem("Url").getNodeValue());
				// Any value other than "true", in any case, gives false.
				item.PlayInSequence = nNode.getAttributes().getNamedItem("PlayInSequence").getNodeValue().equalsIgnoreCase("true");
				
				String itemTypeString = nNode.getAttributes().getNamedItem("ContentType").getNodeValue();
				// Matching is case-sensitive. An unmatched value leaves ItemType null. Only File
				// items get Content, and malformed Base64 throws, which refuses the whole lesson.
				if ("File".equals(itemTypeString)) {
					item.ItemType = EPLessonItem.EPItemType.EPFileItemType;
					item.Content = Base64.decode(nNode.getTextContent(), Base64.DEFAULT);
				}
				else if ("WebPage".equals(itemTypeString))
					item.ItemType = EPLessonItem.EPItemType.EPWebPageItemType;
				else if ("Unknown".equals(itemTypeString))
					item.ItemType = EPLessonItem.EPItemType.EPUnknownItemType;
				else if ("Exercise".equals(itemTypeString))
					item.ItemType = EPLessonItem.EPItemType.EPExerciseItemType;
				else if ("Evaluation".equals(itemTypeString))
					item.ItemType = EPLessonItem.EPItemType.EPEvaluationItemType;

				// Every item must carry FileContentType, web pages included. The value must match
				// exactly; otherwise FileType stays null.
				String fileTypeString = nNode.getAttributes().getNamedItem("FileContentType").getNodeValue();
				if ("Audio".equals(fileTypeString))
					item.FileType = EPLessonItem.EPFileType.EPAudioFileType;
				if ("Excel".equals(fileTypeString))
					item.FileType = EPLessonItem.EPFileType.EPExcelFileType;
				if ("Internet".equals(fileTypeString))
					item.FileType = EPLessonItem.EPFileType.EPInternetFileType;
				if ("PowerPoint".equals(fileTypeString))
					item.FileType = EPLessonItem.EPFileType.EPPowerPointFileType;
				if ("Unknown".equals(fileTypeString))
					item.FileType = EPLessonItem.EPFileType.EPUnknownFileType;
				if ("Video".equals(fileTypeString))
					item.FileType = EPLessonItem.EPFileType.EPVideoFileType;
				if ("WebOffline".equals(fileTypeString))
					item.FileType = EPLessonItem.EPFileType.EPWebOfflineFileType;
				if ("Word".equals(fileTypeString))
					item.FileType = EPLessonItem.EPFileType.EPWordFileType;
				if ("SiteFile".equals(fileTypeString))
					item.FileType = EPLessonItem.EPFileType.EPSiteFileFileType;
					    
				// Items are only added to mLessonItems here; mPlaybackItems stays empty after
				// parsing.
				mLessonItems.add(item);
	    	}
		    
		  }
		  catch (Exception e) {
			  System.out.println("XML Pasing Excpetion = " + e);
			  throw new IllegalArgumentException("Lesson XML could not be read", e);
		  }
	}
	
	/**
	 * Restore the special XML characters in an attribute value
	 * @param filePath attribute value
	 * @return value with &amp;apos; and &amp;amp; replaced by their characters
	 */
	private String restoreXmlSpecialChars(String filePath) {
		// The order matters. "&amp;apos;" has no "&apos;" in it, so the first pass leaves it alone
		// and the second turns it into "&apos;", one level of unescaping. The reverse order would
		// yield "'".
		String outStr = filePath;
		outStr = outStr.replace("&apos;", "'");
		outStr = outStr.replace("&amp;", "&");
		return outStr;
	}
	
	public void AddFile(String filePath, byte[] content, EPLessonItem.EPFileType type, String language) {
		mLessonItems.add(new EPLessonItem(EPLessonItem.EPItemType.EPFileItemType, type, filePath, content, language));
	}
	
	public void AddWebPage(String title, String url, String language) {
		mLessonItems.add(new EPLessonItem(EPLessonItem.EPItemType.EPWebPageItemType, title, url, language));
	}
	
	/** Get item by name and language */
	public EPLessonItem getItem(String filePath, String Language) {
		// Name is compared with filePath, both case-insensitive, and the first match wins. Every
		// item needs a non-null Name; an item without a Language, as parsed items are, matches any.
		for (int i = 0; i < mLessonItems.size(); i++)
		{
			EPLessonItem item = mLessonItems.get(i);
			if ((item.Name.equalsIgnoreCase(filePath)) && (item.Language == null || item.Language.equalsIgnoreCase(Language)))
				return item;
		}
		return null;
	}
	
	/** Get item by index */
	public EPLessonItem getPlayListItemByIndex (int index) {
		// An index out of range is clamped to the first or last item without moving
		// mCurrentLessonItem. With 3 items, index 7 returns item 2 and leaves the position as it
		// was. Only an in-range index updates the position.
		if (mPlaybackItems == null || mPlaybackItems.size() < 1)
			return null;
		
		if (index > mPlaybackItems.size()-1) {
			return mPlaybackItems.get(mPlaybackItems.size()-1);
		}
		else if (index < 0) {
			return mPlaybackItems.get(0);
		}
		else
			return mPlaybackItems.get(mCurrentLessonItem = index);	
	}
	
	/** Get the next item in the play list */
	public EPLessonItem getNextItem() {
		// The emptiness check is on mLessonItems, but the read is from mPlaybackItems.
		// mPlaybackItems must hold at least mCurrentLessonItem + 1 entries. At the last item the
		// position stays put and does not wrap.
		if (mLessonItems.size() == 0)
			return null;
		
		if ((mCurrentLessonItem + 1) < mPlaybackItems.size())
			mCurrentLessonItem++;
		return mPlaybackItems.get(mCurrentLessonItem);
	}
	
	/** Get the previous item in the play list */
	public EPLessonItem getPreviousItem() {
		if (mLessonItems.size() < 1)
			return null;
		
		// The position stops at 0, so repeated calls keep returning the first item.
		if (mCurrentLessonItem > 0)
			mCurrentLessonItem--;
		return mPlaybackItems.get(mCurrentLessonItem);
	}
}
