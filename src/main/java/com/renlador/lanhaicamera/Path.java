/*
 * Builds the absolute file paths the app reads and writes under two roots: the app's private files
 * directory and the external storage root. Every external-storage path goes through
 * getPathBySdcard, which returns null when storage is not mounted and otherwise creates the
 * directory on the spot, so callers must check for null before use. Directory paths keep a
 * trailing separator, so file names are appended directly.
 */
package com.renlador.lanhaicamera;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class Path
{
    public static final String  LOCAL_RESOURCE_HEAD  = "localFile:";
    public static final String  PICTURE_EXT          = "jpg";
    /**
     * Relative to the external storage root; the directory constants below nest under it, except
     * PICTURE_COMPLETE_DIRS, which points at the shared DCIM/Camera folder instead.
     */
    public static final String  APPSD_DIRS           = "lanhaiCamera" + File.separator;
    public static final String  PICTURE_ORIGINAL_DIRS = APPSD_DIRS + "picture" + File.separator + "original" + File.separator;
    public static final String  PICTURE_COMPLETE_DIRS = "DCIM" + File.separator + "Camera" + File.separator;
    public static final String  PICTURE_TEMP_DIRS     = APPSD_DIRS + "temp" + File.separator;
    public static final String  MASK_DIRS            = APPSD_DIRS + "mask" + File.separator;
    public static final String  PUBLIC_DATABASE_DIRS = APPSD_DIRS + "db" + File.separator;

    public static final String getAppPath(Context context)
    {
        // Going through the application context gives the same directory whichever Activity or
        // Service is passed in, and the trailing separator lets callers append names directly.
        return context.getApplicationContext().getFilesDir().getAbsolutePath() + 
                                  File.separator;
    }
    
    public static final String createTempFilePath(Context context)
    {
        String path = null;
        File file = null;
        try
        {
            // A null suffix makes File.createTempFile use ".tmp"; the file is actually created on
            // disk, and on IOException the method returns null.
            file = File.createTempFile("temp", null, new File( getAppPath(context) ) );
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        if( file != null )
            path = file.getAbsolutePath();
        return  path;
    }
    
    public static final String getShareFilePath()
    {
        String path = getPathBySdcard( PICTURE_TEMP_DIRS );
        if( path != null )
            path += "share." + Path.PICTURE_EXT;
        return path;
    }
    
    public static final String getPictureActivityTransferPath(Context context)
    {
        // Unlike getShareFilePath, this joins the temp folder onto the private files directory
        // rather than external storage, and it does not create that folder.
        String path = getAppPath(context) + PICTURE_TEMP_DIRS;
        if( path != null )
            path += "pictureActivityTransfer." + Path.PICTURE_EXT;
        return path;
    }
    
    public static final String getCacheFilePath(Context context)
    {
        String path = getAppPath(context);
        if( path != null )
            path += "cacheFile." + Path.PICTURE_EXT;
        return path;
    }
    
    public static final String getSDCardPath()
    {
        String path = null;
        if( Path.hasSDcard() )
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
        return  path;
    }
    
    public static boolean hasSDcard()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); 
    }
    
    public static final String getOriginalPictureSavePath()
    {
        return getPathBySdcard( PICTURE_ORIGINAL_DIRS );
    }
    
    public static final String getCompletePictureSavePath()
    {
        return getPathBySdcard( PICTURE_COMPLETE_DIRS );
    }
    
    public static final String getMaskSavePath()
    {
        return getPathBySdcard( Path.MASK_DIRS );
    }
    
    public static String createName()
    {
        // The name comes from the millisecond clock, e.g. 1234 ms gives "Lanhai_1234.jpg", so two
        // calls within the same millisecond yield the same name.
        return "Lanhai_" + System.currentTimeMillis() + "." + Path.PICTURE_EXT;
    }
    
    public static String getPathBySdcard(String path)
    {
        String sdPath = null;
        // For example, with an external root of "/sdcard/" and MASK_DIRS the result is
        // "/sdcard/lanhaiCamera/mask/"; the mkdirs result is ignored, so the path is returned even
        // if creation fails.
        if( getSDCardPath() != null )
        {
            sdPath = getSDCardPath() + path;
            File dir = new File( sdPath );
            if( dir.exists() == false )
                dir.mkdirs();
        }
        return  sdPath;
    }
    
    public static String getDbPath()
    {
        // Creates the db folder as a side effect; the file name is appended only when storage is
        // mounted.
        String path = getPathBySdcard( Path.PUBLIC_DATABASE_DIRS );
        if( path == null )
            return null;
        else
            return path + "resources.db";
    }
}
