// Stand-in for MuPDF viewer's OutlineActivityData: the outline held for an outline screen, which the
// app resets when it opens a file.
package com.artifex.mupdf;

public class OutlineActivityData {

	private static OutlineActivityData singleton;

	public static void set(OutlineActivityData d) {
		singleton = d;
	}
}
