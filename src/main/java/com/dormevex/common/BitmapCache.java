/*
 * Keeps decoded image files in an LruCache keyed by file path, and decodes on a miss without
 * density scaling in RGB_565. Since sizeOf isn't overridden, the limit of 96 counts entries rather
 * than bytes.
 */
package com.dormevex.common;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

@SuppressLint("NewApi")
public class BitmapCache extends LruCache<String, Bitmap>{

	BitmapFactory.Options mOptions = new BitmapFactory.Options();

	public BitmapCache() {
		super(96);
		
		mOptions.inScaled = false;
		mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
	}
	
	@Override
	protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue){
		// Runs for eviction, for explicit removal and for replacement by put, so a bitmap a caller
		// got earlier becomes unusable once it leaves the cache; the check avoids recycling twice.
		if(!oldValue.isRecycled()){
			oldValue.recycle();
		}
	}

    public boolean isCached(String path){
    	return this.get(path) != null;
    }

    public Bitmap getCachedBitmap(String path){
    	return this.get(path);
    }
	
    public Bitmap getBitmap(String path){
		Bitmap bitmap = this.get(path);
		// On a miss the file is decoded; a decode that throws or returns null gives null and
		// nothing is cached, so the decode is tried again on every later call.
		if(bitmap == null){
			try{
				bitmap = BitmapFactory.decodeFile(path, mOptions);
			}catch(Exception e){
			}
			if(bitmap != null){
				this.put(path, bitmap);
			}
		}
		return bitmap;
	}
    
    public void clear(){
    	this.evictAll();
    }
}
