// Stand-in for the page-curl view's page (an OpenGL mesh in the original): holds the bitmap of each
// side of one page. Textures may be set from loader threads.
package com.norridex.ppm.curl;

import android.graphics.Bitmap;

public class CurlPage {

	public static final int SIDE_FRONT = 1;
	public static final int SIDE_BACK = 2;
	public static final int SIDE_BOTH = SIDE_FRONT | SIDE_BACK;

	private Bitmap front;
	private Bitmap back;

	public synchronized void setTexture(Bitmap texture, int side) {
		if ((side & SIDE_FRONT) != 0) {
			front = texture;
		}
		if ((side & SIDE_BACK) != 0) {
			back = texture;
		}
	}

	public synchronized Bitmap getTexture(int side) {
		return side == SIDE_BACK ? back : front;
	}
}
