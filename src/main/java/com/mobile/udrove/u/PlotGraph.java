/*
 * Draws an HOS log graph on top of the image. gList holds [x, y] canvas points that are joined in
 * order by a red line, and the duty-time totals are drawn in black along one row. Nothing is drawn
 * while gList is empty. When oilExempted is set, a fifth total is added and the other columns move
 * left.
 */
package com.mobile.udrove.u;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * This extends ImageView and is used to draw the Graph in the HOS Records
 *
 */
class PlotGraph extends ImageView {

	/**
	 * Each array is one point: [0] is x and [1] is y in canvas pixels, used without density
	 * scaling.
	 */
	List<int[]> gList = new ArrayList<int[]>();

	String totalOffHours = "00:00";
	String totalOnHours = "00:00";
	String totalSbHours = "00:00";
	String totalDrHours = "00:00";
	String totalOwHours = "00:00";
	boolean oilExempted = false;

	/**
	 * Replaced on each draw by uDroveHosLogsActivity.screenDensityFactor.
	 */
	double screenDensityFactor = 1.0;

	/**
	 * Text positions in unscaled units, multiplied by the density when drawn: at 1.5, X3 = 293
	 * lands at 439.5 and Y1 = 200 at 300.
	 */
	int X1 = 50;
	int Y1 = 200;
	int X2 = 160;
	int X3 = 293;
	int X4 = 412;
	int X5 = 0;
	int Y2 = 287;

	double horizontal_stroke_width = 5.5;
	double vertical_stroke_width = 1.5;
	double font = 12f;



	public PlotGraph(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public PlotGraph(Context context) {
		super(context);
		setScaleType(ScaleType.CENTER);
	}
	Paint mpaint = new Paint();
	@Override
	public void onDraw(Canvas canvas) {

		if (gList.size() > 0) {
			screenDensityFactor = uDroveHosLogsActivity.screenDensityFactor;

			mpaint.setAntiAlias(true);
			mpaint.setColor(Color.RED);

			int k;
			for (k = 0; k < gList.size() - 1; k++) {
				int[] point = gList.get(k);
				float startX = (float) point[0];
				float startY = (float) point[1];
				if (k != gList.size() - 1) {
					int[] nextPoint = gList.get(k + 1);
					float stopX = (float) nextPoint[0];
					float stopY = (float) nextPoint[1];
					// A segment with equal y and different x is drawn thick. For example,
					// (10,50)-(80,50) uses 5.5 times the density, while (80,50)-(80,90) uses 1.5
					// times the density.
					if (startY == stopY && startX != stopX) {
						mpaint.setStrokeWidth((float)(horizontal_stroke_width*screenDensityFactor));
						canvas.drawLine(startX, startY, stopX, stopY, mpaint);
					} else {
						mpaint.setStrokeWidth((float) (vertical_stroke_width*screenDensityFactor));
						canvas.drawLine(startX, startY, stopX, stopY, mpaint);
					}
				}
			}


			mpaint.setColor(Color.BLACK);
			mpaint.setTextSize((float)(font*screenDensityFactor));
			// Four columns are used normally, and five when oil-exempt so the totalOwHours label
			// fits.
			if(oilExempted){
		    	
		    	X1 = 40;
		    	X2 = 125;
		    	X3 = 235;
		    	X4 = 330;
		    	X5 = 412;
		    }else{
		    	X1 = 50;
		    	X2 = 160;
		    	X3 = 293;
		    	X4 = 412;
		    }
		    
			// Labels are drawn left to right as off duty, sleeper, driving, on duty, then oil
			// waiting when it is shown.
			canvas.drawText(totalOffHours, (float) (X1*screenDensityFactor), (float) (Y1*screenDensityFactor), mpaint);
			canvas.drawText(totalSbHours, (float) (X2*screenDensityFactor), (float) (Y1*screenDensityFactor), mpaint);
			canvas.drawText(totalDrHours, (float) (X3*screenDensityFactor), (float) (Y1*screenDensityFactor), mpaint);
			canvas.drawText(totalOnHours, (float) (X4*screenDensityFactor), (float) (Y1*screenDensityFactor), mpaint);
			if(oilExempted)
				canvas.drawText(totalOwHours, (float) (X5*screenDensityFactor), (float) (Y1*screenDensityFactor), mpaint);

			invalidate();
		}
	}
}
