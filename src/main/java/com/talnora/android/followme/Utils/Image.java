package com.talnora.android.followme.Utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers for pictures the user picks (profile photos).
 */
public class Image {

	/** The picture at uri decoded so that neither side is much above maxSize pixels. */
	public static Bitmap getThumbnail(Context ctx, Uri uri, int maxSize) throws FileNotFoundException {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// The first pass reads only the size. The stream is then used up, so it is opened again
		// for the pixels.
		bounds.inJustDecodeBounds = true;
		InputStream in = open(ctx, uri);
		BitmapFactory.decodeStream(in, null, bounds);
		close(in);
		// Something that isn't a readable picture gives null.
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return null;
		}
		int largest = Math.max(bounds.outWidth, bounds.outHeight);
		int sample = 1;
		// maxSize must be above 0. The sample stays a power of two, which is what the decoder
		// uses. Example: at 4000 px and maxSize 1000 it goes 2, then 4, and stops before 8, giving
		// 1000 px.
		while (largest / (sample * 2) >= maxSize) {
			sample *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		in = open(ctx, uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		close(in);
		return bitmap;
	}

	/** The bitmap turned upright as the picture at uri says it was taken. */
	public static Bitmap autoRotateBitmap(Context ctx, Bitmap bitmap, Uri uri) {
		if (bitmap == null) {
			return null;
		}
		int rotation = getRotationForImage(ctx, uri);
		// An upright picture returns the same bitmap, not a copy.
		if (rotation == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(rotation);
		// Filtered for a smooth result. The source bitmap is left as it was.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** The bitmap scaled so that its longer side is maxSize, keeping its proportions. */
	public static Bitmap scaleImage(Bitmap bitmap, float maxSize) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// The scale can be above 1, so small pictures are enlarged. Example: 400x300 with maxSize
		// 200 gives 0.5, so 200x150. The max(1, ...) keeps a thin side at least 1 px.
		float scale = maxSize / Math.max(width, height);
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
	}

	/** The clockwise rotation in degrees (0, 90, 180, 270) the picture's EXIF data asks for. */
	public static int getRotationForImage(Context ctx, Uri uri) {
		ExifInterface exif = null;
		InputStream in = null;
		try {
			// File and schemeless links are read by path. Content links need the stream
			// constructor, available from API 24; below that the result is 0.
			if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
				exif = new ExifInterface(uri.getPath());
			} else if (Build.VERSION.SDK_INT >= 24) {
				in = ctx.getContentResolver().openInputStream(uri);
				exif = new ExifInterface(in);
			}
		} catch (IOException e) {
			// A read error counts as no rotation.
			e.printStackTrace();
		} finally {
			close(in);
		}
		if (exif == null) {
			return 0;
		}
		// A missing tag counts as normal. Mirrored orientations fall to 0.
		switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
		}
	}

	/** An upright JPEG copy of the picture at uri, in the app's cache; null if it can't be made. */
	public static Uri applyExifRotation(Context ctx, Uri uri) {
		FileOutputStream out = null;
		try {
			InputStream in = open(ctx, uri);
			// Decoded at full size, without sampling.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			close(in);
			bitmap = autoRotateBitmap(ctx, bitmap, uri);
			if (bitmap == null) {
				return null;
			}
			// A time-stamped name, so each call writes a new file.
			File file = new File(ctx.getCacheDir(), "rotated_" + System.currentTimeMillis() + ".jpg");
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			return Uri.fromFile(file);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Closed whether or not writing the JPEG succeeded.
			close(out);
		}
	}

	private static InputStream open(Context ctx, Uri uri) throws FileNotFoundException {
		// A link without a scheme is taken as a plain file path.
		if (uri.getScheme() == null) {
			return new java.io.FileInputStream(uri.getPath());
		}
		return ctx.getContentResolver().openInputStream(uri);
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
