package com.welriren.imagenesconfrasestiernas.views.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.views.photoeditor.tools.ViewTouchListener;

/**
 * Root of the photo editor screen: the photo with the views placed over it, and the delete, rotate
 * and edit buttons that follow the selection. The static methods act on the editor on screen, the
 * last one attached to a window.
 */
public class PhotoEditorLayout extends RelativeLayout {

	private static PhotoEditorLayout current;

	private RelativeLayout canvas;
	private ImageView photoView;
	private View deleteButton;
	private View rotateButton;
	private View editButton;

	public PhotoEditorLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		canvas = (RelativeLayout) findViewById(R.id.photo_editor_canvas_relative_layout);
		photoView = (ImageView) findViewById(R.id.photo_editor_photo_image_view);
		deleteButton = findViewById(R.id.photo_editor_delete_button);
		rotateButton = findViewById(R.id.photo_editor_rotate_button);
		editButton = findViewById(R.id.photo_editor_edit_button);

		// A tap on the photo, outside the placed views, clears the selection.
		photoView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewTouchListener.deselect();
			}
		});

		current = this;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		current = this;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (current == this) {
			current = null;
		}
	}

	/*
	 |--------------------------------------------------------------------------
	 | Editor on screen
	 |--------------------------------------------------------------------------
	 */

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Places the view over the photo and selects it.
	 */
	public static void addEditableView(View view) {
		if (current != null) {
			current.canvas.addView(view);
			ViewTouchListener.select(view);
		}
	}

	/**
	 * Takes the selected view off the photo; nothing happens when none is selected.
	 */
	public static void removeSelectedView() {
		View selected = ViewTouchListener.getSelectedView();
		if (current != null && selected != null) {
			ViewTouchListener.deselect();
			current.canvas.removeView(selected);
		}
	}

	public static void showDeleteButton() {
		setButtonVisible(current == null ? null : current.deleteButton, true);
	}

	public static void hideDeleteButton() {
		setButtonVisible(current == null ? null : current.deleteButton, false);
	}

	public static void showRotateButton() {
		setButtonVisible(current == null ? null : current.rotateButton, true);
	}

	public static void hideRotateButton() {
		setButtonVisible(current == null ? null : current.rotateButton, false);
	}

	public static void showEditButton() {
		setButtonVisible(current == null ? null : current.editButton, true);
	}

	public static void hideEditButton() {
		setButtonVisible(current == null ? null : current.editButton, false);
	}

	private static void setButtonVisible(View button, boolean visible) {
		if (button != null) {
			button.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/*
	 |--------------------------------------------------------------------------
	 | This editor
	 |--------------------------------------------------------------------------
	 */

	public void setPhoto(Bitmap photo) {
		photoView.setImageBitmap(photo);
	}

	public boolean hasPhoto() {
		return photoView.getDrawable() != null;
	}

	/**
	 * Draws the photo and the views over it into a bitmap, cut to the area where the photo shows.
	 * The selection is cleared first so its border is not drawn.
	 */
	public Bitmap renderBitmap() {
		ViewTouchListener.deselect();

		Bitmap bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
		canvas.draw(new Canvas(bitmap));

		Drawable drawable = photoView.getDrawable();
		if (drawable == null) {
			return bitmap;
		}

		RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		Matrix matrix = new Matrix(photoView.getImageMatrix());
		matrix.postTranslate(photoView.getLeft() + photoView.getPaddingLeft(), photoView.getTop() + photoView.getPaddingTop());
		matrix.mapRect(bounds);

		int left = Math.max(0, Math.round(bounds.left));
		int top = Math.max(0, Math.round(bounds.top));
		int right = Math.min(bitmap.getWidth(), Math.round(bounds.right));
		int bottom = Math.min(bitmap.getHeight(), Math.round(bounds.bottom));
		if (right <= left || bottom <= top) {
			return bitmap;
		}
		return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
	}
}
