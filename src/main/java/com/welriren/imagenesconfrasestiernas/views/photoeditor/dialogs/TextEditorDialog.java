/*
 * Creates a new text view on the editor or restyles the one currently selected, depending on the
 * editing flag. When editing, the form is filled from the selected TextView held by
 * ViewTouchListener. The font is chosen through FontPickerDialog, which sets the typeface on the
 * font button. On OK, applyStyle copies the text, typeface, size and color from the form onto the
 * target, and a new view is then handed to PhotoEditorLayout.
 */
package com.welriren.imagenesconfrasestiernas.views.photoeditor.dialogs;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.views.photoeditor.PhotoEditorLayout;
import com.welriren.imagenesconfrasestiernas.views.photoeditor.tools.ViewFactory;
import com.welriren.imagenesconfrasestiernas.views.photoeditor.tools.ViewTouchListener;
import com.welriren.imagenesconfrasestiernas.views.photoeditor.tools.colorpicker.ColorPicker;

public class TextEditorDialog extends Dialog implements View.OnClickListener{
	private TextView fontButton;
	private EditText contentEdit;
	private Button okButton;
	private SeekBar fontSizeBar;
	private ColorPicker colorPicker;
	/**
	 * True to restyle the selected view, false to add a new one.
	 */
	private boolean editing;
	
	private BaseActivity activity;
	
	public TextEditorDialog(BaseActivity activity, boolean editing) {
		super(activity);
		this.activity = activity;
		this.editing = editing;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_photo_editor_text_editor);
		this.setTitle("Text Editor");
		
		fontButton = (TextView) findViewById(R.id.selectFontButton);
	   	contentEdit = (EditText) findViewById(R.id.contentEditText);
	   	okButton = (Button) findViewById(R.id.photoEditorTextEditorOkButton);
	   	fontSizeBar = (SeekBar) findViewById(R.id.fontSizeSeekBar);
	   	colorPicker = (ColorPicker) findViewById(R.id.colorPicker);
	   	
	   	// Bar values are sizes in scaled points; applyStyle raises anything below 18.
	   	fontSizeBar.setMax(150);
	   	
	   	fontButton.setOnClickListener(this);
	   	okButton.setOnClickListener(this);
	   	
	   	// Editing with nothing selected leaves the form at its defaults.
	   	if(editing && ViewTouchListener.getSelectedView() != null){
	   		TextView tv = (TextView) ViewTouchListener.getSelectedView();
	   		
	   		contentEdit.setText(tv.getText().toString());
	   		// The view's size is in pixels and applyStyle sets it back in scaled points.
	   		fontSizeBar.setProgress((int) (tv.getTextSize() / tv.getResources().getDisplayMetrics().scaledDensity));
	   		fontButton.setTypeface(tv.getTypeface());
	   		colorPicker.setColor(tv.getCurrentTextColor());
	   	}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.selectFontButton:
				// The font button is passed as the picker's target, so the picked typeface lands
				// on it and applyStyle reads it from there.
				new FontPickerDialog(activity, fontButton).show();
				break;
				
			case R.id.photoEditorTextEditorOkButton:
				// Empty text is refused with a toast, and the dialog stays open.
				if(contentEdit.getText().toString().length()< 1){
					PhotoEditorLayout.showToast(activity, activity.getResources().getString(R.string.photo_editor_text_cant_be_empty));
				}
				else{
					if(editing){
						// If the selection was cleared in the meantime, OK closes without changing
						// anything.
						if(ViewTouchListener.getSelectedView() != null){
							applyStyle((TextView) ViewTouchListener.getSelectedView());
						}
					}
					else{
						TextView tv = ViewFactory.createTextView(activity);

						// Style is set before the view is added, so it appears already styled.
						applyStyle(tv);
						
						PhotoEditorLayout.addEditableView(tv);
					}
					
					dismiss();
				}
				break;
		}
	}
	
	private void applyStyle(TextView tv){
		String content = contentEdit.getText().toString();
		Typeface font = fontButton.getTypeface();
		int color = colorPicker.getColor();
		// TextView.setTextSize with a plain number uses scaled points; for example, progress 10 is
		// raised to 18, and progress 40 gives 40sp.
		int fontSize = fontSizeBar.getProgress();
		
		if(fontSize < 18){
			fontSize = 18;
		}
		
		// A new touch listener is set each time, replacing any earlier one, and its pinch scale
		// starts again at 1.0.
		tv.setOnTouchListener(new ViewTouchListener(activity));
		tv.setText(content);			
		tv.setTypeface(font);
		tv.setTextSize(fontSize);
		tv.setTextColor(color);
	}
}
