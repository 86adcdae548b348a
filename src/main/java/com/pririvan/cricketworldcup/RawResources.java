/*
 * Builds, once when the class loads, a map from the name of each int field in R.raw to its value
 * by reflection; getId then drops a file name's extension and returns the mapped id, or -1 when no
 * field matches.
 */
package com.pririvan.cricketworldcup;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;


public class  RawResources
{
    private static Map<String, Integer> resources = null;
    
    static
    {
        try
        {
            Class<?> c = R.raw.class;
            
            Field[] fields = c.getDeclaredFields();

            resources = new HashMap<String, Integer>();
            
            for (Field f : fields)
            {
                f.setAccessible(true);
                Class<?> type = f.getType();
                
                // Only primitive int fields are kept, since a primitive type's toString is just
                // "int".
                if (type.toString().equals("int"))
                {
                    String fieldName = f.getName();
                    ICE3DLogging.LogDebug(null, fieldName);
                    // The fields are static, so no instance is passed.
                    Integer value = f.getInt(null);
                    resources.put(fieldName, value);
                }
            }
        }
        catch (Exception e)
        {
            ICE3DLogging.LogThrowable(e);
        }
        
    }
    
    // Looks up a raw resource id by file name, ignoring the extension
    public static int getId(String name)
    {
        // The name must contain a '.'; for example "intro.mp3" is looked up as "intro".
        String fileName = name.substring(0, name.lastIndexOf('.'));
        
        ICE3DLogging.LogDebug(null, "Search: " + fileName);
        
        Integer value = resources.get(fileName);
        
        return (value == null ? -1 : value);
        
    }
}
