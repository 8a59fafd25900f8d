/*
 * Exposes methods to JavaScript running in MainActivity's WebView, and each annotated method
 * forwards its arguments to the matching MainActivity method. executeCommand dispatches on
 * keywords found in a single command string, and some commands carry a value after '='. The
 * constructor casts its Context to MainActivity, so only that activity can be passed in.
 */
package com.veldaza.edufileviewer;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class MainJavasScriptInterface {

    MainActivity _mainActivity;

    MainJavasScriptInterface(Context c) {
        // A Context that is not a MainActivity throws ClassCastException here.
        this._mainActivity = (MainActivity)c;
    }

	@android.webkit.JavascriptInterface
    public void executeCommand(String command)
    {
        Log.v("JS Command", command);

        // The checks are separate ifs matched by substring, so a command containing several
        // keywords runs each matching action.
        if(command.contains("create-profiles") || command.contains("edit-profile"))
        {
            this._mainActivity.invokeSaveProfile();
        }

        if(command.contains("load-local-schedule"))
        {
            // The value is the text between the first and second '=', for example
            // "load-local-schedule=Week1" gives "Week1". Without '=', parts has one element and
            // parts[1] throws ArrayIndexOutOfBoundsException.
            String[] parts = command.split("=");
            String scheduleName = parts[1];

            this._mainActivity.loadLocalSchedule(scheduleName);
        }

        if(command.contains("delete-lesson"))
        {
        }

        if(command.contains("save-lessons"))
        {

        }

        if(command.contains("browse-file-for-upload"))
        {
            this._mainActivity.browseFile();
        }

        if(command.contains("open-chat"))
        {
            this._mainActivity.showChat();
        }

        if(command.contains("chat-count"))
        {
            // Split the same way, so "chat-count=4" passes "4".
            String[] parts = command.split("=");
            String count = parts[1];

            this._mainActivity.updateChatCount(count);
        }
    }

    @android.webkit.JavascriptInterface
    public void loadLessons(String json)
    {
        // The page supplies only the JSON, and the other two arguments are passed as empty
        // strings.
        this._mainActivity.loadLessons(json, "", "");
    }

    @android.webkit.JavascriptInterface
    public void loadProfiles(String json)
    {
        this._mainActivity.loadProfilesJson(json);
    }

    @android.webkit.JavascriptInterface
    public void viewLesson(String authUsername, String fileName, String courseName)
    {
        // The page passes the name without its extension, for example "unit1" becomes "unit1.epl".
        this._mainActivity.viewLesson(authUsername, fileName + ".epl", courseName);
    }

    @android.webkit.JavascriptInterface
    public void viewEvaluation(String fileID, String honorCode, String mapsArray, String showReport, String taskID)
    {
        this._mainActivity.viewEvaluation(fileID, honorCode, mapsArray, showReport, taskID);
    }

    @android.webkit.JavascriptInterface
    public void saveProfile(String eduUsername, String eduPassword, String accountID)
    {
        this._mainActivity.saveProfileData(eduUsername, eduPassword, accountID);
    }

    @android.webkit.JavascriptInterface
    public void downloadLesson(String authUsername, String fileName, String courseName, String courseGroup, String expiryDate)
    {
        this._mainActivity.downloadLesson(authUsername, fileName, courseName, courseGroup, expiryDate);
    }

    @android.webkit.JavascriptInterface
    public void saveLessons(String coursesJson, String lessonsJson)
    {
        this._mainActivity.saveLessons(coursesJson, lessonsJson);
    }

    @android.webkit.JavascriptInterface
    public void saveUploads(String uploadsJson, String UUID)
    {
        this._mainActivity.saveUploads(uploadsJson, UUID);
    }

    @android.webkit.JavascriptInterface
    public void deleteProfile(String authUsername, String eduUsername)
    {
        this._mainActivity.deleteProfile(authUsername, eduUsername);
    }

    @android.webkit.JavascriptInterface
    public void saveSchedule(String scheduleName, String scheduleData)
    {
        this._mainActivity.saveSchedule(scheduleName, scheduleData);
    }
    
    
    @android.webkit.JavascriptInterface
    public void takePicture()
    {
        this._mainActivity.takePicture();
    }
    
    @android.webkit.JavascriptInterface
    public void browsePicture()
    {
        this._mainActivity.browsePicture();
    }

    @android.webkit.JavascriptInterface
    public void deleteLesson(String fileName)
    {
        this._mainActivity.deleteLesson(fileName);
    }

    @android.webkit.JavascriptInterface
    public void uploadFile(String filePath, String fileName, String directory, String profileName, String childName, String courseName, String courseTitle)
    {
        this._mainActivity.uploadFile(filePath, fileName, directory, profileName, childName, courseName, courseTitle);
    }
    
    @android.webkit.JavascriptInterface
    public void continueLoading(){
      // WebView calls bridge methods on a background thread. From M onward continueLoading runs
      // directly on that thread, and on older versions it is posted to the UI thread.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        _mainActivity.continueLoading();
      } else {
        this._mainActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            _mainActivity.continueLoading();
          }
        });
      }
    }

    @android.webkit.JavascriptInterface
    public boolean isTablet()
    {
        // Reads the activity's flag at the moment of each call.
        return this._mainActivity._isTablet;
    }

    @android.webkit.JavascriptInterface
    public void updateChatCount(String count) {
        // Called by the polling script that MainWebViewClient injects, with the unread count as a
        // string.
        this._mainActivity.updateChatCount(count);
    }
}
