/*
 * Holds one lesson entry: its item kind, file kind, content bytes, path, URL, name, language and
 * play flags. EPLesson fills these fields one by one when it parses lesson XML, and uses the two
 * constructors when it adds files or web pages. Its lookup then matches on Name and Language.
 */
package com.veldaza.edufileviewer;

import java.util.List;

public class EPLessonItem {
	EPItemType ItemType;
	EPFileType FileType;
	byte[] Content;
	String mTempFolder;
	
	String FilePath;
	String Url;
	String Name;

	String Language;
	
	Boolean HasBeenOpened;
	
	List<Object> Exercises;
	
	Boolean PlayInSequence;

	public enum EPItemType {
		EPFileItemType,
		EPWebPageItemType,
		EPExerciseItemType,
		EPEvaluationItemType,
		EPUnknownItemType
	}
	
	enum EPFileType {
		EPPowerPointFileType,
		EPExcelFileType,
		EPWordFileType,
		EPVideoFileType,
		EPAudioFileType,
		EPUnknownFileType,
		EPInternetFileType,
		EPWebOfflineFileType,
		EPSiteFileFileType
	}

	public EPLessonItem() {
	}
	
	/* Constructor for Web pages */
	public EPLessonItem (EPItemType itemType, String Title, String Url, String language) {
		ItemType = itemType;
		// Every item built here is marked as an internet file, whatever item type is passed.
		FileType = EPFileType.EPInternetFileType;
		
		this.Name = Title;
		this.Url = Url;
		
		// Passing null here lets EPLesson.getItem match this item for any requested language.
		this.Language = language;
	}
	
	/* Constructor for files */
	public EPLessonItem (EPItemType itemType, EPFileType fileType, String filePath, byte[] content, String language) {
		this.ItemType = itemType;
		this.FileType = fileType;
		this.Content = content;
		// The path goes into Name, not FilePath, because EPLesson.getItem compares Name with the
		// requested path; FilePath stays null.
		this.Name = filePath;
		
		this.Language = language;
	}

	/** Get item type string value */
	public String getItemTypeStringValue(EPItemType itemType) {
		// Returns the same strings EPLesson's parser matches, so EPWebPageItemType gives
		// "WebPage"; null or another value falls through to "".
		if (itemType == EPItemType.EPFileItemType) return "File";
		else if (itemType == EPItemType.EPWebPageItemType) return "WebPage";
		else if (itemType == EPItemType.EPUnknownItemType) return "Unknown";
		else if (itemType == EPItemType.EPExerciseItemType) return "Exercise";
		else if (itemType == EPItemType.EPEvaluationItemType) return "Evaluation";
		return "";
	}
	
	/** Get file type string value; always reports an unknown type */
	public String getFileTypeStringValue(EPItemType itemType) {
		return "Unknown";
	}
}
