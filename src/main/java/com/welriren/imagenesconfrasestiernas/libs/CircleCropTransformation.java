/*
 * A Glide bitmap transformation that keeps the centre square of an image and draws it as an
 * anti-aliased circle. It draws into a bitmap from Glide's pool when one is free, otherwise into a
 * new one. The requested output size is ignored: the result's side equals the input's shorter
 * side.
 */
package com.welriren.imagenesconfrasestiernas.libs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class CircleCropTransformation extends BitmapTransformation {


	public CircleCropTransformation(Context context) {
		super(context);
	
	}

	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap toTransform,
			int outWidth, int outHeight) {
		
		return transformCircle(pool, toTransform);
		
	}
	
	
	
	private static Bitmap transformCircle(BitmapPool pool, Bitmap bitmap) {
		 if (bitmap == null) {
		        return null;
		    }

		    // Example: 300x200 gives size 200, x 50 and y 0, so the middle 200x200 square is kept.
		    int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		    int x = (bitmap.getWidth() - size) / 2;
		    int y = (bitmap.getHeight() - size) / 2;

		    Bitmap squaredBitmap = Bitmap.createBitmap(bitmap, x, y, size, size);
		    Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
		    if (result == null) {
		        result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		    }

		    Canvas canvas = new Canvas(result);
		    Paint paint = new Paint();
		    // The shader maps the square onto the canvas one to one, and the circle lies inside
		    // it, so the clamped edges are never sampled.
		    paint.setShader(new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		    paint.setAntiAlias(true);
		    // Radius is half the side, centred at (r, r), so the circle touches all four edges.
		    float r = size / 2f;
		    canvas.drawCircle(r, r, r, paint);
		    return result;
	}

	@Override
	public String getId() {
		// Glide uses this id in cache keys; a fixed id fits because the output depends only on the
		// input bitmap.
		return getClass().getName();
	}
	

}
