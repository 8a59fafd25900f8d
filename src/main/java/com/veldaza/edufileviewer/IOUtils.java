package com.veldaza.edufileviewer;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class IOUtils {

	/** Read file content into string */
	public static String readFile(String path) {
		String content = "";
		try {
			InputStream input = new FileInputStream(new File(path));
			
			// Decodes as UTF-8. Any IOException is printed, and the method returns "".
			try {
				content = org.apache.commons.io.IOUtils.toString(input, "UTF-8");
			} finally {
				input.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return content;
	}
	
	/** Save bytes into the file 'path' */
	public static void saveDataToFile (String path, byte[] bytes) throws IOException {
	    // Replaces any existing file. Write errors reach the caller.
	    FileOutputStream fos = new FileOutputStream(path);
	    fos.write(bytes);
	    fos.close();
	}
	
	public static void saveDataToFile(String path, String text)
	{
		try {
		    FileOutputStream fOut = new FileOutputStream(new File(path));
		    // Uses the platform default charset. Errors are printed, not thrown.
		    OutputStreamWriter osw = new OutputStreamWriter(fOut); 

		    osw.write(text);
		    osw.flush();
		    osw.close();
		}
		catch (Exception e) {
		    e.printStackTrace();
		}
	}

	public static ArrayList<String> getLessonFiles(String diskpath){
        ArrayList<String> filelist = new ArrayList<String>();
		// For diskpath "A", this lists <external storage>/EduFileViewer/A/Lessons.
		String path = Environment.getExternalStorageDirectory().toString() + "/EduFileViewer/" + diskpath + "/Lessons";  
        File f = new File(path);        
        
        if (!f.isDirectory()) {
        	f.mkdirs();
        }
        
        // listFiles returns null if the folder is still not a directory after mkdirs. Names of
        // subfolders are returned too, in no set order.
        File file[] = f.listFiles();
        for (int i=0; i < file.length; i++)
        {
            filelist.add(file[i].getName());
        }
        
		return filelist;
	}
	
	public static ArrayList<String> getFilesOn(String folder,String extension){
		
        File f = new File(folder);        
        
        if (!f.isDirectory()) {
        	f.mkdirs();
        }
        
        File file[] = f.listFiles();
        ArrayList<String> filelist = new ArrayList<String>();
        
        for (int i=0; i < file.length; i++)
        {
            String file_name = file[i].getName();
            // The comparison uses the text after the last dot, without the dot. "a.PDF" matches
            // "pdf". A name with no dot gives lastIndexOf -1, so the whole name is compared.
            String cropped_Name = file_name.substring(file_name.lastIndexOf('.')+1);
            
            if (cropped_Name.equalsIgnoreCase(extension))
            	filelist.add(file[i].getName());
        }
        
		return filelist;
	}
	
	/** Deletes the file, or the directory with all its files and subdirectories.
     * Return true if all deletions were successful.
     * If a deletion fails, the method stops attempting to delete and returns false. */
    public static boolean deleteRecursive(File dir) throws FileNotFoundException {
        if (!dir.exists())
            return true;
        boolean success = true;
    	if (dir.isDirectory()) {
            File[] entries = dir.listFiles();
            for (File entry: entries) {
            	// Because of the short-circuit, no further entries are visited after the first
            	// failure, and the directory itself is then not deleted.
            	success = success && deleteRecursive(entry);
            }
        }
        return success && dir.delete();
    }
    
    /** Extract the zip file 'srcPath' into the folder 'destPath' */
    public static boolean unzip(String destPath, String srcPath) {
        ZipFile zFile = null;
        try {
        	File zipFile = new File(srcPath);
        	// Entry names are decoded with IBM437, the classic zip code page.
        	String encoding = "IBM437";
            zFile = new ZipFile(zipFile, encoding);

            File folderForExtraction = new File(destPath);
            if (!folderForExtraction.exists()) {
            	folderForExtraction.mkdirs();
            }
            // Resolved once, after the folder exists, so every entry is compared against the real
            // path.
            String canonicalDest = folderForExtraction.getCanonicalPath();
  
            Enumeration<ZipArchiveEntry> entries = zFile.getEntries();  

            while (entries.hasMoreElements()) {  
              ZipArchiveEntry entry = entries.nextElement();  
              String filename = entry.getName();  
              ZipArchiveEntry entry1 = zFile.getEntry(filename);  
              File entryFile = new File(folderForExtraction + "/" + filename);
              // Checked before anything is created for the entry. An entry escaping through "../"
              // stops the whole extraction, and files already written stay. The method then
              // returns false.
              if (!isInsideFolder(canonicalDest, entryFile)) {
                  throw new IOException("Zip entry is outside of the target folder: " + filename);
              }
              if (entry1.isDirectory()) {

                  // Assume directories are stored parents first then children.  
                  entryFile.mkdirs();
                  continue;
              }
              else
              {
            	  // Parents are created for every file, since directory entries may be absent.
            	  if (!entryFile.getParentFile().exists()) {
            		  entryFile.getParentFile().mkdirs();
            	  }
             }
  
              String fullPathOutputFile = folderForExtraction + File.separator + filename;               
              // Existing files are overwritten.
              FileOutputStream out = new FileOutputStream(fullPathOutputFile);  
              InputStream fin = zFile.getInputStream(entry1);  
              try {
                  org.apache.commons.io.IOUtils.copy(fin, out);
              } finally {
                  fin.close();  
                  out.flush();  
                  out.close();  
              }
            }  
            return (true);
        }
        catch (IOException err) {
            err.printStackTrace();
        }
        finally {
            ZipFile.closeQuietly(zFile);
        }
 
        return (false);
    }

    /** Check that 'file' resolves to a location inside the folder 'canonicalFolder' */
    private static boolean isInsideFolder(String canonicalFolder, File file) throws IOException {
        String canonicalFile = file.getCanonicalPath();
        // The trailing separator keeps "/x/lesson2" from counting as inside "/x/lesson". The
        // equality check accepts an entry that resolves to the folder itself.
        String prefix = canonicalFolder.endsWith(File.separator) ? canonicalFolder : canonicalFolder + File.separator;
        return canonicalFile.equals(canonicalFolder) || canonicalFile.startsWith(prefix);
    }

    /**
     * Copy bytes from an InputStream to an
     * OutputStream.
     *
     * @param input the InputStream to read from
     * @param output the OutputStream to write to
     * @return the number of bytes copied
     * @throws NullPointerException if the input or output is null
     * @throws IOException if an I/O error occurs
     */
    public static long copy(InputStream input, OutputStream output)
                                                         throws IOException {
        byte[] buf = new byte[4096];
        int len;
        long count = 0;
        // Loops until end of stream. A read of 0 bytes just continues. The long count holds totals
        // above 2 GB.
        while (-1 != (len = input.read(buf))) {
          output.write(buf, 0, len);
          count += len;
        }
        return count;
    }
    
    /** Copy bytes from 'input' to 'output', then close both, also when the copy fails */
    public static void copyAndClose(InputStream input, OutputStream output) throws IOException {
        try {
            copy(input, output);
        } finally {
            input.close();
            output.close();
        }
    }
    
    /** Copy a file from source to destination */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);
    
        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        // Stops at the first read returning 0 or -1. The destination is overwritten.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }
    
    /**
     * Get the contents of an <code>InputStream</code> as a String
     * using the default character encoding of the platform.
     * <p/>
     * This method buffers the input internally, so there is no need to use a <code>BufferedInputStream</code>.
     *
     * @param input the <code>InputStream</code> to read from
     * @return the requested String, or an empty string if an I/O error occurs
     * @throws NullPointerException if the input is null
     */
    public static String toString(InputStream input){
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;

        try {
            while ((len = input.read(buffer)) != -1) {
                bytes.write(buffer,0,len);
            }
            return new String(bytes.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Bytes read before an IOException are discarded.
        return "";
    }

    public static String replaceSpecialCharacters(String filename) {
        return filename;
    }
}
