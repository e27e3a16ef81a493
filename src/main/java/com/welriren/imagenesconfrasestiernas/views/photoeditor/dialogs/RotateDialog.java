/*
 * Lets the user rotate one view with a seek bar, applying each change at once so the view turns
 * live. OK only closes the dialog, and nothing restores the earlier angle.
 */
package com.welriren.imagenesconfrasestiernas.views.photoeditor.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.welriren.imagenesconfrasestiernas.R;

public class RotateDialog extends Dialog implements View.OnClickListener{
	private float rotation;
	private View target;	
	
	private SeekBar seekBar;
	
	@SuppressLint("NewApi")
	public RotateDialog(Context context, View target) {
		super(context);
		this.target = target;
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_photo_editor_rotate);
		
		seekBar = (SeekBar) this.findViewById(R.id.rotateSeekBar);
		Button ok = (Button) this.findViewById(R.id.okButton);
		
		ok.setText(android.R.string.ok);
		
		// Starting from the view's current angle opens the bar where the view already is; the cast
		// drops any fraction, so 45.7 degrees shows as 45.
		rotation = target.getRotation();
		
		// Progress 0..360 is used directly as the angle in degrees.
		seekBar.setMax(360);
		seekBar.setProgress((int) rotation);
		setTitle("Rotation");
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int rotation, boolean fromUser) {
				target.setRotation(rotation);    		
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		
		ok.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Only the OK button is registered with this listener.
		if(v.getId() == R.id.okButton){
			dismiss();
		}		
	}
}
