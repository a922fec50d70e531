/*
 * Count-limited Universal Image Loader memory cache. A map holds the bitmaps, and a parallel key
 * list records insertion order so the oldest entry can be evicted before each put once the limit
 * is reached. Evicted and removed bitmaps are recycled.
 */
package com.quarirex.crutch.bitmapmanager;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 
 * @类名: BitmapMemoryCache
 * 
 * @描述: 将三级缓存中，内级的cache定制出来，方便我进行一些定制行为
 * 该内存可以 对size进行检测限制
 * 
 */
public class BitmapMemoryCache implements MemoryCache {
			private HashMap<String, Bitmap> map;
			/**
			 * Must hold the same keys as map; index 0 is always the oldest key.
			 */
			private ArrayList<String> mKeys;
			private int countOfBitmaps;//cache中最大bitmap数量
			
            /**
             * 构造函数--创建一个指定大小的内存缓存.
             * @param countOfBitmaps 最大Bitmap数量
             */
            public BitmapMemoryCache(int countOfBitmaps) {
            		this.countOfBitmaps = countOfBitmaps;
            		this.map = new HashMap<String, Bitmap>();
            		this.mKeys = new ArrayList<String>();
            }

	
            @Override
    		public boolean put(String key, Bitmap value) {
    			// Trimming before inserting evicts at most one entry per put. For example, with a
    			// limit of 3 and 3 entries, a fourth put drops mKeys[0] first. This happens even
    			// when the key being put is already present.
    			trimToSize(countOfBitmaps);  	
               map.put(key, value);
               // a key put again moves to the end instead of being listed twice
               mKeys.remove(key);
               mKeys.add(key);
               return true;
    		}
            
            /**
             * 移除最早放入的元素,即列表最前面
             * 该方法在put之前调用，则使其能够存放这几个Bitmap
             */
            private void trimToSize(int maxSize) {
            	if(map.size() >= countOfBitmaps) {
            		String key = mKeys.get(0);
            		Bitmap b = map.remove(key);
            		mKeys.remove(key);
            		// Recycling frees the pixel memory, so any other holder of this Bitmap can no
            		// longer draw it.
            		if(b != null && !b.isRecycled()) {
            			b.recycle();
            		}
            	}
            }
            

                      @Override
    		public Bitmap get(String key) {
                          return map.get(key);
    		}

                      @Override
    		public void remove(String key) {
    			// A null key throws here, while get and put pass it on to the HashMap.
    			if (key == null) {
    				throw new NullPointerException("key == null");
    			}
                       Bitmap bitmap = map.remove(key);
                       mKeys.remove(key);
                       if (bitmap != null && !bitmap.isRecycled()) {
                          bitmap.recycle();
                      }
    		}

                      @Override
    		public Collection<String> keys() {
    			// Returns a copy, so callers can iterate while the cache changes.
    			return new HashSet<String>(map.keySet());
    		}


                      @Override
    		public void clear() {
    			// Unlike remove and eviction, clear drops the references without recycling the
    			// bitmaps.
    			map.clear();
    			mKeys.clear();
    		}

}
