/*
 * Makes an editor view selectable, draggable with one finger and scalable with a pinch. Selection
 * and gesture state are static, so one view is selected at a time across all listeners, and
 * PhotoEditorLayout's delete, rotate and edit buttons follow it. Each listener keeps its own pinch
 * scale, fed by a ScaleGestureDetector on every event.
 */
package com.welriren.imagenesconfrasestiernas.views.photoeditor.tools;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.TextView;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.views.photoeditor.PhotoEditorLayout;

public class ViewTouchListener implements View.OnTouchListener{
	/**
	 * The three state values only need to differ from one another.
	 */
	private static int idleState = 1000;
	private static int pointerDownState = 1001;
	private static int dragState = 1002;
	/**
	 * Shared by all listeners, since only one gesture is tracked at a time.
	 */
	private static int state = idleState;
	
	private static View selectedView;
	
	private int offsetX;
	private int offsetY;
	private float scale;
	
	private ScaleGestureDetector scaleDetector;
	
	public ViewTouchListener(Context context) {
		this.scale = 1.0f;
		
		this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Any touch selects the view, even one that only starts a pinch.
		select(v);
		
		// The detector sees every event before the switch, so the scale is current when a move
		// applies it.
		this.scaleDetector.onTouchEvent(event);
				
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				state = dragState;
				int[] location = new int[2];				
				// The parent's screen origin, taken from the parent itself, because the view's own
				// screen position moves with its scale and rotation.
				((View) v.getParent()).getLocationOnScreen(location);
				offsetX = location[0];
				offsetY = location[1];
				break;
				
			case MotionEvent.ACTION_POINTER_DOWN:
				state = pointerDownState;
				break;
				
			case MotionEvent.ACTION_POINTER_UP:
				// After a finger lifts, the state stays idle until the next first-finger down, so
				// moves then apply the scale rather than drag.
				state = idleState;
				break;
				
			case MotionEvent.ACTION_MOVE:
				// Centers the view under the finger in the parent's coordinates: with the parent
				// at screen x 100, the finger at 400 and a width of 200, x is 200, so the center
				// sits at 300 in the parent.
				int x = (int)event.getRawX() - this.offsetX - (v.getWidth() / 2);
				int y = (int)event.getRawY() - this.offsetY - (v.getHeight() /2);
				
				if(state == dragState){
					v.setX(x);
					v.setY(y);					
				}
				else{					
					v.setScaleX(this.scale);
					v.setScaleY(this.scale);
				}				
				break;
				
			case MotionEvent.ACTION_UP:
				state = idleState;
				v.performClick();
				break;
		}
		
    	// Returning true keeps the rest of the gesture coming to this listener.
    	return true;
	}
	
	/**
	 * view must not be null, since its background is set right away.
	 */
	public static void select(View view){
		if(selectedView != null){
			selectedView.setBackgroundResource(R.drawable.photo_editor_boder_view_inactive);
		}
		
		selectedView = view;
		selectedView.setBackgroundResource(R.drawable.photo_editor_boder_view_active);
		
		PhotoEditorLayout.showDeleteButton();
		PhotoEditorLayout.showRotateButton();
		
		if(selectedView instanceof TextView){
			PhotoEditorLayout.showEditButton();
		}
		else{
			PhotoEditorLayout.hideEditButton();
		}
	}
	
	public static void deselect(){
		if(selectedView != null){
			selectedView.setBackgroundResource(R.drawable.photo_editor_boder_view_inactive);
		}
		
		selectedView = null;

		PhotoEditorLayout.hideDeleteButton();
		PhotoEditorLayout.hideEditButton();
		PhotoEditorLayout.hideRotateButton();
	}
	
	public static View getSelectedView(){
		return selectedView;
	}
	
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
        	scale *= detector.getScaleFactor();

            // Clamped to 0.1..5.0; for example, 4.0 times a factor of 1.5 gives 6.0, which is kept
            // at 5.0.
            scale = Math.max(0.1f, Math.min(scale, 5.0f));

            return true;
        }
	}
}
