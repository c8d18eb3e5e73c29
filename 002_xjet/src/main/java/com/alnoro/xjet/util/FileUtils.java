/*
 * File helpers: unzip extracts a zip stream into a directory, readAll reads a stream as text with
 * the platform line separator after each line, and deleteDirectory removes a file tree
 * depth-first.
 */
package com.alnoro.xjet.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.logging.log4j.Logger;

public class FileUtils {
    
    private static final Logger LOG = XJetLogger.getLogger();
    
    public static void unzip(InputStream is, String destPath) throws IOException {
        byte[] buffer = new byte[1024];
            
        File destDir = new File(destPath);
        if(!destDir.exists()) {
            destDir.mkdirs();
        }
        // The trailing separator makes the prefix check exact: with destination /tmp/x, a path
        // resolving to /tmp/xy/a does not start with "/tmp/x/" and is skipped.
        String destCanonical = destDir.getCanonicalPath() + File.separator;
        ZipInputStream zis = new ZipInputStream(is);
        ZipEntry ze = zis.getNextEntry();
        
        while(ze!=null){
            String fileName = ze.getName();
            File newFile = new File(destPath + File.separator + fileName);
            // skip entries that would be written outside the destination directory
            if (!newFile.getCanonicalPath().startsWith(destCanonical)) {
                LOG.warn("Skipping zip entry outside destination: " + fileName);
            } else if (ze.isDirectory()) {
                newFile.mkdirs();
            } else {
                (new File(newFile.getParent())).mkdirs();
                FileOutputStream fos = new FileOutputStream(newFile);             

                int len;
                // read returns -1 at the end of the current entry, so only that entry's bytes are
                // written.
                while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                }

                fos.close();  
            }
            ze = zis.getNextEntry();
        }

        zis.closeEntry();
        // Closing the ZipInputStream also closes the stream the caller passed in.
        zis.close();
        
    }
    
    public static String readAll(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        // try-with-resources closes the caller's stream when reading ends.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            String line = br.readLine();
            while (line != null) {
                sb.append(line);
                // The separator is added after every line, including the last, so "a\nb" becomes
                // "a", separator, "b", separator on any platform.
                sb.append(System.getProperty("line.separator"));
                line = br.readLine();
            }
        }
        return sb.toString();
    }
    
    public static boolean deleteDirectory(File directoryToBeDeleted) {
        // listFiles returns null for a plain file, which ends the recursion; children are removed
        // first because a directory must be empty before it can be deleted.
        File[] allContents = directoryToBeDeleted.listFiles();
        if (allContents != null) {
            for (File file : allContents) {
                deleteDirectory(file);
            }
        }
        // The result reports only whether this top-level delete succeeded.
        return directoryToBeDeleted.delete();
    }

}
