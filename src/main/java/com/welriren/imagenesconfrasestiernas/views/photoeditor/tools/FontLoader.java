/*
 * Builds the list of installed fonts by scanning fixed system font folders, reading each file's
 * name through TtfNameReader and keeping one entry per name, ignoring case.
 */
package com.welriren.imagenesconfrasestiernas.views.photoeditor.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FontLoader {

    /**
     * Compares names only, so two files that share a name count as the same font.
     */
    static boolean containsFont(ArrayList<FontItem> fontlist, FontItem font) {
        boolean found = false;
        for (FontItem f : fontlist) {
            if (f.getName().equalsIgnoreCase(font.getName())) {
                found = true;
            }
        }
        return found;
    }

    public static ArrayList<FontItem> loadFonts(){
        ArrayList<FontItem> list = new ArrayList<FontItem>();

        HashMap<String, String> fontlistMap = scanFontDirs();
        // When no font can be read at all, the result is an empty list rather than null.
        if (fontlistMap == null) {
            return list;
        }

        // The first file seen with a name is kept, so which of several same-named files survives
        // depends on the HashMap's iteration order.
        for (Map.Entry<String, String> entry : fontlistMap.entrySet()) {
            FontItem font = new FontItem(entry.getValue(), entry.getKey());

            if (!containsFont(list, font)) {
                list.add(font);
            }
        }
        
        return list;
    }
    
    // Maps each font file path to the font name read from it; null when nothing was found
    public static HashMap<String, String> scanFontDirs() {
        // Missing folders are skipped, so a device may have any mix of these.
        String[] dirs = {
                "/system/fonts",
                "/system/font",
                "/data/fonts"
        };

        HashMap<String, String> fontMap = new HashMap<String, String>();

        TtfNameReader reader = new TtfNameReader();

        for (String dir : dirs) {
            File dirFile = new File(dir);
            if (dirFile.exists()) {
                File[] fonts = dirFile.listFiles();
                if (fonts != null) {
                    for (File font : fonts) {
                        String name = reader.readFontName(font.getAbsolutePath());
                        // Files that are not fonts, or whose name can't be read, come back as null
                        // and are left out.
                        if (name != null) {
                            fontMap.put(font.getAbsolutePath(), name);
                        }
                    }
                }
            }
        }

        return fontMap.isEmpty() ? null : fontMap;
    }
}
