/*
 * Image view that draws a status grid, with one rounded row per module and eight numbered cells
 * per row. Each cell is split into a left half for the RMKReal bit and a right half for the RMKWDP
 * bit, red when set and white when clear. SetRMK stores the two hex values for a module inside the
 * visible window, StartModul to StartModul+Modulzahl-1, and then redraws. initme runs from every
 * constructor to build the paints; initme2 picks eight rows in portrait and four otherwise.
 */
package com.melnetia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatImageView;

public class RMKView extends AppCompatImageView {

	Paint borderPaint = null;
	Paint gridPaint = null;
	Paint textPaint = null;
    Paint weis=null;
    Paint rot=null;
	private int StartModul=1;
	private int Modulzahl=8;
	/**
	 * Indexed by row, not by module number: slot 0 belongs to StartModul. Eight slots match the
	 * largest Modulzahl that initme2 sets.
	 */
	private int[] RMKReal = {0, 0, 0, 0, 0, 0, 0, 0};
	private int[] RMKWDP = {0, 0, 0, 0, 0, 0, 0, 0};


	public RMKView(Context context) {
		super(context);
		initme();
	}
	public RMKView(Context context, AttributeSet attr) {
		super(context, attr);
		initme();
	}
	public RMKView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		initme();
	}

    public int getModulzahl() {
        return Modulzahl;
    }

    public int getStartModul() {
        return StartModul;
    }

	/**
	 * Only shifts the window; stored values stay in their row slots until SetRMK overwrites them.
	 */
	public void setStartModul(int startModul)
	{
		this.StartModul=startModul;
		invalidate();
	}
	public void initme() {
		{
			borderPaint = new Paint();
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setColor(Color.WHITE);
			borderPaint.setStrokeWidth(1);
		}
		{
			gridPaint = new Paint();
			gridPaint.setStyle(Paint.Style.STROKE);
			gridPaint.setColor(0xFF000000);
			gridPaint.setStrokeWidth(1);
		}
		{
			textPaint = new Paint();
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setColor(0xFF000000);
			textPaint.setStrokeWidth(1);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setAntiAlias(true);
		}
        {
            weis = new Paint();
            weis.setStyle(Paint.Style.FILL);
            weis.setColor(0xFFFFFFFF);
        }
        {
            rot = new Paint();
            rot.setStyle(Paint.Style.FILL);
            rot.setColor(0xFFFF0000);
        }

	}
	public void initme2(DisplayMetrics metrics) {

		if (metrics.heightPixels>metrics.widthPixels) Modulzahl=8;
		else Modulzahl=4;

	}
	/**
	 * Expects decimal module;hex;hex. For example, 3;05;01 with StartModul 1 sets slot 2 to 5, so
	 * the left halves of cells 17 and 19 turn red, and sets the WDP slot to 1. Other field counts
	 * are ignored; unparsable numbers throw NumberFormatException.
	 */
	public void SetRMK(String data) {
		String[] args=data.split(";");
		if (args.length==3) {
			int modul = Integer.parseInt(args[0]);
			if ((modul>=StartModul)&&(modul<(StartModul+Modulzahl))) {
				RMKReal[modul - StartModul] = Integer.parseInt(args[1], 16);
				RMKWDP[modul - StartModul] = Integer.parseInt(args[2], 16);
				invalidate();
			}


		}
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);


		int j;

		int zeilenhoehe = this.getHeight() / Modulzahl;
		// Nine widths fit across: eight cells plus half a width (auszeit) of margin at each end; a
		// width of 364 gives 40, so cell 0 spans x 22 to 62.
		int spaltenbreite = ((this.getWidth() - 4) / 9);
		int auszeit = spaltenbreite / 2;
		// Cells take about the middle half of the row height, leaving teilhoehe above and below;
		// the label also uses teilhoehe as its text size.
		int teilhoehe = (zeilenhoehe - 4) / 4;

		textPaint.setTextSize(teilhoehe);

		for (int zeile = 0; zeile < Modulzahl; zeile++)
		{
			j = 2 + zeile * zeilenhoehe;

			canvas.drawRoundRect(new RectF(2, j, this.getWidth() - 2, j + zeilenhoehe - 4), 7, 7, borderPaint);

			for (int spalte = 0; spalte < 8; spalte++)
			{

				canvas.drawRect(
						2+ auszeit + spalte * spaltenbreite, j + teilhoehe,
						2+ auszeit + (spalte + 1) * spaltenbreite, j + zeilenhoehe - teilhoehe,
						gridPaint);

				// Math.pow(2, spalte) is the mask for bit spalte, so bit 0 is the leftmost cell.
				if ((RMKReal[zeile] & (int) Math.pow(2.0, spalte)) > 0)
				{
					canvas.drawRect(
							2+ auszeit + spalte * spaltenbreite + 1, j + teilhoehe + 1,
							2+ auszeit + spalte * spaltenbreite + auszeit , j + zeilenhoehe - teilhoehe - 1,
							rot);

				} else
				{
					canvas.drawRect(
							2+ auszeit + spalte * spaltenbreite + 1, j + teilhoehe + 1,
							2+ auszeit + spalte * spaltenbreite + auszeit, j + zeilenhoehe - teilhoehe - 1,
							weis);
				}


				if ((RMKWDP[zeile] & (int) Math.pow(2.0, spalte)) > 0)
				{
					canvas.drawRect(
							2+ auszeit + spalte * spaltenbreite + auszeit, j + teilhoehe + 1,
							2+ auszeit + (spalte + 1) * spaltenbreite - 1, j + zeilenhoehe-teilhoehe -1,
							rot);

				} else
				{
					canvas.drawRect(
							2+ auszeit + spalte * spaltenbreite + auszeit, j + teilhoehe + 1,
							2+ auszeit + (spalte + 1) * spaltenbreite - 1, j + zeilenhoehe-teilhoehe -1,
							weis);
				}
				// Labels number the bits from 1 across modules as (StartModul-1)*8 + zeile*8 +
				// spalte + 1, centred on the cell's midline; StartModul 3, row 1, column 0 gives
				// 25.
				canvas.drawText ( String.valueOf((StartModul-1)*8+zeile*8+spalte+1), 2+auszeit+spalte*spaltenbreite+auszeit, j+teilhoehe*5/2+1, textPaint );
			}
		}

	}



}
