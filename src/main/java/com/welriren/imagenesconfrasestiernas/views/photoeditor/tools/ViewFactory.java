/*
 * Makes the image and text views placed on the editor, each sized to its content and centered in a
 * RelativeLayout parent; callers fill in the content and style.
 */
package com.welriren.imagenesconfrasestiernas.views.photoeditor.tools;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewFactory {
	public static ImageView createImageView(Context context){
		ImageView view = new ImageView(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		// The centering rule takes effect only when the view is added to a RelativeLayout.
		params.addRule(RelativeLayout.CENTER_IN_PARENT);		
		view.setLayoutParams(params);
		
		return view;
	}
	
	public static TextView createTextView(Context context){
		TextView view = new TextView(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		view.setLayoutParams(params);
		
		return view;
	}
}
