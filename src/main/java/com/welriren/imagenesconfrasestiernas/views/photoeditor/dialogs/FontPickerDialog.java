/*
 * Shows every font found by FontLoader in a list, each row drawn in its own typeface, and on a tap
 * applies the chosen font to the target TextView and closes. The target's text is replaced with
 * the font name. Its typeface is what TextEditorDialog later reads back when styling text, so the
 * target serves as both the label and the carrier of the choice.
 */
package com.welriren.imagenesconfrasestiernas.views.photoeditor.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.views.photoeditor.tools.FontItem;
import com.welriren.imagenesconfrasestiernas.views.photoeditor.tools.FontLoader;

import java.util.ArrayList;

public class FontPickerDialog extends Dialog {
	private ListView listView;
	private Context context;
	private TextView targetView;
	
	public FontPickerDialog(Context context, TextView targetView) {
		super(context);		
		this.context = context;
		// The list is built here but gets its adapter and click listener only in onCreate.
		listView = new ListView(context);
		this.targetView = targetView;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FontAdapter adapter = new FontAdapter(context, FontLoader.loadFonts());
		
		listView.setAdapter(adapter);
		
		setContentView(listView);
		setTitle("Fonts");
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped row is looked up by position in a new scan of the font directories,
				// not in the adapter's list, and the font file is loaded again from its path.
				FontItem item = FontLoader.loadFonts().get(position);
				
				Typeface typeface = Typeface.createFromFile(item.getPath());
				
				targetView.setTypeface(typeface);				
				targetView.setText(item.getName());
				
				dismiss();
			}
		});
	}
	
	private class FontAdapter extends ArrayAdapter<FontItem>{
		private LayoutInflater inflater;
		private ArrayList<FontItem> fonts;
		
		public FontAdapter(Context context, ArrayList<FontItem> fonts) {
			super(context, 0, fonts);
			
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.fonts = fonts;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as it is; only a new one is inflated, with no parent
			// because the ListView attaches it itself.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.dialog_photo_editor_text_editor_font_item, null);
			}
			
			TextView textView = (TextView) convertView.findViewById(R.id.dialogPhotoEditorTextEditorFontItemTextView);
			
			FontItem item = fonts.get(position);
			
			textView.setText(item.getName());
			// Each row loads its typeface from the file every time it is bound.
			textView.setTypeface(Typeface.createFromFile(item.getPath()));
			
			return convertView;
		}
	}
}
