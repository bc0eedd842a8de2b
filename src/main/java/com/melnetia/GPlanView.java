/*
 * Renders a track plan held as a two-dimensional PlanElement grid: it cuts a symbol sheet into
 * 16-by-16 tiles and draws each visible cell, scaled by Zoom and shifted by xOffset/yOffset. It
 * also turns touch, key and trackball input into panning, pinch zoom and command strings sent
 * through parent.sendMessage. The host supplies parent, Gr, the plan size and the display metrics
 * (setMetrics derives the zoom limits from them) before setPlan, which loads the sheet on first
 * use. onDraw and onTouchEvent share one cell mapping, plan index = (view pixel + offset) / Zoom /
 * Gr, and checkOffsetBorder pulls the offset back inside the plan after each pan or zoom. A tap
 * opens a counter dialog or a block menu, or presses and releases a button element, depending on
 * the kind of cell.
 */
package com.melnetia;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

//Zeichnet Grafikplan aus GBSymbole
public class GPlanView extends AppCompatImageView {

	Bitmap GBSymbole = null;							//geladene gbsymbol.png
	int drc = 0;										//BackColor der GBSymbole

	int maxX = -1;										//Maximale Symbolspalte
	int maxY = -1;										//Maximale Symbolzeile
	boolean loadedSymbole = false;						//true -> pngbild wurde geladen und zerlegt
	Bitmap[][] GBSymbolArray = null;					//Einzelsymbole für Zeichnen der Elemente
	PlanElement[][] Plan = null;						//Array mit Planelementen auf denen gezeichnet werden soll

	DisplayMetrics metrics = null;						//Aktuelle Display-Daten

	int Gr = 0;											//Größe eines Feldes px 
	float Zoom = 0;										//Aktueller Zoomfaktor
	float ZoomStart = 0;								//Beim Starten des Zooms vorhandener Zoom
	float MaxZoom = 0;									//Maximale Zoomfaktor
	float xOffset = 0;									//Lage Darstellungsausschnitt
	float yOffset = 0;									//Lage Darstellungsausschnitt
	float Schranke = 10;								//Unter diesem Wert gilt touch als Klick
	int PlanSpalten = 0;								//Spaltenbreite des Planes in Symbolen
	int PlanZeilen = 0;									//Zeilenbreite des Planes in Symbolen
	
	int oldMaX = -1;									//Aktueller MA-Button
	int oldMaY = -1;									//Aktueller MA-Button

	float SymbolMin = 0;								//MA nur erlauben wenn mehr als x px je Symbol
	boolean blockMa = false;							//true -> Maknöpfe werden ignoriert
	Bitmap noMa = null;                                 // Grafik No-MA
	
	MelneTia parent = null;					
	boolean SymboleLoaded = false;						//true-> Symboleloader abgeschlossen

	int RunNr = 0;										//Hilfsvariable zur eindeutigen Identifzierung bearbeiteter Koordinaten
		
	//Draw-Objects
	Paint shapePaint = new Paint();
	/**
	 * FontUse, pBack and FontNew keep their colour, size and style between elements, so each
	 * onDraw branch sets what it needs before drawing, and a later branch sees whatever the last
	 * one left.
	 */
	Paint FontUse = new Paint();
	Paint pBack = new Paint();
	Paint FontNew = new Paint();
	/**
	 * rleer is the fixed 0..16 source rectangle of a tile; cellRect, highlightRect and labelRect
	 * are reused per cell and shrunk in place as insets are applied, so their values only hold
	 * until the next element.
	 */
	Rect rleer = new Rect();
	RectF cellRect = new RectF();
	RectF highlightRect = new RectF();
	RectF labelRect = new RectF();
	Paint bitmapPaint = new Paint();
	
	/**
	 * Visible cell range in plan indices, margin included, computed in the last onDraw pass for
	 * outside readers; nothing in this class reads them.
	 */
	public int DispXMin;
	public int DispXMax;
	public int DispYMin;
	public int DispYMax;
	
	public GPlanView(Context context) {
		super(context);
		startup();
	}

	public GPlanView(Context context, AttributeSet set) {
		super(context, set);
	}

	public GPlanView(Context context, AttributeSet set, int defStyle) {
		super(context, set, defStyle);
		startup();
	}
	
	public float getMaxZoom(){
		return MaxZoom;
	}
	
	/**
	 * Offsets are view pixels at the current zoom, that is plan units times Zoom; setStartUp takes
	 * them back in plan units and multiplies them by the clamped zoom.
	 */
	public float getxOffset(){
		return xOffset;
	}
	
	public float getyOffset(){
		return yOffset;
	}
	
	/**
	 * Returns the smaller of the two ratios at which the whole plan (PlanSpalten by PlanZeilen
	 * cells of Gr units) fits the view, then raises it to at least 0.5 and lowers it to at most
	 * MaxZoom. Example: view 1080 by 1920, 100 by 40 cells, Gr 16 gives ratios 0.675 and 3.0, so
	 * the result is 0.675.
	 */
	public float getMinZoom(){
		float MMinZoom;
		float MinZoomX = (float)this.getWidth() / (PlanSpalten * Gr);
		float MinZoomY = (float)this.getHeight() / (PlanZeilen * Gr);
		if(MinZoomX < MinZoomY){
			MMinZoom = MinZoomX;
		}
		else{
			MMinZoom = MinZoomY;
		}
		
		// The 0.5 floor is applied before the MaxZoom cap, so when MaxZoom is below 0.5 the result
		// equals MaxZoom.
		if (MMinZoom < 0.5){
			MMinZoom = 0.5f;
		}

		if (MMinZoom > MaxZoom){
			MMinZoom = MaxZoom;
		}	
		
		return MMinZoom;
	}
	
	public boolean isSymboleLoaded(){
		return SymboleLoaded;
	}
	
	
	/**
	 * parent receives commands and haptic feedback, hosts the dialogs and supplies the data
	 * directory, so it must be set before loading or tapping.
	 */
	public void setParent(MelneTia parent) {
		this.parent = parent;
	}	
	
	public void setPlanSpalten(int planSpalten) {
		this.PlanSpalten = planSpalten;
	}	

	public void setPlanZeilen(int planZeilen) {
		this.PlanZeilen = planZeilen;
	}

	public void setGr(int gr) {
		Gr = gr;
	}
	
	/**
	 * updateMetrics divides by Gr, so setGr must already have run; the call also resets Zoom to
	 * the new MaxZoom.
	 */
	public void setMetrics(DisplayMetrics metrics) {
		this.metrics = metrics;
		
		updateMetrics();
	}
	
	/**
	 * Derives the start and maximum zoom from the shorter screen side scW in pixels and a dpi
	 * value scH. Eight cells of Gr units then span the whole short side, or two inches of it when
	 * that side is longer than two inches.
	 */
	private void updateMetrics(){
		float scW;
		float scH;
		if(metrics.widthPixels > metrics.heightPixels){
			scW = metrics.heightPixels; 
			scH = metrics.ydpi;
		}
		else{
			scW = metrics.widthPixels;  
			scH = metrics.xdpi;
		}
		
		// A fifth of an inch in pixels; a touch that ends farther than this from where it began
		// counts as a drag, not a tap.
		Schranke = metrics.xdpi / 5;
		
		// Example: a short side of 1080 px at 400 dpi, Gr 16: 800 < 1080, so Zoom = 1080 / (128 *
		// 1.35) = 6.25, the same as 800 / 128. At 600 dpi the first branch gives 1080 / 128 =
		// 8.4375.
		if(scH*2 >= scW){
			Zoom  = scW / (Gr * 8);
		}
		else{
			Zoom = scW / (Gr * 8 * (scW / (scH * 2)));
		}

		MaxZoom = Zoom;  
		
		// Pixels per cell below which button taps are blocked, one fourteenth of the dpi value,
		// e.g. 28 px at 392 dpi.
		SymbolMin = scH / 14;
	}
	
	@Override public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Each key press pans 64 plan units scaled by Zoom, e.g. 128 view pixels at Zoom 2;
		// checkOffsetBorder then pulls the offset back inside the plan.
		float fh = 0.5f * 128 * Zoom;
	    switch (keyCode) {
	        case KeyEvent.KEYCODE_DPAD_LEFT:
	        	xOffset -= fh;
	    		checkOffsetBorder();
	    		invalidate();
	            return true;
	        case KeyEvent.KEYCODE_DPAD_RIGHT:
	        	xOffset += fh;
	    		checkOffsetBorder();
	    		invalidate();
	            return true;
	        case KeyEvent.KEYCODE_DPAD_UP:
	        	yOffset -= fh;
	    		checkOffsetBorder();
	    		invalidate();
	            return true;
	        case KeyEvent.KEYCODE_DPAD_DOWN:
	        	yOffset += fh;
	    		checkOffsetBorder();
	    		invalidate();
	            return true;
	    }

	    return super.onKeyDown(keyCode, msg);
	}
	
	@Override public boolean onTrackballEvent(MotionEvent event) {
		// Trackball deltas are multiplied by the same step as a key press, so one unit of
		// trackball motion pans as far as one key press.
		float fh = 0.5f * 128 * Zoom;
		
		// The offset changes by the trackball delta and the plan is redrawn at once.
		xOffset += event.getX() * fh;
		yOffset += event.getY() *fh;
		checkOffsetBorder();
		invalidate();
	    return true;
	}

	// For Panning by dragging the grid.
	// Startpoint. Redraw when movement is detected.
	private PointF start = new PointF();
	// start Offset of the grid.
	private PointF startOffset = new PointF();
	/**
	 * Offset after the latest drag move, or as set by startZoom; pinch zoom and setZoom scale from
	 * it, so a pan before a zoom keeps the anchor correct.
	 */
	private PointF startOffset2 = new PointF();
	// Midpoint between the two fingers when zooming starts
	private PointF mid = new PointF();
	/**
	 * Finger spacing when the pinch began; the zoom ratio is the current spacing divided by this,
	 * and the 10 px threshold keeps this divisor away from zero.
	 */
	private float oldDist = 1f;
	// Current touch mode (NONE, DRAG, ZOOM)
	private int mode = NONE;
	/**
	 * Touch modes: DRAG follows one finger, ZOOM follows two, and NONE ignores moves after a
	 * finger lifts.
	 */
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
		
	/**
	 * Block cell the menu acts on, after redirection to the block's origin; most menu commands
	 * reset it to -1 once they are sent.
	 */
	int clickX = -1;							//x-Koord Planfeld
	int clickY = -1;							//y-Koord Planfeld
	int clickLokID = -1;						//LokID des Planfeldes an dem geklickt wurde
	int AlertMode = 0;							//0 = Status, 1= Verschieben
	/**
	 * Set when a route start is picked; the next block menu then offers the target entry, and
	 * picking it clears the flag.
	 */
	boolean startSelected = false;
	
	/**
	 * Consumes every event. Moves pan or zoom, and a single-finger up within Schranke of the down
	 * point is turned into a plan cell and handled by that cell's kind. Button elements get MaDown
	 * on the tap and MaUp in the same event, so a tap sends both, in that order.
	 */
	@Override public boolean onTouchEvent(MotionEvent event2) {

		// Nothing can be mapped until the plan, the tiles and the metrics exist; returning true
		// still claims the gesture.
		if(Plan == null)
			return true; 
		if(!loadedSymbole)
			return true;	
		if(metrics == null)
			return true;

		WrapMotionEvent event = WrapMotionEvent.wrap(event2);
		
		// Any pressed MA button is released on a single-pointer up before other handling.
		if(event.getAction() == MotionEvent.ACTION_UP){
			if(oldMaX != -1 && oldMaY != -1){
				parent.sendMessage("[Command MaUp "+oldMaX+";"+oldMaY+"]"); 
				oldMaX = -1;
				oldMaY = -1;
			}
		}
		
		// Masking drops the pointer index, so a second finger's down and up reach the POINTER
		// cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// The down point is both the drag origin and the reference for the later tap-distance
			// check; both offset copies start from the current offset.
			start.set(event.getX(), event.getY());
			startOffset.set(xOffset, yOffset);
			startOffset2.set(xOffset, yOffset);
			mode = DRAG;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			//Zweiter Finger entfernt
			mode = NONE;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			//Zweiter Finger Aufgesetzt
			oldDist = spacing(event);
			// A pinch starts only with fingers more than 10 px apart; otherwise the mode stays
			// DRAG.
			if (oldDist > 10f) {
				midPoint(mid, event);
				mode = ZOOM;
				ZoomStart = Zoom;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				//Bewegt
				xOffset = startOffset.x - (event.getX() - start.x);
				yOffset = startOffset.y - (event.getY() - start.y);

				checkOffsetBorder();

				// Keeps the pinch anchor in step with the pan.
				startOffset2.set(xOffset, yOffset);
				
				invalidate();
			} else if (mode == ZOOM) {
				//Zoom geändert
				float newDist = spacing(event);
				if (newDist > 10f) {
					// Zoom scales from its value at pinch start by the spacing ratio, e.g. 2.0
					// with spacing 150 over 100 gives 3.0, and is then clamped between getMinZoom
					// and MaxZoom.
					Zoom = ZoomStart * (newDist / oldDist);
					float MinZoom = getMinZoom();
					if (Zoom > MaxZoom){
						Zoom = MaxZoom;
					}
					if (Zoom < MinZoom){
						Zoom = MinZoom;
					}
					// Keeps the plan point under the finger midpoint fixed: mid.x 100, offset 200,
					// zoom doubled gives (100+200)*2-100 = 500, and that point, now at 600, still
					// shows at 600-500 = 100.
					xOffset = ((mid.x + startOffset2.x) * Zoom / ZoomStart) - mid.x;
					yOffset = ((mid.y + startOffset2.y) * Zoom / ZoomStart) - mid.y;

					checkOffsetBorder();

					// Buttons are blocked while a cell is smaller on screen than SymbolMin pixels,
					// e.g. Gr 16 at Zoom 1.5 gives 24 px.
					blockMa = ((Gr*Zoom) < SymbolMin);
					
					invalidate();
				}
			}
			break;
		}
		
		// Tap handling runs only on the single-finger up while buttons are enabled.
		if(!blockMa){ //MA-Button eingeschaltet
			if (event.getAction() == MotionEvent.ACTION_UP) {
				float eventX = event.getX();
				float eventY = event.getY();
				// A touch that ends farther than Schranke from the down point is a drag, and
				// handling ends here; any earlier button was already released above.
				if(Math.sqrt((start.x-eventX)*(start.x-eventX)+(start.y-eventY)*(start.y-eventY)) > Schranke){
					return true;
				}				
				
				eventX = eventX + xOffset;
				eventY = eventY + yOffset;
				// The view point plus the offset, divided by Zoom and Gr, gives the cell: x 100
				// with offset 500, Zoom 2, Gr 16 maps to column (600/2)/16 = 18.
				int flX = (int)(eventX / Zoom / Gr);
				int flY = (int)(eventY / Zoom / Gr);
				
				if(flX <= PlanSpalten && flY <= PlanZeilen){
					// Any exception while reading the cell or building a dialog is caught at the
					// end, and the tap is dropped.
					try {
						// Counter cells open a number picker, and OK sends CounterSet with the
						// cell and the chosen value.
						if (Plan[flX][flY].Kenn == 'C') {
							parent.hapFeedback();
							//[Command CounterSet: flX;flY;AktWert]
							final NumberPicker CounterSet = new NumberPicker(parent);
							final String Header;
							// MainType 4010 allows 0..9999 and any other counter 0..255; the
							// picker starts at the cell's SubType.
							if(Plan[flX][flY].MainType == 4010){
								CounterSet.setRange(0, 9999);
								Header = getResources().getText(R.string.setCounter).toString();
							}
							else{
								CounterSet.setRange(0, 255);
								Header = getResources().getText(R.string.setSX).toString();
							}
							CounterSet.setCurrent(Plan[flX][flY].SubType);
							// flX and flY are reassigned further down, so the listener needs final
							// copies.
							final int CounterX = flX; 
							final int CounterY = flY;
							new AlertDialog.Builder(parent).setCancelable(true).setView(CounterSet).setTitle(Header)
						    .setPositiveButton("OK", new DialogInterface.OnClickListener() 
						    {
						    	public void onClick(DialogInterface dialog, int which) 
						    	{
						    		// Example: cell 12;5 with value 40 sends [Command CounterSet
						    		// 12;5;40].
						    		parent.sendMessage("[Command CounterSet "+CounterX+";"+CounterY+";"+CounterSet.getCurrent()+"]");
						    		dialog.cancel();
						    	}
						    }).show();
						}					
							
						else if ((Plan[flX][flY].Kenn == 'R' && Plan[flX][flY].MainType >= 3000 && Plan[flX][flY].MainType <= 3006) || (Plan[flX][flY].ExpansionForX >= 0 && Plan[flX][flY].ExpansionForY >= 0)) {
							//Auf Block geklickt
							//Suche nach Koordinaten des Blockes oben oder links
							//Falls Block Anlagenteil ->Info 
							if(Plan[flX][flY].MainType == 3003){
								// Cells of MainType 3003..3006 lie one or two cells to the right
								// of or below the block start, and stepping back finds that start;
								// each test reads the cell reached by the steps before it.
								flX--;
							}
							if(Plan[flX][flY].MainType == 3004){
								flX -= 2;
							}
							if(Plan[flX][flY].MainType == 3005){
								flY--;
							}
							if(Plan[flX][flY].MainType == 3006){
								flY -= 2;
							}
							//Anlagestatus?
							if(Plan[flX][flY].ExpansionForX >= 0 && Plan[flX][flY].ExpansionForY >= 0){
								clickX = Plan[flX][flY].ExpansionForX;
								clickY = Plan[flX][flY].ExpansionForY;
							}
							else{
								clickX = flX;
								clickY = flY;
							}
							
							
							// The touch point goes in divided by Zoom and without the offset, the
							// same scaled view space in which onDraw lays out the label rectangles
							// it passes to setDrawRect.
							clickLokID = Plan[clickX][clickY].LokIDatCoor(event.getX() / Zoom, event.getY() / Zoom);
							
							//flX und flY auf Block oder PfeilP
							final String Sperr = Plan[clickX][clickY].SperrState();
							
							// The listener reads the ID fields when an item is picked, after the
							// code below has assigned them for this menu; which is the list
							// position of the picked item.
							final android.content.DialogInterface.OnClickListener menu = new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									//IDs
									if(which == IDloco){
										// Selecting a loco switches parent into loco mode only
										// when SetID accepts the ID.
										if(clickLokID > 0) {
											if(parent.SetID(clickLokID))
												parent.setLokMode();
										}
									}
									else if(which == IDstart){
											// Only remembers the start cell; nothing is sent until
											// a target is picked from a later menu.
											startSelected = true;
											routeStartX = clickX;
											routeStartY = clickY;
									}
									else if(which == IDziel){
										// Takes the start cell's SubType as the loco and sets the
										// direction letter from the matching LokList entry before
										// sending LokState and RouteList; with no match the
										// previous direction value stays.
										parent.LocStartZiel = Plan[routeStartX][routeStartY].SubType;
										
										//Finde Richtung des Ziels über SubTYP
										for(int i=0;i<parent.LokList.size();i++){
											if(parent.LokList.get(i).ID == Plan[routeStartX][routeStartY].SubType){
												if(parent.LokList.get(i).LokRichtung)
													parent.LocStartZielRichtung = "r"; //Rückwärts
												else
													parent.LocStartZielRichtung = "f"; //vorwärts	
											}
										}
										
										parent.sendMessage("[Command LokState "+parent.LocStartZiel+"]");											
										
										// Example: start 3;4 and target 10;4 send [Command
										// RouteList 3;4;10;4].
										parent.sendMessage("[Command RouteList "+routeStartX+";"+routeStartY+";"+clickX+";"+clickY+"]");
										startSelected = false;
										clickX = -1;
										clickY = -1;
									}
									else if(which == IDWend){
										// The turn command is sent only for a positive SubType;
										// otherwise clickX and clickY stay set.
										if(Plan[clickX][clickY].SubType > 0){
											parent.sendMessage("[Command SetZugNr "+clickX+";"+clickY+";"+Plan[clickX][clickY].SubType+";PIC]");
											clickX = -1;
											clickY = -1;
										}
									}
									else if(which == IDSperrDir){
										parent.sendMessage("[Command ChgZNBlockDir "+clickX+";"+clickY+"]");
										clickX = -1;
										clickY = -1;
									}
									else if(which == IDNOXZ){
										parent.sendMessage("[Command SetZNNoBlock "+clickX+";"+clickY+"]");
										clickX = -1;
										clickY = -1;
									}
									else if(which == IDX){
										parent.sendMessage("[Command SetZNX "+clickX+";"+clickY+"]");
										clickX = -1;
										clickY = -1;
									}
									else if(which == IDZ){
										parent.sendMessage("[Command SetZNZ "+clickX+";"+clickY+"]");
										clickX = -1;
										clickY = -1;
									}
									else if(which == IDDel){
										parent.sendMessage("[Command DeleteZugNr "+clickX+";"+clickY+";"+clickLokID+"]");
										clickX = -1;
										clickY = -1;
									}
									else if(which == IDSet){
										parent.sendMessage("[Command SetZugNr "+clickX+";"+clickY+";"+parent.CurrentLoco.ID+";PIC]");
										clickX = -1;
										clickY = -1;
									}
									// Every pick closes the dialog, including picks that sent
									// nothing.
									dialog.cancel();
								}
							};
							
							// Reset to -1 so that entries not added below never match which, since
							// list positions start at 0.
							IDloco = -1;
							IDstart = -1;
							IDziel = -1;
							IDNOXZ = -1;
							IDX = -1;
							IDZ = -1;
							IDSet = -1;
							IDDel = -1;
							IDWend = -1;
							IDSperrDir = -1;
							
							// Entries are added in a fixed order and each ID takes the next
							// position, e.g. with a loco present and no start picked: loco 0,
							// start 1, delete 2, and the following entries from 3 on.
							List<OptionItem> MenuList = new ArrayList<OptionItem>();
							int MenuID = 0;
							if(clickLokID > 0){ //Lok anwählbar
								MenuList.add(new OptionItem(0, getResources().getText(R.string.selectloc).toString())); //FahrBox
								MenuList.add(new OptionItem(1, getResources().getText(R.string.selectstart).toString())); //Start Rangierzug
								MenuList.add(new OptionItem(6, getResources().getText(R.string.delZug).toString())); //Delete Loks
								
								IDloco = MenuID++;
								IDstart = MenuID++;
								IDDel = MenuID++;
							}
							//Wenn Start dann zeig Menü Ziel wählen
							if(startSelected){
								// Offered only after a start was picked in an earlier menu.
								MenuList.add(new OptionItem(2, getResources().getText(R.string.selectziel).toString())); 									
								IDziel = MenuID++;							
							}			
							
							// Setting a train number is offered only on an empty block; turning is
							// offered only when exactly one loco is on it.
							if(Plan[clickX][clickY].LokCount() == 0){
								MenuList.add(new OptionItem(7, getResources().getText(R.string.setZug).toString()));
								IDSet = MenuID++;
							}								
							
							// The lock state string decides the lock entries: a non-empty state
							// offers clearing and a direction change, and X or Z is offered unless
							// the state already is that letter, with or without an arrow.
							if(!Sperr.equals("")){ //Abblocken und freifahren
								MenuList.add(new OptionItem(3, getResources().getText(R.string.switchNOXZ).toString()));
								IDNOXZ = MenuID++;
							}

							if(!Sperr.equals("X") && !Sperr.equals("<X") && !Sperr.equals("X>")){
								MenuList.add(new OptionItem(4, getResources().getText(R.string.switchX).toString()));
								IDX = MenuID++;
							}								

							if(!Sperr.equals("Z") && !Sperr.equals("<Z") && !Sperr.equals("Z>")){
								MenuList.add(new OptionItem(5, getResources().getText(R.string.switchZ).toString()));									
								IDZ = MenuID++;
							}		
							
							if(!Sperr.equals("")){ //Blocksperren möglich
								MenuList.add(new OptionItem(9, getResources().getText(R.string.chgZNBlockDir).toString()));
								IDSperrDir = MenuID++;
							}
							
							if(Plan[clickX][clickY].LokCount() == 1){
								MenuList.add(new OptionItem(8, getResources().getText(R.string.wendLokOnZNF).toString()));
								IDWend = MenuID++;
							}

							final OptionItemAdapter adapter = new OptionItemAdapter(parent,android.R.layout.select_dialog_item, MenuList);
							
							// Cancelable list dialog; the picked position goes to the onClick of
							// menu.
							new AlertDialog.Builder(parent).setCancelable(true).setAdapter(adapter, menu).show();
						}
						else if((Plan[flX][flY].Kenn == 'R' || Plan[flX][flY].Kenn == 'T' || Plan[flX][flY].Kenn == 0)){
							//Hintergrund oder Planrand
						}
						else{
							//MA-Ansteuerung
							if(parent != null){
								// Records the pressed button so that the MaUp below, or the next
								// up event, releases it.
								if(event.getAction() == MotionEvent.ACTION_UP){
									parent.hapFeedback();
									parent.sendMessage("[Command MaDown "+flX+";"+flY+"]");
									oldMaX = flX;
									oldMaY = flY;
								}   
							}
						}
					} catch (Exception e2) {
						//Unbekanntes Element, wenig Cycles, richtung/blockstellbild falsch, oder Planelement aber MA geklickt
					}
				}
			}
			
			
			// Releases the button just pressed, so a tap sends MaDown followed directly by MaUp.
			if(event.getAction() == MotionEvent.ACTION_UP){
				if(oldMaX != -1 && oldMaY != -1){
					parent.sendMessage("[Command MaUp "+oldMaX+";"+oldMaY+"]"); 
					oldMaX = -1;
					oldMaY = -1;
				}
			}
		}
		else if(event.getAction() == MotionEvent.ACTION_UP){ //MA ausgeschaltet überbleibsel beenden
			// With buttons blocked no tap is handled, but a held button is still released.
			if(oldMaX != -1 && oldMaY != -1){
				parent.sendMessage("[Command MaUp "+oldMaX+";"+oldMaY+"]"); 
				oldMaX = -1;
				oldMaY = -1;
			}
		}
		
		return true;
	}

	/**
	 * Start cell of a pending route, set by the start entry and read by the target entry.
	 */
	int routeStartX;
	int routeStartY;
	/**
	 * Positions of the entries in the current block menu, -1 when an entry is absent.
	 */
	int IDloco;
	int IDstart;
	int IDziel;
	int IDNOXZ;
	int IDX;
	int IDZ;
	int IDSet;
	int IDDel;
	int IDWend;
	int IDSperrDir;
	
	//Getter Block-Zoomfaktor
	public float getZoom(){
		return Zoom;
	}
	
	//Setter Block-Derzeitiger Zoomfaktor
	public void setStartUp(float Zoom,float XOffset, float YOffset){
		// -1 and NaN mark an absent saved state and leave zoom and offsets as they are.
		if(Zoom == -1){
			return;
		}
		if(Float.isNaN(Zoom)){
			return;
		}
		this.Zoom = Zoom;
		float MinZoom = getMinZoom();
		if (this.Zoom > MaxZoom){
			this.Zoom = MaxZoom;
		}
		if (this.Zoom < MinZoom){
			this.Zoom = MinZoom;
		}
		
		// Offsets come in plan units and are scaled by the clamped zoom, e.g. 100 at Zoom 2 gives
		// 200 view pixels.
		xOffset = XOffset * this.Zoom;
		yOffset = YOffset * this.Zoom;
		
		checkOffsetBorder();

		blockMa = ((Gr*this.Zoom) < SymbolMin);
		
		invalidate();
	}
	
	/**
	 * Must be called before a series of setZoom calls: it fixes the anchor offset and the
	 * reference zoom that setZoom scales from.
	 */
	public void startZoom(){
		startOffset2.set(xOffset, yOffset);
		ZoomStart = Zoom;
	}
	
	//Setter Block-Derzeitiger Zoomfaktor
	public void setZoom(float Zoom){
		// Zooms about the view centre relative to the state saved by startZoom, clamped the same
		// way as pinch zoom.
		this.Zoom = Zoom;
		float MinZoom = getMinZoom();
		if (this.Zoom > MaxZoom){
			this.Zoom = MaxZoom;
		}
		if (this.Zoom < MinZoom){
			this.Zoom = MinZoom;
		}
		
		//xOffset ist aktuelles X * Zoom 
		//yOffset ist aktuelles Y * Zoom 
		
		xOffset = ((getWidth()/2 + startOffset2.x) * this.Zoom / ZoomStart) - getWidth()/2;
		// Same anchor formula as the pinch, with the view centre as the midpoint: width 1000,
		// startOffset 300 and zoom going from 1 to 2 give (500+300)*2-500 = 1100.
		yOffset = ((getHeight()/2 + startOffset2.y) * this.Zoom / ZoomStart) - getHeight()/2;
		
		checkOffsetBorder();

		blockMa = ((Gr*this.Zoom) < SymbolMin);
		
		invalidate();
	}
	
	//Haltet Block im sinnvollen Bereich
	private void checkOffsetBorder(){
		// NaN offsets fall back to 0 before clamping.
		if(Float.isNaN(xOffset)){
			xOffset = 0;
		}
		if(Float.isNaN(yOffset)){
			yOffset = 0;
		}
		
		// The limit is one cell past the plan size, which matches the inclusive loops in onDraw;
		// the right or bottom edge of the view may not pass it.
		float maxX = (PlanSpalten + 1)*Gr*Zoom;		//Maximalwert
		float maxY = (PlanZeilen + 1)*Gr*Zoom; 
		if(xOffset + getWidth() > maxX){
			xOffset = maxX - getWidth(); 
		}
		if(yOffset + getHeight() > maxY){
			yOffset = maxY - getHeight(); 
		}
		// The lower clamp runs last, so a plan smaller than the view stays at offset 0 instead of
		// going negative; example: limit 800 and view 1000 give -200, then 0.
		if(xOffset < 0){
			xOffset = 0;
		}
		if(yOffset < 0){
			yOffset = 0;
		}
	}
	
	//Gibt Dreieckswert für Zoom zurück
    private float spacing(WrapMotionEvent event) {
    	// Distance between the first two pointers.
    	float x = event.getX(0) - event.getX(1);
    	float y = event.getY(0) - event.getY(1);
    	return (float)Math.sqrt(x * x + y * y);
    }
	
	//Mittelpunkt zwischen beiden Fingern für Zoom
	private void midPoint(PointF point, WrapMotionEvent event) {
		float x = event.getX(0) + event.getX(1);
	    float y = event.getY(0)+ event.getY(1);
	     point.set(x / 2, y / 2);
	}
	
	//Lade Array mit Belegungen
	public void setPlan(PlanElement[][] plan) {
		// The symbol sheet is loaded with the first plan, and later plans reuse the tiles.
		Plan = plan;
		
		if(!loadedSymbole){
			loadImage();
		}
		
		invalidate();
	}

	public void startup() {
		
	}
	
	/** Der Garbage wird aufgeräumt */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	/**
	 * Recycles each tile and the no-button image and clears loadedSymbole, so the next setPlan or
	 * onDraw loads the sheet again.
	 */
	public void unload(){
		if (loadedSymbole) { 
			for (int x = 0; x < this.maxX; x++) { 
				for (int y = 0; y < this.maxY; y++) { 
					if (GBSymbolArray[x][y] != null) { 
						GBSymbolArray[x][y].recycle(); 
						GBSymbolArray[x][y] = null; 
					}		
				} 
			} 
		} 
		GBSymbole = null; 
		loadedSymbole = false;
		if(noMa != null){ 
			noMa.recycle(); 
		} 
		noMa = null;		
	}
	
	//Lade das Symbol
	public boolean loadImage() {
		// Reads gbsymbol.png from parent's data directory, so parent must be set.
		File f = new File(parent.DataDirectory(), "gbsymbol.png");
		System.gc();
		if (f.exists()) {
			// Laden des Bitmaps
			try {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				loadedSymbole = false;
				
				GBSymbole = BitmapFactory.decodeFile(f.getAbsolutePath(), opt);
				
				// Decoding may return null; loadedSymbole then stays false and onDraw tries again
				// on its next pass.
				if (GBSymbole != null){
					//Hintergrundfarbe Gleis abspeichern
					drc = GBSymbole.getPixel(1,1);
					
					// The background colour was read from pixel (1,1) above. Tiles lie on a 17 px
					// grid with 1 px gaps, so a 170 by 340 sheet yields 10 by 20 tiles; the column
					// is the element's MainType and the row its SubType.
					loadedSymbole = true;
					maxX = GBSymbole.getWidth() / 17;
					maxY = GBSymbole.getHeight() / 17;
					GBSymbolArray = new Bitmap[maxX][maxY];
					for (int x = 0; x < maxX; x++) { 
						for (int y = 0; y < maxY; y++) {
							if(GBSymbolArray[x][y] != null){
								GBSymbolArray[x][y].recycle();
								GBSymbolArray[x][y] = null;
							}

							// Tile x,y starts at (17x+1, 17y+1), skipping the gap line, e.g. tile
							// 2,3 starts at (35,52).
							GBSymbolArray[x][y] = Bitmap.createBitmap(GBSymbole, x*17+1, y*17+1, 16, 16); //Lücke 1px um Randfehler zu vermeiden
						}    
	        		}   
					// The sheet is released once all tiles are cut.
					GBSymbole.recycle(); //Speicher freigeben
					GBSymbole = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Bild sofort zeichnen
			invalidate();    
			
			System.gc();
			noMa = BitmapFactory.decodeResource(getResources(), R.drawable.noma);
			
			// Set once the file exists, even when decoding failed.
			SymboleLoaded = true;
			
			// True means the file was found, not that tiles were made.
			return true;
		}
        
		// Without a sheet file nothing is loaded, and the plan is not drawn.
		return false; 
	}

	/**
	 * Draws in scaled plan units: the canvas is scaled by Zoom, and each cell is 16 units wide,
	 * shifted by the scroll remainder inside the first visible cell. Cells from up to two before
	 * the first visible one to two past the last are visited, and multi-cell elements are drawn
	 * once, from their owning cell. Each element kind has its own branch: symbol tiles, block
	 * rectangles with labels or loco numbers, free text, and counter boxes.
	 */
	@Override protected void onDraw(Canvas canvas) { 
		super.onDraw(canvas); 
		
		// Requires the plan, the metrics and a loaded sheet; loading is tried again here if it
		// failed before.
		if(Plan == null){
			return;
		}
		
		if(metrics == null){
			return;
		}	
		
		if(!loadedSymbole){
			loadImage();
		}
		
		if(!loadedSymbole){
			return;
		}
		
		// The saved state is restored before the no-button image so that image is not scaled.
		canvas.save();    
		//Hintergrundfarbe     
		canvas.drawColor(drc);
		
		//draw bitmaps, dots, lines, etc...    
		canvas.scale(Zoom, Zoom);  
		
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setDither(true);
		bitmapPaint.setFilterBitmap(true);
		
		//Welche Symbole werden angezeigt
		int xMin = (int)(xOffset / Zoom / Gr);
		// xMin and yMin give the first visible cell, and dX and dY the scroll remainder inside it
		// in plan units: xOffset 250, Zoom 2, Gr 16 gives 125 units, so xMin is 7 and dX is
		// 125-112 = 13.
		int yMin = (int)(yOffset / Zoom / Gr);
		int dX = (int)(xOffset / Zoom) - xMin*Gr;		//X Korrektur
		int dY = (int)(yOffset / Zoom) - yMin*Gr;		//Y Korrektur
		
		//Loop varibalen mit Rand von 2 (-2..PlanSpalte/Zeile)+2)
		int xLoopMin = -2;
		// The loop starts two cells before the first visible cell, or at xMin itself when xMin is
		// below 2.
		if(xMin-2 < 0){
			xLoopMin = 0;
		}
		int yLoopMin = -2;
		if(yMin-2 < 0){
			yLoopMin = 0;
		}
		// The visible cell count plus two, capped so that the last index is PlanSpalten; the loops
		// include that index, so Plan needs PlanSpalten+1 columns and PlanZeilen+1 rows.
		int xLoopMax = (int)(canvas.getWidth() / Zoom / Gr) + 2;
		if (xLoopMax+xMin > PlanSpalten){
			xLoopMax = PlanSpalten-xMin;
		}
		int yLoopMax = (int)(canvas.getHeight() / Zoom / Gr) + 2;
		if (yLoopMax+yMin > PlanZeilen){
			yLoopMax = PlanZeilen-yMin;
		}
		//zu zeichnende Planelement = Plan[x+xMin][y+yMin] mit begrenzung auf Planlänge/breite
		
        shapePaint.setStyle(Paint.Style.FILL);
        // Paint defaults are set again each pass because the branches below change them.
        shapePaint.setColor(Color.WHITE);
        shapePaint.setAntiAlias(true); 
        shapePaint.setDither(true);
        shapePaint.setFilterBitmap(true);  
		
        FontUse.setStyle(Paint.Style.FILL);
	    FontUse.setColor(Color.BLACK);
	    FontUse.setStrokeWidth(1);
	    FontUse.setTextAlign(Paint.Align.CENTER);
	    FontUse.setAntiAlias(true); 	
		
	    pBack.setStyle(Paint.Style.FILL);
        pBack.setColor(Color.WHITE);
        pBack.setAntiAlias(true); 
        pBack.setDither(true);
        pBack.setFilterBitmap(true);    
        
        DispXMin = xLoopMin + xMin;
        DispXMax = xLoopMax + xMin;
        DispYMin = yLoopMin + yMin;
        DispYMax = yLoopMax + yMin;
        
        // Each pass gets a new number, and a cell whose DrawRunNr equals it has already been
        // drawn, so a multi-cell element reached through several cells is drawn once; the number
        // wraps to 1 after a million.
        RunNr++;
        if(RunNr > 1000000){
        	RunNr = 1;
        }
		
		for(int x=xLoopMin; x<=xLoopMax; x++) {  
			for(int y=yLoopMin; y<=yLoopMax; y++) {
				int X = x+xMin; 
				int Y = y+yMin;
				int coordsMainType = Plan[X][Y].MainType;
				int planBelegMid = Plan[X][Y].SubType;
				
				// Expansion cells of basic elements (MainType below 100, except 23 with SubType
				// 15) are redirected to the owning cell, whose position then decides placement.
				if(coordsMainType < 100 && !(coordsMainType == 23 && planBelegMid == 15) && Plan[X][Y].ExpansionForX >= 0){
					//Weitere Koordinaten -> es handelt sich um ein Expansion-Element
					int expansionY = Plan[X][Y].ExpansionForY;
					X = Plan[X][Y].ExpansionForX; 		
					Y = expansionY;		
				}
				
				//Feld wurde schon gezeichnet
				if (Plan[X][Y].DrawRunNr == RunNr){
					// Already drawn in this pass through another of its cells.
					continue;
				}
				
				//Setze das Feld auf "bereits gezeichnet"
				Plan[X][Y].DrawRunNr = RunNr;
				
				// Cell rectangle in 16-unit scaled coordinates, relative to the first visible cell
				// and moved back by the scroll remainder; e.g. X-xMin 3 and dX 13 give left 35 and
				// right 51.
				cellRect.left = (X-xMin)*16 - dX;
				cellRect.top = (Y-yMin)*16 - dY;
				cellRect.right = (X-xMin)*16+16-dX;
				cellRect.bottom = (Y-yMin)*16+16-dY;
				
				int drawCoordsMainType = Plan[X][Y].MainType;
				int drawCoordsSubType = Plan[X][Y].SubType;
	
				// Basic elements draw the tile at column MainType, row SubType of the sheet.
				if(drawCoordsMainType < 100 && !(drawCoordsMainType == 23 && drawCoordsSubType == 15)){
					//Basic-Element(oder Plekpfeil) in Symbols Rendern
					rleer.left = 0;    
					rleer.top = 0;    
					rleer.right = 16;    
					rleer.bottom = 16; 
					// Only cells with ExpansionForX -1 draw a tile.
					if (Plan[X][Y].ExpansionForX == -1){
						//nur malen wenn 00 Element
						canvas.drawBitmap(GBSymbolArray[drawCoordsMainType][drawCoordsSubType], rleer, cellRect, bitmapPaint);
					}
				}
				//Zeichnen
				else if (drawCoordsMainType == 3000 || drawCoordsMainType == 3001 || drawCoordsMainType == 3002){
					// MainType 3000 fills one cell, 3001 runs two Gr widths further right and 3002
					// two Gr heights further down; with extDisplay, Off1 and Off2 extend the start
					// and end side by that many Gr units. The frame is black, or dark grey on a
					// black background.
					String text = "";
					String label = Plan[X][Y].Text;
					if(drc != Color.BLACK){
						shapePaint.setColor(Color.BLACK);
					}
					else{
						shapePaint.setColor(Color.DKGRAY);
					}
					if(drawCoordsMainType == 3000){
						canvas.drawRect(cellRect, shapePaint);  
					}
					else if(drawCoordsMainType == 3001){
						cellRect.right += Gr*2;
						if(Plan[X][Y].extDisplay){
							cellRect.right += Gr * Plan[X][Y].Off2;
							cellRect.left -= Gr * Plan[X][Y].Off1;
						}
						canvas.drawRect(cellRect, shapePaint);  
					}
					else if(drawCoordsMainType == 3002){
						cellRect.bottom += Gr*2;
						if(Plan[X][Y].extDisplay){
							cellRect.bottom += Gr * Plan[X][Y].Off2;
							cellRect.top -= Gr * Plan[X][Y].Off1;
						}
						canvas.drawRect(cellRect, shapePaint);  
					}
					//drawText rect
					cellRect.left += 1;
					// Inset by 1 so the frame stays visible around the content.
					cellRect.top += 1;
					cellRect.bottom -= 1;
					cellRect.right -= 1;
					
					FontUse.setTextSize(9);

					//Erweiterte Farbdarstellung
					if(drawCoordsMainType != 3000 && Plan[X][Y].extDisplay && Plan[X][Y].LokCount() > 0){
						//Multi oder Last nicht Free
						pBack.setColor(Color.WHITE);
						// With extDisplay and locos on a 3001 or 3002 block, loco numbers are
						// drawn as coloured labels on white instead of the plain label.
						canvas.drawRect(cellRect, pBack); 						
						
						int IDCount = Plan[X][Y].loks.length;
						
						//true wenn alle Loks in Richtung der ersten Lok fahren
						boolean sameRichtung = false;
						// sameRichtung is true only when the first loco has a non-zero AktRichtung
						// and every other entry with a non-zero LokID shares it.
						if(Plan[X][Y].loks[0].AktRichtung != 0){
							sameRichtung = true;
							for(int r=1;r<IDCount;r++){
								if(Plan[X][Y].loks[r].LokID != 0){
									if(Plan[X][Y].loks[0].AktRichtung != Plan[X][Y].loks[r].AktRichtung){
										sameRichtung = false;
										break;
									}
								}
							}
						}
						
						// Width of the lock text, 0 when there is none; it reserves room in the
						// overflow test.
						float sperreWidth = 0;
						if(!Plan[X][Y].txtSperr.equals("")){
							sperreWidth = FontUse.measureText(Plan[X][Y].txtSperr);
						}
						
						if(drawCoordsMainType == 3001){
							// Free width left after all labels, each taking its measured width
							// plus 2, and 3 more for AktRichtung 2 or 8; dividing it by the number
							// of gaps gives the spacing, and above 4 px the labels are spread
							// evenly. Example: width 60 and two labels of width 10 leave 60-12-12
							// = 36 as the spacing.
							float CellRemWidth = cellRect.right-cellRect.left;
							float mlSepSp = 4;
							boolean needSep = false;
							if(IDCount > 1){
								for(int r=0;r<IDCount;r++){
									CellRemWidth -= FontUse.measureText(Plan[X][Y].loks[r].Nr) + 1;
									CellRemWidth -= 1; //Space
									if(Plan[X][Y].loks[r].AktRichtung == 2 || Plan[X][Y].loks[r].AktRichtung == 8){
										CellRemWidth -= 3;
									}
									if(r == IDCount-1){
										float possMlSep = CellRemWidth / (IDCount-1); //Falls gleich Halten
										if(possMlSep > mlSepSp){
											mlSepSp = possMlSep;
											needSep = true;
										}
									}
								}
								
							}
							// When all locos point the same way, the cell shrinks so the labels
							// pack with 4 px gaps: AktRichtung 8 pulls the right edge in and 2
							// pushes the left edge; e.g. a remainder of 36 with two labels moves
							// the edge by 36-4 = 32.
							if(needSep && sameRichtung){
								if(Plan[X][Y].loks[0].AktRichtung == 8){
									cellRect.right -= CellRemWidth - (4 * (IDCount-1));
									mlSepSp = 4;
								}
								else if(Plan[X][Y].loks[0].AktRichtung == 2){
									cellRect.left += CellRemWidth - (4 * (IDCount-1));
									mlSepSp = 4;
								}
							}
							
							for(int r=0;r<IDCount;r++){
								float txtw = FontUse.measureText(Plan[X][Y].loks[r].Nr) + 1;	
								
								float addw = 0;	//Bgcolor ist größer wegen Pfeil
								if(Plan[X][Y].loks[r].AktRichtung == 2 || Plan[X][Y].loks[r].AktRichtung == 8){
									addw = 2;
								}
								
								// Colours are stored with red in the low byte and blue in bits
								// 16..23, e.g. 0x0000FF gives pure red.
								int LbColor = Color.rgb(Plan[X][Y].loks[r].bgColor & 0xFF, (Plan[X][Y].loks[r].bgColor & 0xFF00) >> 8, (Plan[X][Y].loks[r].bgColor & 0xFF0000) >> 16);  
								// Next, from the second label on and without even spacing, a label
								// wider than the remaining width (less the lock text and two gaps
								// when there is one) ends the loop: the lock text is drawn in red
								// at the start and the rest of the space is filled with dots.
								int LbColorText = Color.rgb(Plan[X][Y].loks[r].TColor & 0xFF, (Plan[X][Y].loks[r].TColor & 0xFF00) >> 8, (Plan[X][Y].loks[r].TColor & 0xFF0000) >> 16);
							
								//Es passen nicht mehr alle Koordinatennummern auf -> Regel 1
								if(r > 0 && !needSep && ((cellRect.right-cellRect.left) - (sperreWidth != 0 ? mlSepSp*2 + sperreWidth : 0)) < (txtw + addw)){
									//BG SchriftColor								
									if(sperreWidth != 0){
										//BG WegBlock
										pBack.setColor(Color.RED);
										FontUse.setColor(Color.WHITE);
										
										labelRect.left = cellRect.left;
										labelRect.right = labelRect.left + sperreWidth;
										labelRect.top = cellRect.top;
										labelRect.bottom = cellRect.bottom;
										canvas.drawRect(labelRect, pBack);
										canvas.save();
										canvas.translate(labelRect.centerX(), labelRect.centerY());		                        
										FontUse.setColor(LbColorText);
										canvas.drawText(Plan[X][Y].txtSperr, 0, FontUse.getTextSize() / 2 - 1, FontUse);
										canvas.restore();
										cellRect.left += sperreWidth + mlSepSp;
									}
									
									//BG ...
									String test1p = "..";
									// Dots are added while the string still fits, up to 10
									// characters.
									while(!(cellRect.right-cellRect.left < FontUse.measureText(test1p))){
										test1p += ".";
										if(test1p.length() >= 10)
											break;
									}
									
									canvas.save();
									canvas.translate(cellRect.centerX(), cellRect.centerY());		                        
									FontUse.setColor(Color.BLACK);
									canvas.drawText(test1p, 0, FontUse.getTextSize() / 2 - 1, FontUse);
									canvas.restore();
									
									// Later labels are not drawn.
									break;
								}
								
								// LeftSide labels take space from the start edge and advance it,
								// the others from the end edge. A red rectangle is drawn first,
								// and insets of 2 on the coloured fill leave red strips: top and
								// bottom when Beleg bit 8 is set, and the left side for
								// AktRichtung 8 or the right side for 2.
								if(Plan[X][Y].loks[r].LeftSide){
									labelRect.left = cellRect.left;
									labelRect.right = labelRect.left + (txtw + 1 + addw);
									labelRect.top = cellRect.top;
									labelRect.bottom = cellRect.bottom;
									pBack.setColor(Color.RED);	
									canvas.drawRect(labelRect, pBack);
									if((Plan[X][Y].Beleg & 8) > 0){
										labelRect.top += 2;
										labelRect.bottom -= 2;
									}
									if(Plan[X][Y].loks[r].AktRichtung == 8){
										labelRect.left += 2;
										cellRect.left += 3;
									}
									else if(Plan[X][Y].loks[r].AktRichtung == 2){
										labelRect.right -= 2;
										cellRect.left += 3;
									}
									pBack.setColor(LbColor);	
									canvas.drawRect(labelRect, pBack);
									// Without bit 8 the rectangle is inset after filling, so only
									// the stored rectangle shrinks, not the drawn one.
									if(!((Plan[X][Y].Beleg & 8) > 0)){
										labelRect.top += 2;
										labelRect.bottom -= 2;
									}
									canvas.save();
									canvas.translate(labelRect.centerX(), labelRect.centerY());		                        
									FontUse.setColor(LbColorText);
									canvas.drawText(Plan[X][Y].loks[r].Nr, 0, FontUse.getTextSize() / 2 - 1, FontUse);
									
									// Stores where this number was drawn, in scaled view space.
									Plan[X][Y].loks[r].setDrawRect(labelRect);
									canvas.restore();
									
									// The next label starts after this one plus the spacing.
									cellRect.left += mlSepSp + txtw + 1;
								}
								else{
									labelRect.right = cellRect.right;
									labelRect.left = labelRect.right - (txtw + 1 + addw);
									labelRect.top = cellRect.top;
									labelRect.bottom = cellRect.bottom;
									pBack.setColor(Color.RED);
									canvas.drawRect(labelRect, pBack);
									if((Plan[X][Y].Beleg & 8) > 0){
										labelRect.top += 2;
										labelRect.bottom -= 2;
									}
									if(Plan[X][Y].loks[r].AktRichtung == 8){
										labelRect.left += 2;
										cellRect.right -= 3;
									}
									else if(Plan[X][Y].loks[r].AktRichtung == 2){
										labelRect.right -= 2;
										cellRect.right -= 3;
									}
									pBack.setColor(LbColor);	
									canvas.drawRect(labelRect, pBack);
									if(!((Plan[X][Y].Beleg & 8) > 0)){
										labelRect.top += 2;
										labelRect.bottom -= 2;
									}
									canvas.save();
									canvas.translate(labelRect.centerX(), labelRect.centerY());		                        
									FontUse.setColor(LbColorText);
									canvas.drawText(Plan[X][Y].loks[r].Nr, 0, FontUse.getTextSize() / 2 - 1, FontUse);
									
									Plan[X][Y].loks[r].setDrawRect(labelRect);
									canvas.restore();
									
									cellRect.right -= mlSepSp + txtw + 1;
								}
							}
						}
						else{
							// Vertical block: the same layout as above along the height, with
							// AktRichtung 1 and 4 in place of 8 and 2, and text rotated by 270
							// degrees.
							float CellRemHeight = cellRect.bottom-cellRect.top;
							float mlSepSp = 4;
							boolean needSep = false;
							if(IDCount > 1){
								for(int r=0;r<IDCount;r++){
									CellRemHeight -= FontUse.measureText(Plan[X][Y].loks[r].Nr) + 1;
									CellRemHeight -= 1; //Space
									if(Plan[X][Y].loks[r].AktRichtung == 1 || Plan[X][Y].loks[r].AktRichtung == 4){
										CellRemHeight -= 3;
									}
									if(r == IDCount-1){
										float possMlSep = CellRemHeight / (IDCount-1); //Falls gleich Halten
										if(possMlSep > mlSepSp){
											mlSepSp = possMlSep;
											needSep = true;
										}
									}
								}
								
							}
							
							if(needSep && sameRichtung){
								if(Plan[X][Y].loks[0].AktRichtung == 1){
									cellRect.bottom -= CellRemHeight - (4 * (IDCount-1));
									mlSepSp = 4;
								}
								else if(Plan[X][Y].loks[0].AktRichtung == 4){
									cellRect.top += CellRemHeight - (4 * (IDCount-1));
									mlSepSp = 4;
								}
							}	
							
							for(int r=0;r<IDCount;r++){
								float txtw = FontUse.measureText(Plan[X][Y].loks[r].Nr) + 1;	
								
								float addw = 0;	//Bgcolor ist größer wegen Pfeil
								if(Plan[X][Y].loks[r].AktRichtung == 1 || Plan[X][Y].loks[r].AktRichtung == 4){
									addw = 2;
								}
								
								int LbColor = Color.rgb(Plan[X][Y].loks[r].bgColor & 0xFF, (Plan[X][Y].loks[r].bgColor & 0xFF00) >> 8, (Plan[X][Y].loks[r].bgColor & 0xFF0000) >> 16);  
								int LbColorText = Color.rgb(Plan[X][Y].loks[r].TColor & 0xFF, (Plan[X][Y].loks[r].TColor & 0xFF00) >> 8, (Plan[X][Y].loks[r].TColor & 0xFF0000) >> 16);
								
								//Es passen nicht mehr alle Koordinatennummern auf -> Regel 1
								if(r > 0 && !needSep && ((cellRect.bottom-cellRect.top) - (sperreWidth != 0 ? mlSepSp*2 + sperreWidth : 0)) < (txtw + addw)){
									//BG SchriftColor								
									if(sperreWidth != 0){
										//BG WegBlock
										pBack.setColor(Color.RED);
										FontUse.setColor(Color.WHITE);

										labelRect.top = cellRect.top;
										labelRect.bottom = labelRect.top + sperreWidth;
										labelRect.left = cellRect.left;
										labelRect.right = cellRect.right;
										canvas.drawRect(labelRect, pBack);
										canvas.save();
										canvas.translate(labelRect.centerX(), labelRect.centerY());		                        
										FontUse.setColor(LbColorText);
										// Rotated by 270 degrees so the text reads bottom to top
										// along the column.
										canvas.rotate(270);
										canvas.drawText(Plan[X][Y].txtSperr, 0, FontUse.getTextSize() / 2 - 1, FontUse);				
										canvas.restore();
										
										cellRect.top += sperreWidth + mlSepSp;
									}
									//BG ...
									String test1p = "..";
									while(!(cellRect.bottom-cellRect.top < FontUse.measureText(test1p))){
										test1p += ".";
										if(test1p.length() >= 10)
											break;
									}
									
									canvas.save();
									canvas.translate(cellRect.centerX(), cellRect.centerY());		                        
									FontUse.setColor(Color.BLACK);
									canvas.rotate(270);
									canvas.drawText(test1p, 0, FontUse.getTextSize() / 2 - 1, FontUse);				
									canvas.restore();						
									
									break;
								}
								
								if(Plan[X][Y].loks[r].LeftSide){
									labelRect.top = cellRect.top;
									labelRect.bottom = labelRect.top + (txtw + 1 + addw);
									labelRect.left = cellRect.left;
									labelRect.right = cellRect.right;
									pBack.setColor(Color.RED);
									canvas.drawRect(labelRect, pBack);
									if((Plan[X][Y].Beleg & 8) > 0){
										labelRect.left += 2;
										labelRect.right -= 2;
									}
									if(Plan[X][Y].loks[r].AktRichtung == 1){
										labelRect.top += 2;
										cellRect.top += 3;
									}
									else if(Plan[X][Y].loks[r].AktRichtung == 4){
										labelRect.bottom -= 2;
										cellRect.top += 3;
									}
									pBack.setColor(LbColor);	
									canvas.drawRect(labelRect, pBack);
									if(!((Plan[X][Y].Beleg & 8) > 0)){
										labelRect.left += 2;
										labelRect.right -= 2;
									}
									canvas.save();
									canvas.translate(labelRect.centerX(), labelRect.centerY());		                        
									FontUse.setColor(LbColorText);
									canvas.rotate(270);
									canvas.drawText(Plan[X][Y].loks[r].Nr, 0, FontUse.getTextSize() / 2 - 1, FontUse);				
									Plan[X][Y].loks[r].setDrawRect(labelRect);
									canvas.restore();
									
									// Advances by the label height plus the spacing, as in the
									// horizontal case.
									cellRect.top += txtw + mlSepSp + 1;
								}
								else{
									labelRect.bottom = cellRect.bottom;
									labelRect.top = labelRect.bottom - (txtw + 1 + addw);
									labelRect.left = cellRect.left;
									labelRect.right = cellRect.right;
									pBack.setColor(Color.RED);
									canvas.drawRect(labelRect, pBack);
									if((Plan[X][Y].Beleg & 8) > 0){
										labelRect.left += 2;
										labelRect.right -= 2;
									}
									if(Plan[X][Y].loks[r].AktRichtung == 1){
										labelRect.top += 2;
										cellRect.bottom -= 3;
									}
									else if(Plan[X][Y].loks[r].AktRichtung == 4){
										labelRect.bottom -= 2;
										cellRect.bottom -= 3;
									}
									pBack.setColor(LbColor);	
									canvas.drawRect(labelRect, pBack);
									if(!((Plan[X][Y].Beleg & 8) > 0)){
										labelRect.left += 2;
										labelRect.right -= 2;
									}
									canvas.save();
									canvas.translate(labelRect.centerX(), labelRect.centerY());		                        
									FontUse.setColor(LbColorText);
									canvas.rotate(270);
									canvas.drawText(Plan[X][Y].loks[r].Nr, 0, FontUse.getTextSize() / 2 - 1, FontUse);				
									Plan[X][Y].loks[r].setDrawRect(labelRect);
									canvas.restore();
									
									cellRect.bottom -= txtw + mlSepSp + 1;
								}
							}                       
						}
					}
					else{
						//Field is Free
						int planBelegMid1a = Plan[X][Y].Beleg / 16;
						// Beleg/16 holds the flag bits tested below (1, 2, 4, 8); planBelegMid1b
						// is non-zero when any of them is set.
						int planBelegMid1b = planBelegMid1a & 15;
						
						// Red fill when Beleg bit 8 is set or the label is an X or Z marker. For
						// 3000 a white rectangle then covers all but a 2 px strip or half of the
						// cell, picked by the first set flag in the order 1, 4, 2, 8; for 3001 and
						// 3002 a flag trims 2 px so a red edge stays.
						if((Plan[X][Y].Beleg & 8) > 0 || label.equals("X") || label.equals("Z") || label.equals("X>") || label.equals("<X") || label.equals("<Z") || label.equals("Z>")){
							pBack.setColor(Color.RED);
							canvas.drawRect(cellRect, pBack);    
							if(drawCoordsMainType == 3000 && planBelegMid1b != 0){
								pBack.setColor(Color.WHITE); 
								highlightRect.left = cellRect.left; 
								highlightRect.top = cellRect.top;                        
								highlightRect.bottom = cellRect.bottom; 
								highlightRect.right = cellRect.right;  
		                        
		                        if((planBelegMid1a & 1) > 0){
		                        	highlightRect.top += 2;
		                        }
		                        else if((planBelegMid1a & 4) > 0){
		                        	highlightRect.bottom -= 2;
		                        }
		                        else if((planBelegMid1a & 2) > 0){
		                        	highlightRect.right = highlightRect.left + ((highlightRect.right-highlightRect.left)/2);
		                        }
		                        else if((planBelegMid1a & 8) > 0){
		                        	highlightRect.left += ((highlightRect.right-highlightRect.left)/2);
		                        }
		                        
		                        canvas.drawRect(highlightRect, pBack);
							}
							if(drawCoordsMainType == 3001 && ((planBelegMid1a & 2) > 0)){  
								cellRect.right -= 2;   
		                    }                    
		                    else if(drawCoordsMainType == 3001 && ((planBelegMid1a & 8) > 0)){   
		                    	cellRect.left += 2;   
		                    }                    
		                    else if(drawCoordsMainType == 3002  && ((planBelegMid1a & 1) > 0)){   
		                    	cellRect.top += 2;     
		                    }                    
		                    else if(drawCoordsMainType == 3002  && ((planBelegMid1a & 4) > 0)){   
		                    	cellRect.bottom -= 2;  
		                    }   
						}
						else{
							// Otherwise red shows only as a 2 px edge on the flagged side, and the
							// rest is white.
							if(drawCoordsMainType == 3001 && ((planBelegMid1a & 2) > 0)){
								pBack.setColor(Color.RED);
								canvas.drawRect(cellRect, pBack);  
								cellRect.right -= 2;   
		                    }                    
		                    else if(drawCoordsMainType == 3001 && ((planBelegMid1a & 8) > 0)){   
		                    	pBack.setColor(Color.RED);   
								canvas.drawRect(cellRect, pBack);  
		                    	cellRect.left += 2;   
		                    }                    
		                    else if(drawCoordsMainType == 3002  && ((planBelegMid1a & 1) > 0)){   
		                    	pBack.setColor(Color.RED);   
								canvas.drawRect(cellRect, pBack);  
		                    	cellRect.top += 2;     
		                    }                    
		                    else if(drawCoordsMainType == 3002  && ((planBelegMid1a & 4) > 0)){   
		                    	pBack.setColor(Color.RED);   
								canvas.drawRect(cellRect, pBack);  
		                    	cellRect.bottom -= 2;  
		                    }   
							pBack.setColor(Color.WHITE);
							canvas.drawRect(cellRect, pBack);
						}
						
						// Inset of 2 across the short side before the label background; it is
						// undone before the text is placed.
						if(drawCoordsMainType != 3002){
		                    cellRect.top += 2;      
		                    cellRect.bottom -= 2;   
						}
	                    else{ 
	                    	cellRect.left += 2;    
	                    	cellRect.right -= 2;  
	                    }
	                                     
	                    pBack.setColor(Color.WHITE); 
						
						// Plain labels: the first character is the digit flag TuneText and the
						// rest is the text; for 3000 that text starts with four digits.
						if (label != null){
							if (!label.equals("X") && !label.equals("Z") && !label.equals("X>") && !label.equals("<X") && !label.equals("<Z") && !label.equals("Z>")){
								pBack.setColor(Color.WHITE); 
								FontUse.setColor(Color.BLACK);
								
								if((Plan[X][Y].Beleg & 256) > 0){
									FontUse.setColor(Color.rgb(127,127,127));
								}
								
								int TuneText = 0;
								if(label.length() > 0){
									// A non-empty label must start with a decimal digit, since
									// Integer.parseInt reads it.
									TuneText = Integer.parseInt(label.substring(0, 1));
									label = label.substring(1);
								}
								
								// Text colour for 3000: TuneText bits 1 and 2 together give
								// purple, 1 red and 2 blue; bit 4 overrides with dark green.
								if (drawCoordsMainType == 3000){  
									if ((TuneText & 3) == 3)  
										FontUse.setColor(Color.rgb(192, 0, 192)); //Purple
									else if ((TuneText & 1) > 0)  
										FontUse.setColor(Color.RED);
									else if ((TuneText & 2) > 0)  
										FontUse.setColor(Color.BLUE);
									
									if ((TuneText & 4) > 0){  
										FontUse.setColor(Color.rgb(0, 192, 0));  //DarkGreen
									}

									// Example label after the flag: 2034 gives wert 2034, text
									// size 8, an indian-red background (2034/1000 = 2) and text
									// parsed from 034, that is 34. With fewer than four
									// characters, wert stays 0.
									int wert = 0; 
									if(label.length() >= 4)
										wert = Integer.parseInt(label.substring(0, 4));  
	
									if (wert > 99){
		                    			//Ziffernlänge 4
		                    			FontUse.setTextSize(8); 
		                    		}
		                       
								    switch(wert/1000) 
								    {  
								      case 1: 
								    	  pBack.setColor(Color.rgb(165,42,42)); //Brown
								    	  FontUse.setColor(Color.WHITE);
								    	  break;    
								      case 2: 
								    	  pBack.setColor(Color.rgb(255, 110, 110)); //IndianRed
								    	  break;	    
								      case 3: 
								    	  pBack.setColor(Color.rgb(255, 165, 0)); //Orange
								    	  break;    
								      case 4: 
								    	  pBack.setColor(Color.YELLOW);
								    	  break;    
								      case 5: 
								    	  pBack.setColor(Color.rgb(144,238,144)); //LightGreen
								    	  break;    
								      case 6: 
								    	  pBack.setColor(Color.rgb(173, 216, 230)); //LightBlue
								    	  break;    
								      case 7: 
								    	  pBack.setColor(Color.rgb(238, 130, 238)); //Violet
								    	  break; 
								      case 8:    
								    	  pBack.setColor(Color.GRAY);
								    	  break;  
								      case 9: 
								    	  pBack.setColor(Color.rgb(192, 192, 192)); //LightGray
								    	  break;    
								      case 0:   
								    	  break;
								    }  

								    String convTxt = ""; 
								    if(label.length() > 0){
								    	convTxt = String.valueOf(Integer.parseInt(label.substring(1)));
								    }
								    // A value of 0 leaves text empty, so label ends empty and
								    // nothing is written; a single digit gets a leading zero, so 5
								    // becomes 05.
								    if(!convTxt.equals("0")){
								    	text = convTxt;
								    }
	
									if(text.length() == 1){
										label = "0"+text;
									}
									else{
										label = text;
									}
								}
								else{
									// For 3001 and 3002 the flag colours the background instead,
									// with white text; bit 4 again overrides.
									if ((TuneText) > 0){
										if ((TuneText & 3) == 3){
											FontUse.setColor(Color.WHITE);
											pBack.setColor(Color.rgb(192, 0, 192));
										}
										else if ((TuneText & 1) > 0){
											FontUse.setColor(Color.WHITE);
											pBack.setColor(Color.RED);
										}
										else if ((TuneText & 2) > 0){
											FontUse.setColor(Color.WHITE);
											pBack.setColor(Color.BLUE);
										}
										if ((TuneText & 4) > 0){
											FontUse.setColor(Color.WHITE);
											pBack.setColor(Color.rgb(0, 102, 51));
										}	
									}	
								}		
							}
			                else{
			                	//Achse
			                	if (drawCoordsMainType != 3000){
			                		// X and Z markers on 3001 and 3002 blocks get a space between
			                		// the letter and the arrow; every marker draws white on red.
			                		if (label.equals("X>")){
			                			label = "X >";
			                		}
				                    if (label.equals("<X")){
				                    	label = "< X";
				                    } 
				                    if (label.equals("Z>")){
				                    	label = "Z >";
				                    } 
				                    if (label.equals("<Z")){
				                    	label = "< Z";
				                    } 
			                	}
			                	pBack.setColor(Color.RED); 
			                	FontUse.setColor(Color.WHITE);  
							} 
						}
					
						//Render Label (unabhängig von Belegt/nicht Belegt)          
						canvas.drawRect(cellRect, pBack);  
							
						// Only a non-empty label is drawn; the 2 px inset is undone first so the
						// text centres on the full band.
						if (label != null && label.length() > 0){
							canvas.save();  
							
							if (drawCoordsMainType != 3002){  
								cellRect.top -= 2;      
								cellRect.bottom += 2;   
							}                    
			                else{  
			                	cellRect.left -= 2;    
								cellRect.right += 2; 
			                }	
		
			    		    // On a flagged side the text is anchored half its width from that
			    		    // edge, otherwise it is centred; 3002 text is rotated by 270 degrees.
			    		    if (drawCoordsMainType == 3001 && ((planBelegMid1a & 2) > 0)){   
			    		    	canvas.translate(cellRect.right - (FontUse.measureText(label)/2), cellRect.centerY());       
			    		    }   
			    		    else if (drawCoordsMainType == 3001 && ((planBelegMid1a & 8) > 0)){     	
			    		    	canvas.translate(cellRect.left + (FontUse.measureText(label)/2), cellRect.centerY());      	
			    		    }    
			    		    else if (drawCoordsMainType == 3002  && ((planBelegMid1a & 1) > 0)){       	
			    		    	canvas.translate(cellRect.centerX(), cellRect.top + (FontUse.measureText(label)/2));      
			    		    }                    
			    		    else if (drawCoordsMainType == 3002  && ((planBelegMid1a & 4) > 0)){    
			    		    	canvas.translate(cellRect.centerX(), cellRect.bottom - (FontUse.measureText(label)/2));                
			    		    }   
			                else{      
			    		    	canvas.translate(cellRect.centerX(), cellRect.centerY());   
			                }
			                
			                if(drawCoordsMainType == 3002){
			                	canvas.rotate(270);   
			                }
			                
			                canvas.drawText(label, 0, FontUse.getTextSize() / 2 - 1, FontUse);
			                canvas.restore();
				        }
					}
				}
				else if (drawCoordsMainType == 2010){
					//Beschriftung filtern
					int rSize = drawCoordsSubType & 8191; //modulo(drawCoordsIntDraw, 8192);
					// Free text: SubType packs the style into bits 0..12 (weight in 0..1023,
					// italic 1024, underline 2048, strike 4096), a font step into bits 13..18 and
					// the rotation in degrees above them. Example: 90*524288 + 3*8192 + 1500 gives
					// rSize 1500, rFont 3 and rRot 90.
					int rFB = (drawCoordsSubType & 524287) - rSize; //modulo(drawCoordsIntDraw - rSize, 524288);
					int rFont = rFB / 8192;
					int rRot = (drawCoordsSubType - rFB - rSize) / 524288;
					
					canvas.save();
					
					FontNew.setStyle(Paint.Style.FILL);
				    FontNew.setStrokeWidth(1);
				    FontNew.setTextAlign(Paint.Align.LEFT);
				    FontNew.setAntiAlias(true);
				    
				    // A weight above 500 means bold, and bold italic together with bit 1024.
				    if ((drawCoordsSubType & 1024) > 0 && (drawCoordsSubType & 1023) > 500){
						FontNew.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
					}
					else if ((drawCoordsSubType & 1024) > 0){
						FontNew.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
					}
					else if ((drawCoordsSubType & 1023) > 500){
						FontNew.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
					}
					else{
						FontNew.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
					}
					
					if ((drawCoordsSubType & 2048) > 0){
						FontNew.setUnderlineText(true);
					}
					else{
						FontNew.setUnderlineText(false);
					}
					
					if ((drawCoordsSubType & 4096) > 0){
						FontNew.setStrikeThruText(true);
					}
					else{
						FontNew.setStrikeThruText(false);
					}
					
					// The size grows as rFont falls: Gr 16 and rFont 3 give 41 units.
					FontNew.setTextSize((Gr-rFont) + 28);
					
					String rText = Plan[X][Y].Text;								
					
					// The baseline sits at the cell's left edge, half a text height below its
					// centre; the canvas then turns counter-clockwise by rRot, and four angles get
					// extra shifts.
					canvas.translate(cellRect.left, cellRect.centerY() + (FontNew.getTextSize() / 2) - 1);  
					
					canvas.rotate(rRot * -1);
					
					if (rRot == 270){
						canvas.translate((-1)*((FontNew.getTextSize() / 2) - 1), (-1)*((FontNew.getTextSize() / 2) - 1));
					}
					if (rRot == 90){
						canvas.translate(FontNew.getTextSize() / 2 - 1, FontNew.getTextSize() / 2 - 1);
					}
					if (rRot == 45){
						canvas.translate(0, (float)((FontNew.getTextSize() / Math.sqrt(2)) - 1));
					}
					if (rRot == 315){
						canvas.translate(-(FontNew.getTextSize() / 2 - 1), -(FontNew.getTextSize() / 2 - 1));
					}
										               
					//Aktueller Text
					FontNew.setColor(Color.rgb(Integer.valueOf(rText.substring(0,3)), Integer.valueOf(rText.substring(3,6)), Integer.valueOf(rText.substring(6,9))));
					// The text starts with three 3-digit decimal colour parts (red, green, blue)
					// and the rest is shown, e.g. 000128000Yard shows Yard in green.
					canvas.drawText(rText.substring(9), 0, 0, FontNew);        
		                
					canvas.restore();
				}
				else if (drawCoordsMainType == 4010 || drawCoordsMainType == 4020){
					//Zeichen bei Zählpunkt und Zuginfo
					shapePaint.setColor(Color.WHITE);                                  
					// Counter and train-info cells: white, then a grey frame, then a coloured box
					// inset by one unit on each side.
					canvas.drawRect(cellRect, shapePaint);
					
					cellRect.left += 1;
					cellRect.top += 1;
					shapePaint.setColor(Color.GRAY);                                  
					canvas.drawRect(cellRect, shapePaint);                

					String label = Plan[X][Y].Text;
					
					if (label == null){
						label = "";
					}
					
					if(drawCoordsMainType == 4010){
						// A 4010 label of 18 or more characters holds the background colour in its
						// first nine digits and the text colour in the next nine; shorter labels
						// use white on navy.
						if (label.length() >= 18){
							FontUse.setColor(Color.rgb(Integer.valueOf(label.substring(9,12)), Integer.valueOf(label.substring(12,15)), Integer.valueOf(label.substring(15,18))));
							shapePaint.setColor(Color.rgb(Integer.valueOf(label.substring(0,3)), Integer.valueOf(label.substring(3,6)), Integer.valueOf(label.substring(6,9))));
						}
						else{
							FontUse.setColor(Color.WHITE);						
							shapePaint.setColor(Color.rgb(0, 0, 128));
						}
					}
					else{  
						shapePaint.setColor(Color.rgb(0, 102, 51));    //Hintergrundfarbe 
						FontUse.setColor(Color.WHITE);
					}
					cellRect.bottom -= 1;
					cellRect.right -= 1;
					canvas.drawRect(cellRect, shapePaint);  

					// The text shrinks with the number of digits: size 9 for up to two, 8 for
					// three and 7 for more; single digits get a leading zero.
					if(drawCoordsSubType < 100){
						FontUse.setTextSize(9);//Und reduzierte Schriftgr.
					}
					else if(drawCoordsSubType < 1000){
						FontUse.setTextSize(8);//Und reduzierte Schriftgr.
					}
					else{
						FontUse.setTextSize(7);//Und reduzierte Schriftgr.
					}
					
					String ZNToShow = String.valueOf(drawCoordsSubType);
					if(ZNToShow.length() == 1){
						ZNToShow = "0"+ZNToShow;
					}
					
					// Centred text with the baseline half a text height below the centre.
					canvas.drawText(ZNToShow, cellRect.centerX(), cellRect.centerY() + (float)(FontUse.getTextSize() / 2.0) - 1, FontUse);
				}
			}
		}

		// Undoes the zoom so the no-button image is drawn in screen pixels.
		canvas.restore();  

		if(blockMa)
		{

			// Drawn at the bottom-left corner while buttons are blocked; noMa comes from
			// loadImage.
			canvas.drawBitmap(noMa, 0, getHeight() -1 -noMa.getHeight(), null);	
		}			
	}   
}
