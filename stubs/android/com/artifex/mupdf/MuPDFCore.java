// Stand-in for MuPDF's core (the native renderer): counts a PDF's page objects, reads their
// MediaBox sizes and draws each page as a white sheet with its page number. It decrypts nothing.
package com.artifex.mupdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFCore {

	private static final Pattern OBJECT = Pattern.compile("\\d+\\s+\\d+\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
	private static final Pattern TYPE = Pattern.compile("/Type\\s*/Page(s?)(?![A-Za-z0-9])");
	private static final String NUMBER = "\\s*([-+]?[\\d.]+)";
	private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[" + NUMBER + NUMBER + NUMBER + NUMBER + "\\s*\\]");

	private final List<PointF> pageSizes = new ArrayList<PointF>();
	private final boolean encrypted;

	public MuPDFCore(String path) throws Exception {
		RandomAccessFile file = new RandomAccessFile(path, "r");
		byte[] bytes;
		try {
			bytes = new byte[(int) file.length()];
			file.readFully(bytes);
		} finally {
			file.close();
		}
		String text = new String(bytes, "ISO-8859-1");
		if (!text.startsWith("%PDF-")) {
			throw new Exception("Not a PDF file: " + path);
		}
		encrypted = text.contains("/Encrypt");

		// A page without its own MediaBox takes the one of its /Pages node, else 612x792.
		PointF inherited = new PointF(612, 792);
		List<PointF> boxes = new ArrayList<PointF>();
		// Only page objects written as plain text are found, so pages inside compressed object
		// streams are missed, whereas MuPDF reads those too.
		Matcher object = OBJECT.matcher(text);
		while (object.find()) {
			Matcher type = TYPE.matcher(object.group(1));
			if (type.find()) {
				Matcher box = MEDIA_BOX.matcher(object.group(1));
				// Only MediaBox gives the size here, whereas MuPDF's page bounds also apply
				// CropBox and /Rotate.
				PointF size = box.find() ? new PointF(
						Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)),
						Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2))) : null;
				if (type.group(1).length() == 0) {
					boxes.add(size);
				} else if (size != null) {
					inherited = size;
				}
			}
		}
		if (boxes.isEmpty()) {
			throw new Exception("No pages found in " + path);
		}
		for (PointF size : boxes) {
			pageSizes.add(size != null ? size : inherited);
		}
	}

	public int countPages() {
		return pageSizes.size();
	}

	public PointF getPageSize(int page) {
		PointF size = pageSizes.get(clamp(page));
		return new PointF(size.x, size.y);
	}

	/** Draws the patch (patchX, patchY, patchW, patchH) of the page scaled to pageW x pageH into bm. */
	public synchronized void drawPage(int page, Bitmap bm, int pageW, int pageH,
			int patchX, int patchY, int patchW, int patchH) {
		// Only a white sheet with the centred page number is drawn, unlike MuPDF, which renders
		// the page's actual content into the patch.
		Canvas canvas = new Canvas(bm);
		canvas.clipRect(0, 0, patchW, patchH);
		canvas.drawColor(Color.WHITE);
		canvas.translate(-patchX, -patchY);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(pageH / 10f);
		canvas.drawText(String.valueOf(clamp(page) + 1), pageW / 2f, pageH / 2f, paint);
	}

	public boolean needsPassword() {
		return encrypted;
	}

	/** Without decryption only an unencrypted file can be read, whatever the password. */
	public boolean authenticatePassword(String password) {
		return !encrypted;
	}

	/** Nothing native to free: the file was read whole in the constructor. */
	public void onDestroy() {
	}

	// A page past the end shows the last page.
	private int clamp(int page) {
		return Math.max(0, Math.min(page, pageSizes.size() - 1));
	}
}
