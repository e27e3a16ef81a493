/*
 * Holds one font's display name and the file path its typeface is loaded from.
 */
package com.welriren.imagenesconfrasestiernas.views.photoeditor.tools;

public class FontItem {
	private String name;
	private String path;
	
	public FontItem(String name, String path) {
		this.name = name;
		this.path = path;
	}
	
	public String getName() {
		return name;
	}
	
	public String getPath() {
		return path;
	}
}
