/*
 * Manages one shared temp folder under the app storage directory. The first getTempManager call
 * creates it and deletes files older than six hours, provided external storage is mounted;
 * getFileName then returns unused paths inside it.
 */
package com.calroren.deformerfree;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class TempManager
   {
   // Временные файлы старше 6 часов удаляются
   private static final long KEEP_TEMP_TIME = 21600000L;
   private static TempManager instance =null;
   String tmpPath=null;
   private TempManager(Context context)
      {
   	File[] fnames;
   	if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
   		return;
		createDir(context);
		// If storage was unmounted at construction, tmpPath stays null and getFileName creates the
		// folder later.
		if ((fnames = new File(tmpPath).listFiles()) == null)
			return;
		int len = fnames.length;
		long now= System.currentTimeMillis();
		for (int i = 0; i < len; i++)
			if (now - fnames[i].lastModified()>KEEP_TEMP_TIME)
				fnames[i].delete();
      }

   public static TempManager getTempManager(Context c)
      {
   	if(instance==null)
   		instance=new TempManager(c);
   	return instance;
      } 

   private void createDir(Context context)
      {
		tmpPath = Utils.getStorageDir(context) + "/DeformerPlus/temp";
		new File(tmpPath).mkdirs();
		// The trailing slash lets callers append file names directly.
		tmpPath += "/";
      }

   String getFileName(Context context,String name,String prefix,String postfix)
      {
   	if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
   		return null;

   	if(tmpPath==null)
   		createDir(context);
   	// For name "img", prefix "_a" and postfix ".jpg", this tries img_a.jpg, then img_a1.jpg,
   	// img_a2.jpg and so on until a file is free.
   	String s0 = tmpPath + name + prefix + postfix;
   	if (new File(s0).exists())
   		{
   		for(int i=1 ; ; i++)
   			if (!new File(s0 = tmpPath + name + prefix + Integer.toString(i) + postfix).exists())
   				break;
   		}
   	return s0;
      }
   }
