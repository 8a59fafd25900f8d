/*
 * Builds an EPLesson from lesson XML through SAX callbacks. The text of Title, Author, Course,
 * Group and Objective becomes lesson fields. Each item element becomes an EPLessonItem, and its
 * character content is base64-decoded straight into a file in the temp directory. startElement
 * opens the output stream and resets the shared decoder, characters feeds the decoder, and
 * endElement closes the stream, records the item and, for site-file items, unzips the file and
 * rewrites its HTML page so it loads scripts from a JSScripts folder. After stop(), every callback
 * except endDocument returns early.
 */
package com.veldaza.edufileviewer;

import android.os.Build;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LessonXMLHandler extends DefaultHandler {
    /**
     * Created in startDocument, so getLesson returns null if it is called before parsing starts,
     * unless stop() has been called.
     */
    private EPLesson _lesson;
    /**
     * The item being built, shared from its startElement through the characters calls to its
     * endElement.
     */
    private EPLessonItem _item;
    /**
     * Set only in startElement and never cleared at an end tag, so text after a closing tag is
     * routed by the last element that was opened.
     */
    private String currentElement;
    private String currentNodeContent;

    /**
     * One decoder is shared by every item: startElement resets it and endElement checks it is
     * complete.
     */
    private Base64StreamDecoder _decoder = new Base64StreamDecoder();
    private Attributes currentNodeAttributes;
    /**
     * Receives the decoded bytes of the current item. It is null before the first item and after a
     * file fails to open, and it is not reassigned for internet items.
     */
    private OutputStream _out;
    /**
     * Absolute path of the file written for the current item, which endElement reuses to find the
     * zip and the page for site files.
     */
    private String _currentItemName = "";
    private File _tempFilePath;
    private Boolean _stop;
    
    public EPLesson getLesson()
    {
    	// Once stopped, the partly built lesson is discarded and a new empty one is returned.
    	if(_stop)
    		return new EPLesson();
    	
        return _lesson;
    }
    
    /**
     * Only sets the flag. The parser keeps delivering events, but the callbacks ignore them.
     */
    public void stop()
    {
    	this._stop = true;
    }
    
    public LessonXMLHandler(String tempFilePath)
    {
    	// Directory that receives the decoded item files and that is expected to hold the
    	// JSScripts folder.
    	this._tempFilePath = new File(tempFilePath);
    	this._stop = false;
    }

    @Override
    public void startDocument() throws SAXException {
        _lesson = new EPLesson();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    	if(this._stop)
    		return;

        // With a parser that is not namespace-aware, localName can be empty, and then no element
        // name matches.
        this.currentElement = localName;
        this.currentNodeAttributes = attributes;
        // Cleared here so text from an earlier element does not run into this one.
        this.currentNodeContent = "";

        if (this.currentElement.equalsIgnoreCase("item")) {
            _item = new EPLessonItem();

            _item.Name = currentNodeAttributes.getValue("Name");
            _item.Url = currentNodeAttributes.getValue("Url");
            // PlayInSequence and FilePath are required: getValue returns null for a missing
            // attribute, and calling a method on that null throws NullPointerException.
            _item.PlayInSequence = currentNodeAttributes.getValue("PlayInSequence").equalsIgnoreCase("true");

            String filePath = currentNodeAttributes.getValue("FilePath");
            // A non-empty FilePath replaces Name, so the output file name comes from FilePath.
            if(!filePath.isEmpty())
            {
                _item.Name = currentNodeAttributes.getValue("FilePath");
            }

            String contentType = currentNodeAttributes.getValue("ContentType");

            // The literal comes first, so a missing ContentType (null) matches nothing, and
            // ItemType keeps whatever value EPLessonItem starts with.
            if ("File".equalsIgnoreCase(contentType)) {
                _item.ItemType = EPLessonItem.EPItemType.EPFileItemType;
            } else if ("WebPage".equalsIgnoreCase(contentType)) {
                _item.ItemType = EPLessonItem.EPItemType.EPWebPageItemType;
            } else if ("Unknown".equalsIgnoreCase(contentType)) {
                _item.ItemType = EPLessonItem.EPItemType.EPUnknownItemType;
            } else if ("Exercise".equalsIgnoreCase(contentType)) {
                _item.ItemType = EPLessonItem.EPItemType.EPExerciseItemType;
            }
            else if ("Evaluation".equalsIgnoreCase(contentType)) {
                _item.ItemType = EPLessonItem.EPItemType.EPEvaluationItemType;
            }

            
            String fileContentType = currentNodeAttributes.getValue("FileContentType");
            
            // Only SiteFile sets FileType, and that triggers the unzip and page rewrite in
            // endElement.
            if ("SiteFile".equalsIgnoreCase(fileContentType)) {
                _item.FileType = EPLessonItem.EPFileType.EPSiteFileFileType;
            }
            
            // Internet items write no file, so no stream is opened and the item's Name becomes its
            // Url.
            if("internet".equalsIgnoreCase(fileContentType))
            {
            	_item.Name = _item.Url;
            }
            else
            {
                try { 
                	
                	String fileName = IOUtils.replaceSpecialCharacters(_item.Name.replace("\\", "/"));
                	// Keeps the text after the last slash, for example "a/b/c.mp4" gives "c.mp4".
                	// With no slash, lastIndexOf returns -1 and the whole name is kept.
                	fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
                	
                    // Files are written flat into the temp directory, so two items whose names end
                    // alike map to the same path and the later one overwrites the earlier.
                    String filepath = new File(this._tempFilePath.getAbsolutePath(), fileName).toString();
                    
                    _currentItemName = filepath;
                    _out = new BufferedOutputStream(new FileOutputStream(filepath));
                    // Reset after the stream opens so leftover state from the previous item's
                    // decoding cannot reach this file.
                    _decoder.reset();
                } catch (FileNotFoundException e) {
                    _out = null;
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

    	if(this._stop)
    		return;
    	
        // These names are compared case-sensitively, unlike the case-insensitive item check in
        // startElement.
        if (localName.equals("Title"))
        {
            _lesson.mTitle = currentNodeContent;
        }
        else if (localName.equals("Author"))
        {
            _lesson.mAuthor = currentNodeContent;
        }
        else if (localName.equals("Course"))
        {
            _lesson.mCourse = currentNodeContent;
        }
        else if (localName.equals("Group"))
        {
            _lesson.mGroup = currentNodeContent;
        }
        else if (localName.equals("Objective"))
        {
            _lesson.mObjective = currentNodeContent;
        }
        else if (localName.equals("Item")) {
            // Items go into mLessonItems in document order. Items with PlayInSequence are also
            // added to mPlaybackItems.
            _lesson.mLessonItems.add(_item);

            if(_item.PlayInSequence)
            {
                _lesson.mPlaybackItems.add(_item);
            }
            
            try {
				// The completion check runs before the stream closes. An IOException from either
				// one is only printed, and the site-file step below still runs.
				_decoder.checkComplete();
                
                if(_out != null)
                _out.close();
                
                Log.v("Done Saving", _currentItemName);
			
            } catch (IOException e) {
				e.printStackTrace();
			}

            if(_item.FileType == EPLessonItem.EPFileType.EPSiteFileFileType)
            {
                // The folder name is the file path minus its extension, for example
                // ".../unit1.edw" gives ".../unit1". A path with no dot makes substring throw.
                String destinationFolder = _currentItemName.substring(0, _currentItemName.lastIndexOf('.')).trim();
                File localDestinationFolder  = new File(destinationFolder);

                // Removing an existing folder first keeps files from an earlier extraction out of
                // the new one.
                if(localDestinationFolder.isDirectory())
                {
                    try {
                        IOUtils.deleteRecursive(localDestinationFolder);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                localDestinationFolder.mkdirs();

                // an item whose site file can't be unpacked keeps its zip and no page
                if (!IOUtils.unzip(localDestinationFolder.getAbsolutePath(), this._currentItemName))
                    return;

                //Delete zip file
                new File(_currentItemName).delete();

                // The default page is the zip path with ".edw" changed to ".html", for example
                // "unit1.edw" gives "unit1.html". The first html file IOUtils finds in the folder
                // takes its place.
                String fileName = _currentItemName.replace(".edw", ".html");

                File htmlFile = new File(fileName);
                
                if(htmlFile.exists())
                	htmlFile.delete();
                
                ArrayList<String> files = IOUtils.getFilesOn(localDestinationFolder.getAbsolutePath(), "html");

                if(files.size() > 0) {
                    fileName = new File(localDestinationFolder,files.get(0)).getAbsolutePath();
                }

                // The scripts are referenced by absolute filesystem path, so the page works only
                // with JSScripts in the temp directory.
                String jsScriptPath = new File(this._tempFilePath, "JSScripts").getAbsolutePath();
                
                String html = IOUtils.readFile(fileName);

                // The presentation player calls register on the connector object. On each slide
                // change the script sends a 1-based index to window.Android.executeCommand, for
                // example index 0 becomes "update-progress=1".
                String script = "<script src='" + jsScriptPath + "/jquery/jquery-1.8.3.min.js' type='text/javascript'></script>" +
                		"<script src='" + jsScriptPath + "/LessonUtils.js' type='text/javascript'></script>" +
                		"<link href='" + jsScriptPath + "/fancybox/jquery.fancybox.css' rel='stylesheet' type='text/css' />"
                		+ "<script src='" + jsScriptPath + "/fancybox/jquery.fancybox.js' type='text/javascript'></script>" +
                		"<script>" +
                		"var ispringPresentationConnector = { };" +
                		"var playbackController;" +
                		"window.currentSlideIndex = 0;" +
                		"ispringPresentationConnector.register = function(player) {" +
                			"var presentation = player.presentation();" +
                			"window.slidesCount = presentation.slides().count();" +
                			"playbackController = player.view().playbackController();" +

                			"playbackController.slideChangeEvent().addHandler(function(slideIndex) {" +
                    			"window.currentSlideIndex = slideIndex;" +
                    			"window.Android.executeCommand('update-progress=' + (slideIndex + 1));" +
                    		"});" +
                    	"};" +
                    	"$().ready(function () {  LessonUtils.init(); }); ";

                // Fix Playing Audio in Android Jelly Bean MR2 and lower
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
                	script += "HTMLAudioElement.prototype.play = function(){ \tif(!this.src) {  \tvar audioSrc = $(this).find('source:first').attr('src');  \twindow.Android.playSound(audioSrc); \t} else {  \twindow.Android.playSound(this.src); \t} };";

                // Ends with "</head>" because the replace below consumes the original tag.
                script += "</script></head>";

                // String.replace changes every occurrence, and a page without "</head>" gets no
                // scripts.
                html = html.replace("</head>", script);

                String folder = localDestinationFolder.toString();

                // set file:// path for video files
                html = html.replace("<source src=\"data/", "<source src=\"file://" + folder + "/data/");
                
                IOUtils.saveDataToFile(fileName, html);

                // FilePath is set only when the unzip succeeded. The early return above also skips
                // the endElement log line.
                this._item.FilePath = fileName;
            }
        }

        Log.v("endElement", localName);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
    	
    	if(_stop)
    		return;
    	
        // contains is case-sensitive, so an element whose local name includes "Item" sends its
        // text to the decoder.
        if (currentElement.contains("Item")) {
            try {
                _decoder.decode(ch, start, length, this._out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (currentElement.contains("Exercise")) {
            return;
        } else {
            // SAX can split one text node into several chunks, and each chunk is trimmed before it
            // is appended. For example "Intro " followed by "Unit" becomes "IntroUnit".
            String result = new String(ch, start, length);
            result = result.trim();

            currentNodeContent += result;
        }
    }

    @Override
    public void endDocument() throws SAXException {
        // a stopped parse skips the end of the item it was in: close that item's file
        try {
            if(_out != null)
            _out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
