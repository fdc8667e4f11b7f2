package com.quavazo.comomail.utils;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoAttachUtils {

    protected static final String ROOT_DIR = "quavazo";
	protected static final String DEFAULT_PROFILE = "default";
	
    protected static final String DATE_FORMAT = "yyyy_MM_dd__HH_mm_ss_SSS";
    
    protected static final String FILE_EXTENSION = ".jpg";
	
	/**
	 * Creates the root directory and a per-user subdirectory, using "default" for a null or empty
	 * name. Returns the absolute path whether or not mkdirs succeeded.
	 */
	public static String getPathToProfile(String userName) {
	
        String pathRootDir = Environment.getExternalStorageDirectory() + File.separator + ROOT_DIR;
	
        File fileRootDir = new File(pathRootDir);
	
        // create roor dir
        fileRootDir.mkdirs();
	
        String pathProfile = pathRootDir + File.separator + (TextUtils.isEmpty(userName) ? DEFAULT_PROFILE : userName);
	
        // create user dir
        File fileProfile = new File(pathProfile);

        fileProfile.mkdirs();

        return fileProfile.getAbsolutePath();
	}
	
	
	/**
	 * Builds the name from the current time in yyyy_MM_dd__HH_mm_ss_SSS plus ".jpg". It re-reads
	 * the clock until no file of that name exists, so a clash waits for the next millisecond.
	 * Returns the name only, not the path.
	 */
	public static String getTmpFileName(String dirToProfile)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

        String currentDateandTime;

        File retFile = null;
        boolean exists;

        do {
            currentDateandTime = sdf.format(new Date());

            retFile = new File(dirToProfile, currentDateandTime + FILE_EXTENSION);

            exists = retFile.exists();
            
        } while (exists);

        return retFile.getName();

    }
}
