/*
 * Turns a raw nine-patch image into a Bitmap carrying the binary chunk that NinePatchDrawable
 * needs; the image's one-pixel border marks the stretch areas and the padding with black pixels.
 * createNinePatchChunk scans the top row and left column for stretch divisions.
 * applyPaddingFromMarkers then reads the bottom row and right column into the header's padding
 * fields. decodeNinePatch crops the border and attaches the chunk through reflection, and
 * loadDrawable builds the drawable, reading the padding back with readPaddingRect. Every int in
 * the chunk is little-endian.
 */
package com.zaltaro.exitpop.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

public class NinePatchHelper {

	/**
	 * Reads a little-endian int: bytes 10 00 00 00 (hex) at the offset give 16.
	 */
	private static int readInt(byte[] p, int offset) {
		int b1 = p[0 + offset] & 0xFF;
		int b2 = p[1 + offset] & 0xFF;
		int b3 = p[2 + offset] & 0xFF;
		int b4 = p[3 + offset] & 0xFF;

		return b1 | (b2 << 8) | (b3 << 16) | (b4 << 24);
	}

	/**
	 * Reads the padding stored in a nine-patch chunk into the rect.
	 */
	public static void readPaddingRect(byte[] buffer, Rect padding) {
		// Expects a chunk of at least 28 bytes.
		padding.left = readInt(buffer, 12);
		padding.right = readInt(buffer, 16);
		padding.top = readInt(buffer, 20);
		padding.bottom = readInt(buffer, 24);
	}

	/**
	 * Writes v least significant byte first, matching readInt.
	 */
	private static void writeInt(OutputStream os, int v) throws IOException {
		os.write((v >> 0) & 0xFF);
		os.write((v >> 8) & 0xFF);
		os.write((v >> 16) & 0xFF);
		os.write((v >> 24) & 0xFF);
	}

	/**
	 * The bitmap must still have its one-pixel border and be at least 3 pixels on each side, since
	 * the scans read width-2 and height-2 pixels and index element 0.
	 */
	public static byte[] createNinePatchChunk(Bitmap bitmap) throws IOException {
		final int bitmapWidth = bitmap.getWidth();
		final int bitmapHeight = bitmap.getHeight();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		byte[] chunk = null;
		/**
		 * Chunk layout:
		 * 
		 * byte[0] flag (set to 1)
		 * 
		 * byte[1] number of horizontal divs
		 * 
		 * byte[2] number of vertical divs
		 * 
		 * byte[3] number of color entries
		 * 
		 * byte[12] - byte[27] padding left, right, top, bottom (int32 each)
		 * 
		 * followed by the horizontal divs, the vertical divs and one color
		 * entry per region.
		 */

		int numberOfHorizontalPatches = 0;
		// Each patch counter counts the div boundaries written for its axis.
		int numberOfVerticalPatches = 0;

		// Reserve the 32-byte header
		for (int i = 0; i < 32; i++) {
			// The header bytes are written as zeros and patched once the scans are done; zero
			// padding also stands for no padding marker.
			baos.write(0x00);
		}

		// Horizontal Stretch: top row without the corner pixels
		final int[] xColors = new int[bitmapWidth - 2];
		// Stride bitmapWidth and start (1, 0) copy one row of width-2 pixels: the top border
		// without its corners.
		bitmap.getPixels(xColors, 0, bitmapWidth, 1, 0, bitmapWidth - 2, 1);

		final boolean xInitStretchyPixel = xColors[0] == Color.BLACK;
		final boolean xLastStretchyPixel = xColors[xColors.length - 1] == Color.BLACK;

		final int xLength = xColors.length;

		int lastEncounteredXColor = 0;
		int numberOfXRegions = 0;

		// Every color change from the previous pixel, starting from 0 (fully transparent), writes
		// a div at that index. For example, 10 pixels with black at 3 to 6 give divs 3 and 7.
		for (int x = 0; x < xLength; x++) {
			if (lastEncounteredXColor != xColors[x]) {
				numberOfHorizontalPatches++;
				writeInt(baos, x);
				lastEncounteredXColor = xColors[x];
			}
		}

		// A stretch that runs to the last pixel has no closing color change, so its end is written
		// as xLength; black at 5 to 9 of 10 gives divs 5 and 10.
		if (xLastStretchyPixel) {
			numberOfHorizontalPatches++;
			writeInt(baos, xLength);
		}
		// There is one region more than there are divs, less one for an empty span at each edge
		// the stretch touches. Divs 3 and 7 give 3 regions, while divs 0 and 5 give 3 - 1 = 2.
		numberOfXRegions = numberOfHorizontalPatches + 1;

		if (xInitStretchyPixel) {
			numberOfXRegions--;
		}
		if (xLastStretchyPixel) {
			numberOfXRegions--;
		}

		// Vertical Stretch
		final int[] yColors = new int[bitmapHeight - 2];
		// Stride 1 and width 1 starting at (0, 1) copy the left border column without its corners.
		bitmap.getPixels(yColors, 0, 1, 0, 1, 1, bitmapHeight - 2);

		final boolean yInitStretchyPixel = yColors[0] == Color.BLACK;
		final boolean yLastStretchyPixel = yColors[yColors.length - 1] == Color.BLACK;
		final int yLength = yColors.length;

		int lastEncounteredYColor = 0;
		int numberOfYRegions = 0;

		for (int y = 0; y < yLength; y++) {
			if (lastEncounteredYColor != yColors[y]) {
				numberOfVerticalPatches++;
				writeInt(baos, y);
				lastEncounteredYColor = yColors[y];
			}
		}

		// The same closing rule applies as for the top row.
		if (yLastStretchyPixel) {
			numberOfVerticalPatches++;
			writeInt(baos, yLength);
		}
		numberOfYRegions = numberOfVerticalPatches + 1;

		if (yInitStretchyPixel) {
			numberOfYRegions--;
		}
		if (yLastStretchyPixel) {
			numberOfYRegions--;
		}

		// Write number of colors as fillers
		final int numberOfPatches = numberOfXRegions * numberOfYRegions;
		for (int i = 0; i < numberOfPatches; i++) {
			writeInt(baos, 1);
		}

		chunk = baos.toByteArray();
		// The counts overwrite single reserved bytes in the copied array, which is why they are
		// set after toByteArray.
		chunk[0] = 0x01;
		chunk[1] = (byte) (numberOfHorizontalPatches);
		chunk[2] = (byte) (numberOfVerticalPatches);
		chunk[3] = (byte) (numberOfPatches);

		// Padding is patched into the same array, so this call must come after toByteArray.
		applyPaddingFromMarkers(bitmap, chunk);

		return chunk;
	}

	/**
	 * Reads the padding markers from the bottom row and the right column and
	 * writes them into the padding fields of the chunk.
	 */
	private static void applyPaddingFromMarkers(Bitmap bitmap, byte ninePatchData[]) {
		// The bottom border is read without its corners, at y = height - 1.
		int bottomRow[] = new int[bitmap.getWidth() - 2];
		bitmap.getPixels(bottomRow, 0, bottomRow.length, 1,
				bitmap.getHeight() - 1, bottomRow.length, 1);

		// Left padding is the index of the first black pixel, so a first black pixel at 2 gives 2;
		// with no black pixel the field keeps its zero.
		for (int i = 0; i < bottomRow.length; i++) {
			if (Color.BLACK == bottomRow[i]) {
				writeIntAt(ninePatchData, 12, i);
				break;
			}
		}
		for (int i = bottomRow.length - 1; i >= 0; i--) {
			if (Color.BLACK == bottomRow[i]) {
				// The pixels after the last black index i: length 10 with the last black at 6 gives 3.
				writeIntAt(ninePatchData, 16, (bottomRow.length - i - 1));
				break;
			}
		}
		// The right border column is read without its corners; top and bottom are found the same
		// way as left and right.
		int rightColumn[] = new int[bitmap.getHeight() - 2];
		bitmap.getPixels(rightColumn, 0, 1, bitmap.getWidth() - 1, 1, 1, rightColumn.length);

		for (int i = 0; i < rightColumn.length; i++) {
			if (Color.BLACK == rightColumn[i]) {
				writeIntAt(ninePatchData, 20, i);
				break;
			}
		}
		for (int i = rightColumn.length - 1; i >= 0; i--) {
			if (Color.BLACK == rightColumn[i]) {
				writeIntAt(ninePatchData, 24, (rightColumn.length - i - 1));
				break;
			}
		}
	}

	/**
	 * Writes v little-endian into the array in place, for header fields set after the array is
	 * built.
	 */
	private static void writeIntAt(byte[] chunk, int offset, int v) {
		chunk[offset + 0] = (byte) ((v >> 0) & 0xFF);
		chunk[offset + 1] = (byte) ((v >> 8) & 0xFF);
		chunk[offset + 2] = (byte) ((v >> 16) & 0xFF);
		chunk[offset + 3] = (byte) ((v >> 24) & 0xFF);
	}

	/**
	 * Builds a chunk from every decoded image and checks it with NinePatch.isNinePatchChunk; a
	 * rejected chunk returns the image uncropped.
	 */
	public static Bitmap decodeNinePatch(InputStream is) throws IOException, IllegalAccessException, NoSuchFieldException {
		Bitmap bitmap = BitmapFactory.decodeStream(is);
		byte[] ninePatchChunk = createNinePatchChunk(bitmap);
		if (NinePatch.isNinePatchChunk(ninePatchChunk)) {
			// Cropping one pixel from each side drops the marker border, so 52x52 becomes 50x50;
			// the original is recycled because only the copy is returned.
			Bitmap newBitmap = Bitmap.createBitmap(bitmap, 1, 1, bitmap.getWidth() - 2, bitmap.getHeight() - 2);
			bitmap.recycle();
			// The chunk goes into Bitmap's private mNinePatchChunk field, which getNinePatchChunk
			// returns; NoSuchFieldException propagates if the field does not exist.
			Field field = newBitmap.getClass().getDeclaredField("mNinePatchChunk");
			field.setAccessible(true);
			field.set(newBitmap, ninePatchChunk);
			return newBitmap;
		} else {
			return bitmap;
		}
	}

	/**
	 * Opens the asset by name and closes the stream after decoding, whether or not decoding
	 * throws.
	 */
	public static Bitmap loadAssetBitmap(Context context, String name) throws IOException, IllegalAccessException,
			NoSuchFieldException {
		InputStream is = AppUtils.openAsset(context, name);
		try {
			return decodeNinePatch(is);
		} finally {
			is.close();
		}
	}

	/**
	 * Builds a NinePatchDrawable when a chunk was attached, else a plain BitmapDrawable; the
	 * reflective steps' exceptions pass through to the caller.
	 */
	public static Drawable loadDrawable(Context c, String name) throws IOException, IllegalAccessException,
			NoSuchFieldException {
		Bitmap b = loadAssetBitmap(c, name);
		if (null == b.getNinePatchChunk()) {
			return new BitmapDrawable(b);
		} else {
			Rect padding = new Rect();
			// The padding comes from the header fields filled by applyPaddingFromMarkers.
			readPaddingRect(b.getNinePatchChunk(), padding);
			return new NinePatchDrawable(c.getResources(), b, b.getNinePatchChunk(), padding, null);
		}
	}

}
