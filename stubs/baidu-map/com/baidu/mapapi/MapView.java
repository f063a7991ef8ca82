/* Stand-in for the Baidu map SDK, which cannot be had here: just what this app calls, so that it runs. */
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** The map: keeps the centre it is given and draws one plain dot for the centre. */
public class MapView extends View {

	GeoPoint center;
	private final MapController controller = new MapController(this);
	private final Paint paint = new Paint();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.RED);
	}

	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.LTGRAY);
		if (center != null) {
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, 12, paint);
		}
	}
}
