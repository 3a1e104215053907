/*
 * Process-wide key-value store, created eagerly, through which components hand objects to each
 * other in one shared HashMap.
 */
package com.renlador.lanhaicamera;

import java.util.HashMap;
import java.util.Map;

public class ShareData
{
    private static ShareData           mData       = new ShareData();
    private        Map<Object, Object> mMap        = new HashMap<Object, Object>();
    
    private ShareData()
    {
        
    }
    
    public static ShareData getShareData()
    {
        return mData;
    }
    
    public Object getData( Object key )
    {
        return mMap.get( key );
    }
    
    public void setData( Object key, Object value )
    {
        // An existing key is overwritten; getData returns null for a key never set.
        mMap.put( key, value );
    }
    
  
}
