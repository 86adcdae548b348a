/*
 * Provides one cache directory for the process and maps URLs to files inside it. The first
 * getInstance call stores that call's context and builds the directory through getCachePath and
 * createFolder. Later calls return the same instance whatever context they pass. getFile returns
 * null when no directory could be made.
 */
package com.evsalin.sdk.lib.and;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class EvsalinFileCache {

	private static EvsalinFileCache mInstance = null;
    private static String DIR_ROOT = "Evsalin";
    
    private File cacheDir;
    
    private Context mCtx = null;
    
    private EvsalinFileCache()
    {
    }

    public static EvsalinFileCache getInstance(Context ctx)
    {
    	if (mInstance == null)
    	{
    		mInstance = new EvsalinFileCache();
    		mInstance.mCtx = ctx;
    		mInstance.createCache();
    	}
    	
    	return mInstance;
    }
    
    public File getFile(String url){
        File f = null;
        if (cacheDir != null)
        {
        	// Files are identified by the hash code of their URL
        	String filename=String.valueOf(url.hashCode());
        	// Different URLs with equal hash codes map to the same file.
        	f = new File(cacheDir, filename);
        }
        
        return f;
        
    }
    
    public void createCache()
    {
    	if (cacheDir == null)
    	{
        	String sPath = this.getCachePath(mCtx, DIR_ROOT);
        	// getCachePath returns an empty string on failure; cacheDir then stays null, and
        	// getFile returns null.
        	if (sPath != "")
        		cacheDir = new File(sPath);
        	else
        		cacheDir = null;
    	}
    }
    
    private static final String createFolder(File path)
    {
    	String sFullPath = "";
    
		try
		{
			// A plain file with this name is deleted so the directory can be made, while an
			// existing directory is returned as it is. Returned paths end with "/".
			if(path.exists())
			{
				if(!path.isDirectory())
					path.delete();
				else
					return (path.getAbsolutePath()+"/");
			}
			
			path.mkdirs();
			sFullPath = path.getAbsolutePath()+"/";
		}
		catch(Exception e){}
		
		return sFullPath;
    }
    
    public static String getCachePath(Context context, String sPath)
    {
    	String sFullPath = "";
    	
    	try
    	{
			File FTemp = null;

			// External storage is used when mounted, otherwise the app's internal cache. With
			// sPath "Evsalin" the folder is Evsalin/Evsalin.
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				FTemp = new File(Environment.getExternalStorageDirectory(), DIR_ROOT + "/" + sPath);
			else
				FTemp = new File(context.getCacheDir().getAbsolutePath(), DIR_ROOT + "/" + sPath);
			sFullPath = EvsalinFileCache.createFolder(FTemp);
    	}
    	catch(Exception e){}
    	
    	return sFullPath;
    }
    
}
