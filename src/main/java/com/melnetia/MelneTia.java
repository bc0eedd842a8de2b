package com.melnetia;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import eu.esu.mobilecontrol2.sdk.MobileControl2;
import eu.esu.mobilecontrol2.sdk.StopButtonFragment;
import eu.esu.mobilecontrol2.sdk.ThrottleFragment;
import eu.esu.mobilecontrol2.sdk.ThrottleScale;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Background threads never change the lists or views directly: EchoThread and ConnectThread hand
 * their work to the UI thread through StopGo.post, so ProcessMessage, checkNextLoadStep and every
 * handler below run on that one thread.
 */
public class MelneTia extends AppCompatActivity implements OnClickListener
{
	private static final int STANDBY_MENU_GROUP = 1;
	private static final int STANDBY_MODE_FULL = STANDBY_MENU_GROUP + 1;
	private static final int STANDBY_MODE_BRIGHT = STANDBY_MENU_GROUP + 2;
	private static final int STANDBY_MODE_DIM = STANDBY_MENU_GROUP + 3;
	private static final int STANDBY_MODE_PARTIAL = STANDBY_MENU_GROUP + 4;
	private static final int STANDBY_MODE_NO = STANDBY_MENU_GROUP + 5;
	private static final int LOK_SORT_ID = STANDBY_MENU_GROUP + 6;
	private static final int LOK_SORT_BR = STANDBY_MENU_GROUP + 7;
	private static final int LOK_SORT_DNr = STANDBY_MENU_GROUP + 8;
	private static final int LOK_SORT = STANDBY_MENU_GROUP + 9;
	private static final int MA_SORT = STANDBY_MENU_GROUP + 10;
	private static final int MA_SORT_NAME = STANDBY_MENU_GROUP + 11;
	private static final int AUTOMATIC_ID = STANDBY_MENU_GROUP + 16;
	private static final int MA_SORT_NR = 13;
	private static final int LOK_SORT_BESCHR = 14;
	private static final int GET_MA_SYMBOLE = 16;
	private static final int VIBRATE_SETTING_ID = 15;
	private static final int VOLKEY_SETTING_ID = 18;
	ArrayAdapter<String> AblaufAdapter;
	Spinner AblaufSpinner;
	/**
	 * Speeds sent from the hardware throttle, newest last; the LokState handler matches reported
	 * speeds against them and trims old entries.
	 */
	private ArrayList<ESUSpeedCommand> ESUSpeedCommands;
	private ArrayList<Magnetartikel> KeyBList;
	private MagnetartikelAdapter KeyBListAdapter;
	private ArrayList<LogPart> LogList;
	private LogAdapter LogListAdapter;
	List<Lokomotive> LokList;
	private LokomotivAdapter LokListAdapter;
	ArrayAdapter<String> LokSortAdapter;
	Spinner LokSortSpinner;
	String[] LokSortStrings;
	ArrayAdapter<String> MC2ButtonAdapter0;
	ArrayAdapter<String> MC2ButtonAdapter1;
	ArrayAdapter<String> MC2ButtonAdapter2;
	ArrayAdapter<String> MC2ButtonAdapter3;
	String[] MC2Buttons;
	ArrayAdapter<String> MaSortAdapter;
	Spinner MaSortSpinner;
	String[] MaSortStrings;
	private List<Route> RouteList;
	ArrayAdapter<String> StandByAdapter;
	Spinner StandBySpinner;
	String[] StandByStrings;
	ArrayAdapter<String> StopAdapter;
	String[] StopList;
	Spinner StopSpinner;
	private ArrayList<Task> TaskList;
	private TaskAdapter TaskListAdapter;
	CheckBox chkReload;
	CheckBox chkVibrate;
	CheckBox chkVolKeys;
	ViewFlipper flipper;
	private ThrottleFragment mThrottleFragment;
	MenuItem mnuAutomatic;
	RouteAdapter myrouteadapter;
	Spinner routes;
	/**
	 * positionToStep results are multiplied by 5, and stepToPosition is given SollG / 5, so one
	 * throttle step equals five units of the 0..1000 speed value used by the volume keys and the
	 * track bar.
	 */
	private ThrottleScale mThrottleScale = new ThrottleScale(10, 201);
	/**
	 * Acts like Nothalt: StopGoState is true after the server reported Go, so the key sends Stop
	 * then, and Go otherwise.
	 */
	private StopButtonFragment.OnStopButtonListener mOnStopButtonListener = new StopButtonFragment.OnStopButtonListener()
	{
		@Override
		public void onStopButtonDown()
		{
			if (StopGoState)
				sendMessage("[Command Stop]");
			else
				sendMessage("[Command Go]");
		}

		@Override
		public void onStopButtonUp()
		{
		}
	};
	private ThrottleFragment.OnThrottleListener mOnThrottleListener = new ThrottleFragment.OnThrottleListener()
	{
		@Override
		public void onButtonDown()
		{
			TurnLoco();
		}

		@Override
		public void onPositionChanged(int position)
		{
			// Example: if positionToStep returns 40, NewTempo is 200; with SollG at 195 the
			// difference of 5 is not over 10, so nothing is sent. A move must exceed two steps
			// before a command goes out.
			int NewTempo = mThrottleScale.positionToStep(position) * 5;
			if (CurrentLoco != null && Math.abs(CurrentLoco.SollG - NewTempo) > 10)
			{
				// The speed is recorded before it is sent so that the server's LokState echo of
				// this value can be recognised as the device's own command.
				ESUSpeedCommands.add(new ESUSpeedCommand(NewTempo));
				CurrentLoco.SollG = NewTempo;
				HIndicatorSoll.setValue(NewTempo);
				Tracker.setValue(NewTempo);
				CurrentLoco.SollV = CurrentLoco.GtoSpeed(CurrentLoco.SollG);
				Tacho.SetTacho(Math.round(CurrentLoco.IstV), Math.round(CurrentLoco.SollV), CurrentLoco.SollG);
				sendMessage("[Command LokSpeed " + CurrentLoco.ID + ";" + CurrentLoco.SollG + "]");
			}
		}

		@Override
		public void onButtonUp()
		{
		}
	};
	/**
	 * Set from the intent extra; true selects the track plan (page 2) and its messages, false
	 * selects the switch list (page 1) with MaList and MaCmd.
	 */
	boolean PlanEnabled = true;
	/**
	 * Highest column and row index of Plan, which is allocated with one more entry in each
	 * direction; -1 until the first GPlanStart.
	 */
	int PlanSpalten = -1;
	int PlanZeilen = -1;
	boolean firstRunGplan = true;
	/**
	 * Direction button of the open route dialog, or null; the LokState handler swaps its image
	 * when the LocStartZiel loco changes direction.
	 */
	ImageButton wend2 = null;
	String[] Ablauf = {"Profil 1", "Profil 2", "Profil 3", "Standard"};
	/**
	 * Drag state for MyRMKTouchListener: set on ACTION_DOWN, cleared on ACTION_UP, with the start
	 * point moved after each scroll.
	 */
	boolean RMKScroll = false;
	boolean vibrate = false;
	boolean volKeys = false;
	boolean BeschreibungenLoaded = false;
	float RMKStartX = -1.0F;
	float RMKStartY = -1.0F;
	Vibrator vibr = null;
	/**
	 * Defaults, replaced by the "com.melnetia.IP" and "com.melnetia.Port" extras when the starting
	 * intent carries them.
	 */
	String ipAddress = "192.168.12.23";
	int port = 15209;
	Socket kkSocket = null;
	DataInputStream in = null;
	/**
	 * Every command goes through sendMessage, which writes one line to this writer and flushes it.
	 */
	PrintWriter out = null;
	EchoThread et = null;
	ImageButton StopGo = null;
	ImageButton SettingsB = null;
	boolean runsOnMc2 = false;
	LokRichtung Richtung = null;
	LokStop Halt = null;
	/**
	 * Function buttons: slots 0..16 are the view ids LokF0..LokF16, slots 17..32 are FDF1..FDF16
	 * and slot 33 is FDF0. Each button's tag holds its slot number as text.
	 */
	Lokfunktion[] LokF = new Lokfunktion[34];
	/**
	 * Action code per hardware key, as positions in MC2Buttons; key 0 is volume up, 1 is BUTTON_2,
	 * 2 is volume down and 3 is BUTTON_3 (see onKeyDown).
	 */
	int[] MC2ButtonsConfig = {0, 1, 2, 3};
	myindicator HIndicatorSoll = null;
	myindicator HIndicatorIst = null;
	tachoview Tacho = null;
	trackbar Tracker = null;
	PlanElement[][] Plan = null;
	Spinner[] MC2ButtonSpinner = new Spinner[4];
	LinearLayout keyBSearch = null;
	Spinner LokAuswahl = null;
	/**
	 * Set by the server's Go and Stop messages, not by the local button, so the button always
	 * shows the server's state.
	 */
	boolean StopGoState = false;
	public Lokomotive CurrentLoco = null;
	Bitmap[][] FuncIconsArray = null;
	Bitmap LogIcons = null;
	Bitmap LokDirSelPic = null;
	/**
	 * True once a socket is open; sendMessage returns without writing while it is false, so
	 * nothing is sent after a failed connect.
	 */
	boolean running = false;
	boolean FuncIconsLoaded = false;
	boolean LogIconsLoaded = false;
	SubMenu submenuPref = null;
	SubMenu submenuLok = null;
	SubMenu submenuMa = null;
	/**
	 * Index into StandByStrings; SetWakeLock maps 1 partial, 2 dim, 3 bright, 4 full and 0 to no
	 * wake lock.
	 */
	int StandbyModus = 0;
	/**
	 * 0 sorts locos by ID, 1 by description, 2 by name, any other value by DNr (see SortLokList).
	 */
	int LokSort = 3;
	ImageButton flipLok = null;
	ImageButton flipKeyB = null;
	ImageButton flipRMK = null;
	ImageButton flipTask = null;
	ImageButton flipLog = null;
	ImageButton flipClock = null;
	RMKView RMKs = null;
	/**
	 * 0 sorts switch items by getSort2, any other value by getSort1.
	 */
	private int KeyBlistSortMethod = 0;
	EditText keyBSearchValue = null;
	EditText RMKSearchValue = null;
	EditText LokSearchValue = null;
	EditText LogSearchValue = null;
	DisplayMetrics metrics = null;
	AnalogClock Clock = null;
	/**
	 * Read from the ZugDirSel stream name; true splits the direction picture into top and bottom
	 * halves, false into left and right.
	 */
	boolean DirSelSelectY = false;
	GPlanView myPlan = null;
	ListView keybListView = null;
	ListView taskListView = null;
	ListView logListView = null;
	/**
	 * Cap on LogList and the count sent with LogSelect when the log page opens.
	 */
	private long MaxLogList = 500L;
	TextWatcher LokTextWatcher = null;
	TextWatcher KeyBTextWatcher = null;
	TextWatcher LogTextWatcher = null;
	TextWatcher RMKTextWatcher = null;
	PowerManager pm = null;
	PowerManager.WakeLock wl = null;
	int orientation = 0;
	ProgressDialog myStartUp = null;
	/**
	 * Switch item of the last accepted press, so the matching ACTION_UP can send MaUp for it.
	 */
	Magnetartikel MaOld = null;
	/**
	 * 1 means automatic can be started, 2 that it can be stopped; any other value disables the
	 * menu entry. Reset to 0 at the end of loading and set from AutomatikState messages.
	 */
	int AutomatikState = 0;
	/**
	 * Load step flags checked in order by checkNextLoadStep; LoadedPlan also marks the switch list
	 * step when the plan is disabled.
	 */
	boolean LoadedLoks = false;
	boolean LoadedPlan = false;
	boolean LoadedFuncIcons = false;
	boolean LoadedLogIcons = false;
	/**
	 * Cleared by ConnectThread so the OS, version and device id lines are sent once per
	 * connection.
	 */
	boolean InfoSent = false;
	/**
	 * Set by plan updates that touch the visible range; mUpdateTimeTask redraws the plan at most
	 * once per 300 ms tick for any number of updates.
	 */
	boolean screenUpdate = false;
	int LocStartZiel = 0;
	String LocStartZielRichtung = "f";

	/**
	 * The plan page gets keys first. On MobileControl2 hardware the side and volume keys run
	 * MC2ButtonPress and BUTTON_16 is swallowed; with volKeys on, dispatchKeyEvent consumes volume
	 * keys before they reach this method.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (flipper.getDisplayedChild() == 2)
		{
			if (myPlan.onKeyDown(keyCode, event))
				return true;
		}
		if (MobileControl2.isMobileControl2())
		{
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_VOLUME_UP:
					MC2ButtonPress(0);
					return true;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					MC2ButtonPress(2);
					return true;
				case KeyEvent.KEYCODE_BUTTON_2:
					MC2ButtonPress(1);
					return true;
				case KeyEvent.KEYCODE_BUTTON_3:
					MC2ButtonPress(3);
					return true;
				case KeyEvent.KEYCODE_BUTTON_16:
					return true;
				default:
					return super.onKeyDown(keyCode, event);
			}
		} else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * With volKeys on, both volume keys are consumed on down and up, but only a down press changes
	 * speed, in steps of 25 within 0..1000.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (volKeys)
				{
					if (action == KeyEvent.ACTION_DOWN && CurrentLoco != null)
					{
						// Example: SollG 990 gives 1015, clamped to 1000; at 1000 already the
						// value does not change and no command is sent.
						int NewTempo = CurrentLoco.SollG + 25;
						if (NewTempo > 1000)
							NewTempo = 1000;
						if (NewTempo != CurrentLoco.SollG)
						{
							CurrentLoco.SollG = NewTempo;
							HIndicatorSoll.setValue(CurrentLoco.SollG);
							Tracker.setValue(CurrentLoco.SollG);
							CurrentLoco.SollV = CurrentLoco.GtoSpeed(CurrentLoco.SollG);
							Tacho.SetTacho(Math.round(CurrentLoco.IstV),
									Math.round(CurrentLoco.SollV),
									CurrentLoco.SollG);
							sendMessage("[Command LokSpeed " + CurrentLoco.ID + ";" + CurrentLoco.SollG + "]");
						}
					}
					return true;
				} else
					return super.dispatchKeyEvent(event);
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (volKeys)
				{
					if (action == KeyEvent.ACTION_DOWN && CurrentLoco != null)
					{
						int NewTempo = CurrentLoco.SollG - 25;
						if (NewTempo < 0)
							NewTempo = 0;
						if (NewTempo != CurrentLoco.SollG)
						{
							CurrentLoco.SollG = NewTempo;
							HIndicatorSoll.setValue(CurrentLoco.SollG);
							Tracker.setValue(CurrentLoco.SollG);
							CurrentLoco.SollV = CurrentLoco.GtoSpeed(CurrentLoco.SollG);
							Tacho.SetTacho(Math.round(CurrentLoco.IstV), Math.round(CurrentLoco.SollV), CurrentLoco.SollG);
							sendMessage("[Command LokSpeed " + CurrentLoco.ID + ";" + CurrentLoco.SollG + "]");
						}
					}
					return true;
				} else
					return super.dispatchKeyEvent(event);
			default:
				return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * Config values: 0..8 toggle the function button in the LokF slot of that number, if the
	 * current loco shows one there; 9 turns, 10 stops the loco, 11 toggles emergency stop and 12
	 * toggles automatic. They are positions in MC2Buttons, so that array must list the actions in
	 * this order.
	 */
	private void MC2ButtonPress(int index)
	{
		int func = MC2ButtonsConfig[index];
		// Codes 0..8 match no case below, so a function slot is only toggled here; a slot the
		// current loco does not show is skipped.
		if (func >= 0 && func <= 8 && LokF[func].getVisibility() == View.VISIBLE)
			ToggleLocoFunction(func);
		switch (MC2ButtonsConfig[index])
		{
			case 9:
			{
				TurnLoco();
				break;
			}
			case 10:
			{
				StopLoco();
				break;
			}
			case 11:
			{
				Nothalt();
				break;
			}
			case 12:
			{
				ToggleAutomatic();
				break;
			}
		}
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event)
	{
		if (flipper.getDisplayedChild() == 2 && myPlan.onTrackballEvent(event))
			return true;
		else
			return super.onTrackballEvent(event);
	}

	/**
	 * onCreate reads this back; because the Loaded flags are not carried over, checkNextLoadStep
	 * then processes the retained lists and plan instead of requesting them again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		myDataStore store = new myDataStore();
		store.LokList = LokList;
		store.Plan = Plan;
		store.KeyBList = KeyBList;
		store.TaskList = TaskList;
		store.LogList = LogList;
		store.PlanSpalten = PlanSpalten;
		store.PlanZeilen = PlanZeilen;
		store.FuncIconsArray = FuncIconsArray;
		store.LogIcons = LogIcons;
		return store;
	}

	/**
	 * Created on the UI thread, so mUpdateTimeTask runs there.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Symbol size sent with GbSymbols and given to the plan view through setGr.
	 */
	int Zoom = 16;

	/**
	 * Builds a small dialog each time; every button runs its action and then closes the dialog.
	 */
	public void openMenu()
	{

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.mymenu);
		dialog.setCancelable(true);

		Button button = (Button) dialog.findViewById(R.id.getSettings);
		button.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				openSettingsMenu();
				dialog.cancel();
			}
		});

		Button button2 = (Button) dialog.findViewById(R.id.toggleAuto);
		// The automatic button is enabled only in states 1 and 2, and its text names the action
		// the press will request.
		if (AutomatikState == 1)
		{
			button2.setEnabled(true);
			button2.setText(R.string.automaticStart);
		} else if (AutomatikState == 2)
		{
			button2.setEnabled(true);
			button2.setText(R.string.automaticStop);
		} else
		{
			button2.setEnabled(false);
			button2.setText(R.string.automatic);
		}
		button2.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				ToggleAutomatic();
				dialog.cancel();
			}
		});

		Button button3 = (Button) dialog.findViewById(R.id.mc2Config);
		// The MobileControl2 key setup is offered only on such a device.
		if (runsOnMc2)
			button3.setVisibility(View.VISIBLE);
		else
			button3.setVisibility(View.INVISIBLE);

		button3.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				openMC2Menu();
				dialog.cancel();
			}
		});

		dialog.show();
	}

	/**
	 * Only sends the request; AutomatikState changes when the server reports the new state.
	 */
	private void ToggleAutomatic()
	{
		if (AutomatikState == 1)
		{
			sendMessage("[Command AutomatikStart]");
		} else if (AutomatikState == 2)
		{
			sendMessage("[Command AutomatikStop]");
		}
	}

	/**
	 * Each spinner lists MC2Buttons and starts on the stored action; the positions are the action
	 * codes read by MC2ButtonPress.
	 */
	public void openMC2Menu()
	{
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.mc2settings);
		dialog.setTitle(R.string.mc2keys);
		dialog.setCancelable(true);

		MC2ButtonSpinner[0] = (Spinner) dialog.findViewById(R.id.cmbmc2_key0);
		MC2ButtonAdapter0 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, MC2Buttons);
		MC2ButtonAdapter0.setDropDownViewResource(R.layout.spinneritem);
		MC2ButtonSpinner[0].setAdapter(MC2ButtonAdapter0);
		MC2ButtonSpinner[0].setSelection(MC2ButtonsConfig[0]);

		MC2ButtonSpinner[1] = (Spinner) dialog.findViewById(R.id.cmbmc2_key1);
		MC2ButtonAdapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, MC2Buttons);
		MC2ButtonAdapter1.setDropDownViewResource(R.layout.spinneritem);
		MC2ButtonSpinner[1].setAdapter(MC2ButtonAdapter1);
		MC2ButtonSpinner[1].setSelection(MC2ButtonsConfig[1]);

		MC2ButtonSpinner[2] = (Spinner) dialog.findViewById(R.id.cmbmc2_key2);
		MC2ButtonAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, MC2Buttons);
		MC2ButtonAdapter2.setDropDownViewResource(R.layout.spinneritem);
		MC2ButtonSpinner[2].setAdapter(MC2ButtonAdapter2);
		MC2ButtonSpinner[2].setSelection(MC2ButtonsConfig[2]);

		MC2ButtonSpinner[3] = (Spinner) dialog.findViewById(R.id.cmbmc2_key3);
		MC2ButtonAdapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, MC2Buttons);
		MC2ButtonAdapter3.setDropDownViewResource(R.layout.spinneritem);
		MC2ButtonSpinner[3].setAdapter(MC2ButtonAdapter3);
		MC2ButtonSpinner[3].setSelection(MC2ButtonsConfig[3]);

		// OK saves all four choices to the preferences at once; closing the dialog another way
		// leaves MC2ButtonsConfig unchanged.
		Button button = (Button) dialog.findViewById(R.id.mc2OKSettings);
		button.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				MC2ButtonsConfig[0] = MC2ButtonSpinner[0].getSelectedItemPosition();
				MC2ButtonsConfig[1] = MC2ButtonSpinner[1].getSelectedItemPosition();
				MC2ButtonsConfig[2] = MC2ButtonSpinner[2].getSelectedItemPosition();
				MC2ButtonsConfig[3] = MC2ButtonSpinner[3].getSelectedItemPosition();
				SharedPreferences.Editor editor = MelneTia.this.getSharedPreferences("WDPRemote", MODE_PRIVATE).edit();
				editor.putInt("MC2_Button0", MC2ButtonsConfig[0]);
				editor.putInt("MC2_Button1", MC2ButtonsConfig[1]);
				editor.putInt("MC2_Button2", MC2ButtonsConfig[2]);
				editor.putInt("MC2_Button3", MC2ButtonsConfig[3]);
				editor.commit();
				dialog.cancel();
			}
		});

		dialog.show();
	}

	/**
	 * The spinners start on the current values, and OK applies only what changed before saving
	 * every setting.
	 */
	public void openSettingsMenu()
	{
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.settings);
		dialog.setTitle(R.string.settings);
		dialog.setCancelable(true);

		LokSortSpinner = (Spinner) dialog.findViewById(R.id.cmbLokSort);
		LokSortAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, LokSortStrings);
		LokSortAdapter.setDropDownViewResource(R.layout.spinneritem);
		LokSortSpinner.setAdapter(LokSortAdapter);
		LokSortSpinner.setSelection(LokSort);

		MaSortSpinner = (Spinner) dialog.findViewById(R.id.cmbMaSort);
		MaSortAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, MaSortStrings);
		MaSortAdapter.setDropDownViewResource(R.layout.spinneritem);
		MaSortSpinner.setAdapter(MaSortAdapter);
		MaSortSpinner.setSelection(KeyBlistSortMethod);

		StandBySpinner = (Spinner) dialog.findViewById(R.id.cmbstanByMode);
		StandByAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, StandByStrings);
		StandByAdapter.setDropDownViewResource(R.layout.spinneritem);
		StandBySpinner.setAdapter(StandByAdapter);
		StandBySpinner.setSelection(StandbyModus);

		chkVibrate = (CheckBox) dialog.findViewById(R.id.chkVibrate);
		chkVibrate.setChecked(vibrate);

		chkVolKeys = (CheckBox) dialog.findViewById(R.id.chkVolKeys);
		chkVolKeys.setChecked(volKeys);

		chkReload = (CheckBox) dialog.findViewById(R.id.chkReloadMa);
		chkReload.setChecked(false);

		Button button = (Button) dialog.findViewById(R.id.buttonOKSettings);
		button.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Changing the standby mode replaces the wake lock at once through SetWakeLock.
				if (StandBySpinner.getSelectedItemPosition() != StandbyModus)
				{
					StandbyModus = StandBySpinner.getSelectedItemPosition();
					SetWakeLock();
				}

				if (LokSortSpinner.getSelectedItemPosition() != LokSort)
				{
					LokSort = LokSortSpinner.getSelectedItemPosition();
					// Sorting moves locos to new positions while the spinner selects by position,
					// so the current loco's ID is kept and selected again afterwards. Example: a
					// loco at position 3 that moves to 7 stays selected.
					long LastID = CurrentLoco != null ? CurrentLoco.ID : -1;
					SortLokList();
					LokListAdapter.notifyDataSetChanged();
					SetID(LastID);
				}

				if (MaSortSpinner.getSelectedItemPosition() != KeyBlistSortMethod)
				{
					KeyBlistSortMethod = MaSortSpinner.getSelectedItemPosition();
					SortKeyBList();
				}

				vibrate = chkVibrate.isChecked();
				volKeys = chkVolKeys.isChecked();

				// Deletes every file in the data directory, which holds the loco pictures and
				// gbsymbol.png, and marks all pictures as missing. With the plan enabled, the
				// GbSymbolsEnd reply leads back to checkNextLoadStep; without it, that is called
				// at once. Its final step restarts the picture downloads.
				if (chkReload.isChecked())
				{
					File dir = DataDirectory();
					if (dir.exists())
					{
						String[] filecontent = dir.list();
						for (int i = 0; i < filecontent.length; i++)
						{
							File f = new File(dir, filecontent[i]);
							f.delete();
						}
					}
					for (int i = 0; i < LokList.size(); i++)
					{
						LokList.get(i).PictureFileExists = false;
						LokList.get(i).PictureRequested = false;
						LokList.get(i).Picture = null;
					}
					System.gc();

					if (PlanEnabled)
						getGbSymbole();
					else
						checkNextLoadStep();
				}

				// The same keys are read in onCreate and written again in onStop.
				SharedPreferences.Editor editor = MelneTia.this.getSharedPreferences("WDPRemote", MODE_PRIVATE).edit();
				editor.putInt("Standby", StandbyModus);
				editor.putInt("MaSort", KeyBlistSortMethod);
				editor.putInt("LokSort", LokSort);
				editor.putBoolean("Vibrate", vibrate);
				editor.putBoolean("VolKeys", volKeys);
				editor.commit();

				dialog.cancel();
			}
		});
		dialog.show();
	}

	boolean doubleBackToExitPressedOnce = false;

	/**
	 * The first press only arms the flag and shows a hint; a second press within 2000 ms, before
	 * the delayed task clears the flag, leaves the activity.
	 */
	@Override
	public void onBackPressed()
	{
		if (doubleBackToExitPressedOnce)
		{
			super.onBackPressed();
			return;
		}
		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, getResources().getText(R.string.backtwice).toString(), Toast.LENGTH_SHORT).show();
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				doubleBackToExitPressedOnce = false;
			}
		}, 2000);
	}

	/**
	 * Runs on the calling thread, normally the UI thread; the StrictMode policy set in onCreate
	 * allows that network write.
	 */
	public void sendMessage(String Nachricht)
	{
		if (!running)
			return;
		out.println(Nachricht);
		out.flush();
	}

	/**
	 * Returns true only when the flipper must change. An open search tool of the view being left
	 * is closed first. A higher index slides forward and a lower one slides back; landscape
	 * slides vertically.
	 */
	private boolean SetAnimation(int newMode)
	{
		if (newMode == flipper.getDisplayedChild())
			return false;

		// onSearchRequested toggles the search field of the shown page, so calling it while the
		// field is visible hides it.
		if (flipper.getDisplayedChild() == 0 && LokSearchValue.getVisibility() == View.VISIBLE)
		{
			onSearchRequested();
		}
		if (flipper.getDisplayedChild() == 1 && keyBSearch.getVisibility() == View.VISIBLE)
		{
			onSearchRequested();
		}
		if (flipper.getDisplayedChild() == 3 && RMKSearchValue.getVisibility() == View.VISIBLE)
		{
			onSearchRequested();
		}

		// Pages with a higher index slide in from the right, or from below in landscape; lower
		// ones slide the other way.
		if (newMode > flipper.getDisplayedChild())
		{

			if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_out));
			} else
			{
				flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
			}
			return true;
		} else if (newMode < flipper.getDisplayedChild())
		{
			if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_down_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_down_out));
			} else
			{
				flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
			}
			return true;
		}
		return false;
	}

	/**
	 * Reuses one progress dialog for every load step; checkNextLoadStep dismisses it after the
	 * last step and errorMessage on failure.
	 */
	public void setMessage(String Message)
	{
		if (myStartUp != null)
		{
			myStartUp.setMessage(Message);
		} else
		{
			myStartUp = ProgressDialog.show(this, this.getTitle(), Message);
		}
	}

	/**
	 * Same toggle as the hardware stop key, driven by the server-reported StopGoState.
	 */
	public void Nothalt()
	{
		if (StopGoState)
			sendMessage("[Command Stop]");
		else
			sendMessage("[Command Go]");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Allows the socket connect, writes and closes done on the UI thread throughout this
		// activity.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		Intent myIntent = getIntent();
		Bundle myBundle = myIntent.getExtras();
		// The progress dialog is shown before the connect so it covers the whole load sequence.
		setMessage(getResources().getText(R.string.connecting).toString());
		if (myBundle != null)
		{
			ipAddress = myBundle.getString("com.melnetia.IP");
			try
			{
				// A missing port extra makes parseInt(null) throw NumberFormatException, so the
				// default port is kept in that case too.
				port = Integer.parseInt(myBundle.getString("com.melnetia.Port"));
			} catch (NumberFormatException e)
			{
				port = 15209;
			}
			try
			{
				PlanEnabled = myBundle.getBoolean("com.melnetia.PlanEnabled", true);
			} catch (Exception e)
			{
				PlanEnabled = true;
			}
		}
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		vibr = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		super.onCreate(savedInstanceState);

		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		orientation = getResources().getConfiguration().orientation;
		// The array positions are the stored values: LokSort, KeyBlistSortMethod and StandbyModus
		// index these lists; StopList positions are sent as the stop mode of SwitchRoute, and the
		// 13 MC2Buttons entries are the action codes 0..12.
		LokSortStrings = new String[]{
				getResources().getText(R.string.loksort1).toString()
				, getResources().getText(R.string.loksort2).toString()
				, getResources().getText(R.string.loksort3).toString()
				, getResources().getText(R.string.loksort4).toString()
		};
		MaSortStrings = new String[]{
				getResources().getText(R.string.masort1).toString()
				, getResources().getText(R.string.loksort4).toString()
		};
		StandByStrings = new String[]{
				getResources().getText(R.string.standby0).toString()
				, getResources().getText(R.string.standby1).toString()
				, getResources().getText(R.string.standby2).toString()
				, getResources().getText(R.string.standby3).toString()
				, getResources().getText(R.string.standby4).toString()
		};
		StopList = new String[]{
				getResources().getText(R.string.Stop1).toString()
				, getResources().getText(R.string.Stop2).toString()
				, getResources().getText(R.string.Stop3).toString()
				, getResources().getText(R.string.Stop4).toString()
				, getResources().getText(R.string.Stop5).toString()
				, getResources().getText(R.string.Stop6).toString()
		};
		MC2Buttons = new String[]{
				getResources().getText(R.string.mc2_0).toString()
				, getResources().getText(R.string.mc2_1).toString()
				, getResources().getText(R.string.mc2_2).toString()
				, getResources().getText(R.string.mc2_3).toString()
				, getResources().getText(R.string.mc2_4).toString()
				, getResources().getText(R.string.mc2_5).toString()
				, getResources().getText(R.string.mc2_6).toString()
				, getResources().getText(R.string.mc2_7).toString()
				, getResources().getText(R.string.mc2_8).toString()
				, getResources().getText(R.string.mc2_9).toString()
				, getResources().getText(R.string.mc2_10).toString()
				, getResources().getText(R.string.mc2_11).toString()
				, getResources().getText(R.string.mc2_12).toString()
		};

		// Landscape uses its own layout, and SetAnimation and SetTaskIcon pick vertical variants
		// for it.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			setContentView(R.layout.mainland);
		else
			setContentView(R.layout.main);

		// The throttle and stop key fragments have no layout; they are added by tag only to
		// receive hardware events.
		runsOnMc2 = MobileControl2.isMobileControl2();
		if (runsOnMc2)
		{
			mThrottleFragment = ThrottleFragment.newInstance(1);
			mThrottleFragment.setOnThrottleListener(mOnThrottleListener);

			StopButtonFragment stopButtonFragment = StopButtonFragment.newInstance();
			stopButtonFragment.setOnStopButtonListener(mOnStopButtonListener);
			getSupportFragmentManager().beginTransaction()
					.add(mThrottleFragment, "mc2:throttle")
					.add(stopButtonFragment, "mc2:stopKey")
					.commit();
		}
		LokAuswahl = (Spinner) findViewById(R.id.spinner1);
		StopGo = (ImageButton) findViewById(R.id.ImageButtonStopGo);
		StopGo.setBackgroundResource(0);
		SettingsB = (ImageButton) findViewById(R.id.ImageButtonSettings);
		SettingsB.setBackgroundResource(0);
		Richtung = (LokRichtung) findViewById(R.id.Richtung);
		Halt = (LokStop) findViewById(R.id.Halt);
		HIndicatorSoll = (myindicator) findViewById(R.id.HIndicatorSoll);
		HIndicatorIst = (myindicator) findViewById(R.id.HIndicatorIst);

		Tacho = (tachoview) findViewById(R.id.Tacho);
		// Keeps both speed indicators as wide as the tacho's smaller side, so they fit in either
		// orientation.
		Tacho.setOnResizeListener(new tachoview.OnResizeListener()
		{
			public void onSizeChanged(int newWidth, int newHeight)
			{
				ViewGroup.LayoutParams tsh = HIndicatorSoll.getLayoutParams();
				ViewGroup.LayoutParams tih = HIndicatorIst.getLayoutParams();
				// Example: 300 by 200 gives width 200; 300 by 299 uses the width, 300, because the
				// height must be at least two below it.
				if (newHeight < (newWidth - 1))
				{
					tsh.width = newHeight;
					tih.width = newHeight;
				} else
				{
					tsh.width = newWidth;
					tih.width = newWidth;
				}
			}
		});

		Tracker = (trackbar) findViewById(R.id.Tracker);

		flipper = (ViewFlipper) findViewById(R.id.ViewFlipper01);
		myPlan = (GPlanView) findViewById(R.id.GPlan);
		RMKs = (RMKView) findViewById(R.id.RMK);
		RMKs.initme2(metrics);
		RMKs.setOnTouchListener(new MyRMKTouchListener());

		keyBSearch = (LinearLayout) findViewById(R.id.keyBSearch);
		keyBSearchValue = (EditText) findViewById(R.id.EditTextSearch);
		keyBSearchValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);
		LogSearchValue = (EditText) findViewById(R.id.EditTextSearchLog);
		LogSearchValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);
		LogSearchValue.setHint(R.string.search);
		RMKSearchValue = (EditText) findViewById(R.id.EditTextSearchRMK);
		RMKSearchValue.setInputType(InputType.TYPE_CLASS_NUMBER);
		LokSearchValue = (EditText) findViewById(R.id.EditTextSearchLok);
		LokSearchValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);

		// Attached only while the loco search field is open (see onSearchRequested); it selects
		// the first loco whose text starts with the input or contains it after "(" or a space.
		LokTextWatcher = new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if (!LokSearchValue.getText().toString().equals(""))
				{
					int foundIndex = -1;
					for (int i = 0; i < LokList.size(); i++)
					{
						// Example: typing 21 matches a loco shown with "(218)" as well as one
						// whose text starts with 21; the first match in list order wins.
						if (LokList.get(i).toString().startsWith(LokSearchValue.getText()
								    .toString()) || LokList.get(i).toString().contains("(" + LokSearchValue.getText().toString())
								    || LokList.get(i).toString().contains(" " + LokSearchValue.getText().toString()))
							foundIndex = i;
						if (foundIndex != -1)
							break;
					}
					if (foundIndex != -1)
					{
						LokAuswahl.setSelection(foundIndex, true);
						LokAuswahl.invalidate();
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{

			}

		};

		// Filters the log adapter on every change; an empty field passes "" to show all entries
		// again.
		LogTextWatcher = new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if (LogSearchValue.getText().toString().equals(""))
					LogListAdapter.getFilter().filter("");
				else
				{
					LogListAdapter.getFilter().filter(LogSearchValue.getText().toString());
				}
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{

			}

		};
		LogSearchValue.addTextChangedListener(LogTextWatcher);

		KeyBTextWatcher = new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if (keyBSearchValue.getText().toString().equals(""))
					KeyBListAdapter.getFilter().filter("");
				else
				{
					KeyBListAdapter.getFilter().filter(keyBSearchValue.getText().toString());
				}
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{

			}

		};

		// Turns a typed contact number into the first RMK module shown, with 8 contacts per
		// module, and asks the server for that range.
		RMKTextWatcher = new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if (!RMKSearchValue.getText().toString().equals(""))
				{
					try
					{
						// Example: 17 gives (16) / 8 + 1 = 3; 1 to 8 give module 1. Integer
						// division truncates toward zero, so 0 also gives 1.
						int Value = (Integer.parseInt(RMKSearchValue.getText().toString()) - 1) / 8 + 1;
						if (Value < 1)
							return;
						if (Value > 248)
							return;
						// Module numbers run up to 248, so the start is capped so that the whole
						// window fits. Example: with 4 modules shown the start is at most 245,
						// showing 245..248.
						if (Value > (249 - RMKs.getModulzahl()))
							Value = 249 - RMKs.getModulzahl();
						if (Value != RMKs.getStartModul())
						{
							RMKs.setStartModul(Value);
							sendMessage("[Command RMKSelect " + RMKs.getStartModul() + ";" + RMKs.getModulzahl() + "]");
						}
					} catch (NumberFormatException e)
					{

					}
				}
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{

			}

		};

		// Each flip button acts on ACTION_DOWN only and clears its pressed look on ACTION_UP.
		// Every page change resets the RMK and log selection to 0;0, except on the RMK and log
		// pages, which send their own ranges.
		flipLok = (ImageButton) findViewById(R.id.flipLok);
		flipLok.setOnTouchListener(new OnTouchListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Every action is consumed, so the button never produces a normal click.
				if (event.getAction() == MotionEvent.ACTION_UP)
					v.setPressed(false);

				if (event.getAction() != MotionEvent.ACTION_DOWN)
					return true;
				setLokMode();
				v.setPressed(true);
				flipLok.setFocusable(true);
				flipKeyB.setFocusable(true);
				flipRMK.setFocusable(true);
				flipTask.setFocusable(true);
				flipLog.setFocusable(true);
				flipClock.setFocusable(true);
				return true;
			}
		});

		flipKeyB = (ImageButton) findViewById(R.id.flipKeyb);
		flipKeyB.setOnTouchListener(new OnTouchListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
					v.setPressed(false);
				if (event.getAction() != MotionEvent.ACTION_DOWN)
					return true;
				hapFeedback();
				// With the plan, the flip buttons lose focus and the plan takes it, so keys and
				// trackball events reach the plan view.
				if (PlanEnabled)
				{
					if (SetAnimation(2))
					{
						flipper.setDisplayedChild(2);
					}
					flipLok.setFocusable(false);
					flipKeyB.setFocusable(false);
					flipRMK.setFocusable(false);
					flipTask.setFocusable(false);
					flipLog.setFocusable(false);
					flipClock.setFocusable(false);
					myPlan.setFocusable(true);
					myPlan.setFocusableInTouchMode(true);
					myPlan.requestFocus();
				} else
				{
					if (SetAnimation(1))
					{
						flipper.setDisplayedChild(1);
					}
					flipLok.setFocusable(true);
					flipKeyB.setFocusable(true);
					flipRMK.setFocusable(true);
					flipTask.setFocusable(true);
					flipLog.setFocusable(true);
					flipClock.setFocusable(true);
				}
				// Neither the plan nor the switch list page shows RMK or log data.
				sendMessage("[Command RMKSelect 0;0]");
				sendMessage("[Command LogSelect 0;0]");
				v.setPressed(true);
				return true;
			}
		});

		flipRMK = (ImageButton) findViewById(R.id.flipRMK);
		flipRMK.setOnTouchListener(new OnTouchListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
					v.setPressed(false);
				if (event.getAction() != MotionEvent.ACTION_DOWN)
					return true;
				hapFeedback();
				if (SetAnimation(3))
				{
					flipper.setDisplayedChild(3);
				}
				sendMessage("[Command RMKSelect " + RMKs.getStartModul() + ";" + RMKs.getModulzahl() + "]");
				sendMessage("[Command LogSelect 0;0]");
				flipLok.setFocusable(true);
				flipKeyB.setFocusable(true);
				flipRMK.setFocusable(true);
				flipTask.setFocusable(true);
				flipLog.setFocusable(true);
				flipClock.setFocusable(true);

				v.setPressed(true);
				return true;
			}
		});

		flipTask = (ImageButton) findViewById(R.id.flipTask);
		flipTask.setOnTouchListener(new OnTouchListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
					v.setPressed(false);

				if (event.getAction() != MotionEvent.ACTION_DOWN)
					return true;

				hapFeedback();
				if (SetAnimation(4))
				{
					flipper.setDisplayedChild(4);
				}
				sendMessage("[Command RMKSelect 0;0]");
				sendMessage("[Command LogSelect 0;0]");
				flipLok.setFocusable(true);
				flipKeyB.setFocusable(true);
				flipRMK.setFocusable(true);
				flipTask.setFocusable(true);
				flipLog.setFocusable(true);
				flipClock.setFocusable(true);
				v.setPressed(true);
				return true;
			}
		});

		// The log page asks only for entries newer than the last one held, and requests the log
		// icons once with a 3 s read timeout; the LogIcons handler lowers it to 400 ms again.
		flipLog = (ImageButton) findViewById(R.id.flipLog);
		flipLog.setOnTouchListener(new OnTouchListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
					v.setPressed(false);

				if (event.getAction() != MotionEvent.ACTION_DOWN)
					return true;

				hapFeedback();
				if (SetAnimation(6))
				{
					flipper.setDisplayedChild(6);
				}
				sendMessage("[Command RMKSelect 0;0]");
				// 0 when the log is empty, so the request then asks from the start for up to
				// MaxLogList entries.
				long LastID = 0;
				if (LogList.size() > 0)
					LastID = LogList.get(LogList.size() - 1).getID();

				if (!LoadedLogIcons)
				{
					try
					{
						kkSocket.setSoTimeout(3000);
					} catch (SocketException e)
					{
						e.printStackTrace();
					}
					sendMessage("[Command LogIcons]");
				}

				sendMessage("[Command LogSelect " + MaxLogList + ";" + LastID + "]");

				flipLok.setFocusable(true);
				flipKeyB.setFocusable(true);
				flipRMK.setFocusable(true);
				flipTask.setFocusable(true);
				flipLog.setFocusable(true);
				flipClock.setFocusable(true);
				v.setPressed(true);
				hideInput();
				return true;
			}
		});

		flipClock = (ImageButton) findViewById(R.id.flipClock);
		flipClock.setOnTouchListener(new OnTouchListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{

				if (event.getAction() == MotionEvent.ACTION_UP)
					v.setPressed(false);

				if (event.getAction() != MotionEvent.ACTION_DOWN)
					return true;

				hapFeedback();
				if (SetAnimation(5))
				{
					flipper.setDisplayedChild(5);
				}
				sendMessage("[Command RMKSelect 0;0]");
				sendMessage("[Command LogSelect 0;0]");
				flipLok.setFocusable(true);
				flipKeyB.setFocusable(true);
				flipRMK.setFocusable(true);
				flipTask.setFocusable(true);
				flipLog.setFocusable(true);
				flipClock.setFocusable(true);
				v.setPressed(true);
				return true;
			}
		});

		// Pages back by one window of modules, but never below module 1; it reacts only while the
		// RMK page is shown.
		ImageButton _RMKRueck = (ImageButton) findViewById(R.id.RMKRueck);
		_RMKRueck.setOnTouchListener(new OnTouchListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (flipper.getDisplayedChild() != 3)
					return true;
				if (event.getAction() == MotionEvent.ACTION_UP)
					v.setPressed(false);

				if (event.getAction() != MotionEvent.ACTION_DOWN)
					return true;

				hapFeedback();
				// Example: 4 modules shown from 9 gives 5; from 3 it gives 1.
				if (RMKs.getStartModul() - RMKs.getModulzahl() > 0)
					RMKs.setStartModul(RMKs.getStartModul() - RMKs.getModulzahl());
				else
					RMKs.setStartModul(1);
				sendMessage("[Command RMKSelect " + RMKs.getStartModul() + ";" + RMKs.getModulzahl() + "]");
				v.setSelected(true);
				return true;
			}
		});

		// Pages forward by one window, stopping where the last window ends at module 248.
		ImageButton _RMKVor = (ImageButton) findViewById(R.id.RMKVor);
		_RMKVor.setOnTouchListener(new OnTouchListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (flipper.getDisplayedChild() != 3)
					return true;
				if (event.getAction() == MotionEvent.ACTION_UP)
					v.setPressed(false);
				if (event.getAction() != MotionEvent.ACTION_DOWN)
					return true;

				hapFeedback();
				// Example: 4 modules shown from 241 gives 245; from 243 it also gives 245, the
				// highest start.
				if (RMKs.getStartModul() + RMKs.getModulzahl() <= 249 - RMKs.getModulzahl())
					RMKs.setStartModul(RMKs.getStartModul() + RMKs.getModulzahl());
				else
					RMKs.setStartModul(249 - RMKs.getModulzahl());
				sendMessage("[Command RMKSelect " + RMKs.getStartModul() + ";" + RMKs.getModulzahl() + "]");
				v.setSelected(true);
				return true;
			}
		});

		// In landscape the track bar is 35 dp narrower than the screen.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			Tracker.FirstRun(metrics.widthPixels - (int) (35 * metrics.density));
		else
			Tracker.FirstRun(metrics.widthPixels);

		// After a rotation the lists, plan and icons come from the earlier instance, and the null
		// checks below create only what is still missing.
		myDataStore myData = (myDataStore) getLastCustomNonConfigurationInstance();
		if (myData != null)
		{
			LokList = myData.LokList;
			KeyBList = myData.KeyBList;
			TaskList = myData.TaskList;
			LogList = myData.LogList;
			Plan = myData.Plan;
			PlanSpalten = myData.PlanSpalten;
			PlanZeilen = myData.PlanZeilen;
			FuncIconsArray = myData.FuncIconsArray;
			LogIcons = myData.LogIcons;
		}

		keybListView = (ListView) findViewById(R.id.lstKeyB);
		keybListView.setFastScrollEnabled(true);

		if (KeyBList == null)
			KeyBList = new ArrayList<Magnetartikel>();
		KeyBListAdapter = new MagnetartikelAdapter(this, R.layout.keybitem, KeyBList, BitmapFactory.decodeResource(getResources(),
				R.drawable.gsym));

		// Switch items react to raw touch: a down sends MaDown and advances the shown state at
		// once, and the matching up sends MaUp. The server's MaCmd sets the real state later.
		KeyBListAdapter.setOnMaSchaltListener(new MagnetartikelAdapter.OnMaSchaltListener()
		{
			public void onAvailableChecked(Magnetartikel ma, MotionEvent Event)
			{
				switch (Event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						Date now = new Date();
						// Presses closer than 200 ms to this item's previous accepted press are
						// ignored.
						if (Math.abs(now.getTime() - ma.time) >= 200)
						{

							hapFeedback();
							sendMessage("[Command MaDown " + ma.getX() + ";" + ma.getY() + "]");

							// The state cycles 1..maxstate: 18 for "U", 3 for "D", "M" and "V", 4
							// for "K", "k" and "L", otherwise 2. Example: a "D" at state 3 goes to
							// 1, a plain item at 2 goes to 1.
							int maxstate = 2;
							if (ma.Kenn.equals("U"))
							{
								maxstate = 18;
								if (ma.StAkt >= maxstate)
									ma.StAkt = 0;
							} else
							{
								if (ma.Kenn.equals("D") || ma.Kenn.equals("M") || ma.Kenn.equals("V"))
									maxstate = 3;
								if (ma.Kenn.equals("K") || ma.Kenn.equals("k") || ma.Kenn.equals("L"))
									maxstate = 4;
								if (maxstate == 2 && ma.StAkt > 2)
									ma.StAkt = 0;
								if (ma.StAkt == maxstate)
									ma.StAkt = 0;
								if (ma.StAkt > 3)
									ma.StAkt = 0;
							}
							ma.StAkt = ma.StAkt + 1;
							KeyBListAdapter.notifyDataSetChanged();
							ma.down = true;
							ma.time = now.getTime();
							MaOld = ma;
						}
						break;
					// MaUp goes only to the item that received the last accepted down, and the
					// down flag keeps it from being sent twice.
					case MotionEvent.ACTION_UP:
						if (MaOld != null)
						{
							if (MaOld.down)
							{
								sendMessage("[Command MaUp " + MaOld.getX() + ";" + MaOld.getY() + "]");
								MaOld.down = false;
								KeyBListAdapter.notifyDataSetChanged();
							}
						}
						break;
				}

			}
		});

		keybListView.setAdapter(KeyBListAdapter);

		Clock = (AnalogClock) findViewById(R.id.Clock);

		taskListView = (ListView) findViewById(R.id.lstTask);
		taskListView.setFastScrollEnabled(true);

		if (TaskList == null)
			TaskList = new ArrayList<Task>();
		TaskListAdapter = new TaskAdapter(this, R.layout.taskitem, TaskList);

		// Only checking a task sends SetTaskDone; unchecking sends nothing. The server's
		// RemoveTask then drops it from the list.
		TaskListAdapter.setOnTaskCheckListener(new TaskAdapter.OnTaskCheckListener()
		{
			public void onChecked(Task task, boolean checked)
			{
				if (checked)
				{
					hapFeedback();
					sendMessage("[Command SetTaskDone " + task.getID() + "]");
				}
			}
		});
		taskListView.setAdapter(TaskListAdapter);
		SetTaskIcon();

		logListView = (ListView) findViewById(R.id.lstLog);
		logListView.setFastScrollEnabled(true);

		if (LogList == null)
			LogList = new ArrayList<LogPart>();
		LogListAdapter = new LogAdapter(this, R.layout.logitem, LogList);
		logListView.setAdapter(LogListAdapter);

		if (ESUSpeedCommands == null)
			ESUSpeedCommands = new ArrayList<ESUSpeedCommand>();

		LokF[0] = (Lokfunktion) findViewById(R.id.LokF0);
		LokF[1] = (Lokfunktion) findViewById(R.id.LokF1);
		LokF[2] = (Lokfunktion) findViewById(R.id.LokF2);
		LokF[3] = (Lokfunktion) findViewById(R.id.LokF3);
		LokF[4] = (Lokfunktion) findViewById(R.id.LokF4);
		LokF[5] = (Lokfunktion) findViewById(R.id.LokF5);
		LokF[6] = (Lokfunktion) findViewById(R.id.LokF6);
		LokF[7] = (Lokfunktion) findViewById(R.id.LokF7);
		LokF[8] = (Lokfunktion) findViewById(R.id.LokF8);
		LokF[9] = (Lokfunktion) findViewById(R.id.LokF9);
		LokF[10] = (Lokfunktion) findViewById(R.id.LokF10);
		LokF[11] = (Lokfunktion) findViewById(R.id.LokF11);
		LokF[12] = (Lokfunktion) findViewById(R.id.LokF12);
		LokF[13] = (Lokfunktion) findViewById(R.id.LokF13);
		LokF[14] = (Lokfunktion) findViewById(R.id.LokF14);
		LokF[15] = (Lokfunktion) findViewById(R.id.LokF15);
		LokF[16] = (Lokfunktion) findViewById(R.id.LokF16);

		// The FD0 view sits in the last slot, 33, after FD1..FD16 in slots 17..32.
		LokF[33] = (Lokfunktion) findViewById(R.id.FDF0);
		LokF[17] = (Lokfunktion) findViewById(R.id.FDF1);
		LokF[18] = (Lokfunktion) findViewById(R.id.FDF2);
		LokF[19] = (Lokfunktion) findViewById(R.id.FDF3);
		LokF[20] = (Lokfunktion) findViewById(R.id.FDF4);
		LokF[21] = (Lokfunktion) findViewById(R.id.FDF5);
		LokF[22] = (Lokfunktion) findViewById(R.id.FDF6);
		LokF[23] = (Lokfunktion) findViewById(R.id.FDF7);
		LokF[24] = (Lokfunktion) findViewById(R.id.FDF8);
		LokF[25] = (Lokfunktion) findViewById(R.id.FDF9);
		LokF[26] = (Lokfunktion) findViewById(R.id.FDF10);
		LokF[27] = (Lokfunktion) findViewById(R.id.FDF11);
		LokF[28] = (Lokfunktion) findViewById(R.id.FDF12);
		LokF[29] = (Lokfunktion) findViewById(R.id.FDF13);
		LokF[30] = (Lokfunktion) findViewById(R.id.FDF14);
		LokF[31] = (Lokfunktion) findViewById(R.id.FDF15);
		LokF[32] = (Lokfunktion) findViewById(R.id.FDF16);

		for (int i = 0; i <= 33; i++)
		{
			LokF[i].setBackgroundResource(0);
		}

		Tacho.setOnTouchListener(new MyTachoTouchListener());
		Tracker.setOnTouchListener(new TrackerTouchListener());
		Halt.setBackgroundResource(0);
		Halt.initme();
		Richtung.initme();
		Richtung.invalidate();

		RouteList = new ArrayList<Route>();

		if (LokList == null)
			LokList = new ArrayList<Lokomotive>();
		try
		{
			// Receive buffer 100000 bytes, connect timeout 5 s, read timeout 3 s; the timeout
			// drops to 400 ms once the function icons arrive.
			kkSocket = new Socket();
			kkSocket.setReceiveBufferSize(100000);
			kkSocket.setSoTimeout(3000);
			kkSocket.connect(new InetSocketAddress(ipAddress, port), 5000);

			in = new DataInputStream(kkSocket.getInputStream());
			out = new PrintWriter(new OutputStreamWriter(kkSocket.getOutputStream()));
			kkSocket.setSoTimeout(3000);
			et = new EchoThread(in);

			et.start();

			// Starts the 300 ms plan redraw loop for this connection; removeCallbacks first keeps
			// only one loop queued.
			mHandler.removeCallbacks(mUpdateTimeTask);
			mHandler.postDelayed(mUpdateTimeTask, 300);

			StopGo.setOnTouchListener(new View.OnTouchListener()
			{
				public boolean onTouch(View view, MotionEvent event)
				{
					if (event.getAction() != MotionEvent.ACTION_DOWN)
						return true;
					hapFeedback();
					Nothalt();
					return true;
				}
			});

			SettingsB.setOnTouchListener(new View.OnTouchListener()
			{
				public boolean onTouch(View view, MotionEvent event)
				{
					if (event.getAction() != MotionEvent.ACTION_DOWN)
						return true;
					hapFeedback();
					openMenu();
					return true;
				}
			});

			Richtung.setOnTouchListener(new View.OnTouchListener()
			{
				public boolean onTouch(View view, MotionEvent event)
				{
					if (event.getAction() != MotionEvent.ACTION_DOWN)
						return true;
					TurnLoco();
					return true;
				}
			});

			Halt.setOnTouchListener(new View.OnTouchListener()
			{
				public boolean onTouch(View view, MotionEvent event)
				{
					if (event.getAction() != MotionEvent.ACTION_DOWN)
						return true;
					hapFeedback();
					StopLoco();
					return true;
				}
			});

			for (int i = 0; i <= 33; i++)
			{
				LokF[i].setOnTouchListener(new OnTouchListener()
				{
					public boolean onTouch(View v, MotionEvent event)
					{
						if (event.getAction() != MotionEvent.ACTION_DOWN)
							return true;
						hapFeedback();
						// The tag is the slot number, so one listener class serves all 34 buttons.
						int index = Integer.parseInt((String) v.getTag());

						ToggleLocoFunction(index);
						return true;
					}

				});
			}

			// Defaults used when a preference is missing.
			KeyBlistSortMethod = 0;
			LokSort = 3;

			SharedPreferences WDP = MelneTia.this.getSharedPreferences("WDPRemote", MODE_PRIVATE);
			if (WDP != null)
			{
				StandbyModus = WDP.getInt("Standby", 0);
				KeyBlistSortMethod = WDP.getInt("MaSort", 0);
				LokSort = WDP.getInt("LokSort", 3);
				vibrate = WDP.getBoolean("Vibrate", false);
				volKeys = WDP.getBoolean("VolKeys", false);
				SetWakeLock();
				// The log page is not restored, because its contents are loaded only when its
				// button is pressed; it falls back to the loco page.
				int newView = WDP.getInt("View", 0);
				if (newView == 6)
					newView = 0;
				flipper.setDisplayedChild(newView);
				if (flipper.getDisplayedChild() == 3)
				{
					if (WDP.getInt("RMKModul", 1) <= 249 - RMKs.getModulzahl())
						RMKs.setStartModul(WDP.getInt("RMKModul", 1));
					else
						RMKs.setStartModul(249 - RMKs.getModulzahl());
					// running is set early here because sendMessage drops everything while it is
					// false, and the RMK page needs its range at once.
					running = true;
					sendMessage("[Command RMKSelect " + RMKs.getStartModul() + ";" + RMKs.getModulzahl() + "]");
				}
				MC2ButtonsConfig[0] = WDP.getInt("MC2_Button0", 0);
				MC2ButtonsConfig[1] = WDP.getInt("MC2_Button1", 1);
				MC2ButtonsConfig[2] = WDP.getInt("MC2_Button2", 2);
				MC2ButtonsConfig[3] = WDP.getInt("MC2_Button3", 3);

				hideInput();
			}

			// The load sequence is not started here: onResume follows, finds the loco spinner
			// empty and starts ConnectThread, and a Connect message from the server also calls
			// checkNextLoadStep.
			running = true;
		} catch (UnknownHostException e)
		{
			errorMessage(getResources().getText(R.string.unknownhost).toString() + ipAddress);
		} catch (IOException e)
		{
			errorMessage(getResources().getText(R.string.ioexception).toString() + ipAddress + " " + e.toString());
		}
	}

	/**
	 * Shows the loco page and resets the RMK selection; the log selection is left as it is.
	 */
	public void setLokMode()
	{
		hapFeedback();
		if (SetAnimation(0))
		{
			flipper.setDisplayedChild(0);
		}
		sendMessage("[Command RMKSelect 0;0]");
		Tacho.invalidate();
	}

	/**
	 * The task button shows the active icon, in its vertical form in landscape, while any task is
	 * listed.
	 */
	public void SetTaskIcon()
	{
		if (TaskList.size() > 0)
		{
			if (orientation == Configuration.ORIENTATION_LANDSCAPE)
				flipTask.setImageResource(R.drawable.taskactivevertical);
			else
				flipTask.setImageResource(R.drawable.taskactive);
		} else
		{
			flipTask.setImageResource(R.drawable.task);
		}
	}

	/**
	 * Vibrates 50 ms, and only when the vibrate setting is on and a vibrator service was returned.
	 */
	public void hapFeedback()
	{
		if (vibr != null)
			if (vibrate)
				vibr.vibrate(50);
	}

	/**
	 * Frees the picture of the direction dialog; each of its buttons and its picture tap call this
	 * before closing.
	 */
	public void killDirSelPic()
	{
		if (LokDirSelPic != null)
		{
			LokDirSelPic.recycle();
			System.gc();
		}
	}

	/**
	 * The dialog cannot be cancelled, and its OK button finishes the activity; it is used for
	 * connect and close failures and for the server's Disconnect event.
	 */
	@SuppressWarnings("deprecation")
	private void errorMessage(String Message)
	{
		if (myStartUp != null)
		{
			myStartUp.dismiss();
			myStartUp = null;
		}
		AlertDialog alertDialog = new AlertDialog.Builder(MelneTia.this)
				.setMessage(Message)
				.setCancelable(false)
				.setTitle("Fehler")
				.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
						MelneTia.this.finish();
					}
				}).create();
		alertDialog.show();
	}

	/**
	 * The server answers with GbSymbolsStart and GbSymbolsNext stream chunks and ends with
	 * GbSymbolsEnd.
	 */
	private void getGbSymbole()
	{
		sendMessage("[Command GbSymbols " + Zoom + "]");
		setMessage(getResources().getText(R.string.loadsymbols).toString());
	}

	@Override
	protected void onPause()
	{
		if (wl != null)
		{
			wl.release();
			wl = null;
		}

		// After a failed connect there is no reader thread or socket to stop.
		if (!running)
		{
			super.onPause();
			return;
		}
		try
		{
			// The reader sees killme on its next pass and returns; join waits for that before the
			// streams close under it.
			et.cancelMe();
			try
			{
				et.join();
			} catch (InterruptedException e1)
			{
				e1.printStackTrace();
			}
			in.close();
			out.close();
			kkSocket.close();
			// Null marks the connection as closed, so onResume opens a new one.
			kkSocket = null;
		} catch (IOException e)
		{
			errorMessage(getResources().getText(R.string.notcloseio).toString() + ipAddress + e.toString());
		}
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		// The wake lock is taken again on every resume because onPause released it. A socket
		// closed in onPause is reopened, with a 400 ms read timeout once function icons are
		// loaded. A reopened socket or an empty loco spinner restarts the load sequence through
		// ConnectThread.
		super.onResume();
		SetWakeLock();

		if (!running)
			return;
		try
		{
			// Only a socket closed by onPause is replaced; on the first resume after onCreate the
			// socket is still open.
			if (kkSocket == null)
			{
				kkSocket = new Socket();
				kkSocket.setReceiveBufferSize(10000);
				kkSocket.setSoTimeout(3000);
				kkSocket.connect(new InetSocketAddress(ipAddress, port), 5000);
				if (!FuncIconsLoaded)
				{
					kkSocket.setSoTimeout(3000);
				} else
				{
					// 400 ms once function icons are loaded; otherwise 3 s, as for the first load.
					kkSocket.setSoTimeout(400);
				}
				in = new DataInputStream(kkSocket.getInputStream());
				out = new PrintWriter(new OutputStreamWriter(kkSocket.getOutputStream()));
				et = new EchoThread(in);
				et.start();
				mHandler.removeCallbacks(mUpdateTimeTask);
				mHandler.postDelayed(mUpdateTimeTask, 300);
				// The new connection runs the load sequence again, and the loco choice that onStop
				// detached is attached again.
				if (LokListAdapter != null)
					LokAuswahl.setOnItemSelectedListener(new MyOnItemSelectedListener());
				new ConnectThread().start();
			}
			else if (LokAuswahl.getChildCount() == 0)
			{
				// On the first resume after onCreate the loco spinner is still empty, so the load
				// sequence starts here.
				new ConnectThread().start();
			}
		} catch (UnknownHostException e)
		{
			errorMessage(getResources().getText(R.string.unknownhost).toString() + ipAddress);
		} catch (IOException e)
		{
			errorMessage(getResources().getText(R.string.ioexception).toString() + ipAddress + e.toString());
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (wl != null)
		{
			wl.release();
			wl = null;
		}
		// Saves the current loco ID, which processLokList selects again after the next loco list,
		// and the page, which onCreate restores.
		SharedPreferences.Editor editor = getSharedPreferences("WDPRemote", MODE_PRIVATE).edit();
		if (CurrentLoco != null)
			editor.putInt("ID", CurrentLoco.ID);
		editor.putInt("Standby", StandbyModus);
		editor.putInt("View", flipper.getDisplayedChild());
		editor.putInt("RMKModul", RMKs.getStartModul());
		editor.putInt("MaSort", KeyBlistSortMethod);
		editor.putInt("LokSort", LokSort);
		if (PlanEnabled)
		{
			editor.putFloat("Zoom", myPlan.getZoom());
			// Offsets are stored divided by the zoom and restored through processPlan's
			// setStartUp. Example: an x offset of 400 at zoom 2 is saved as 200.
			editor.putFloat("xOffset", myPlan.getxOffset() / myPlan.getZoom());
			editor.putFloat("yOffset", myPlan.getyOffset() / myPlan.getZoom());
		}
		editor.putBoolean("Vibrate", vibrate);
		editor.putBoolean("VolKeys", volKeys);
		editor.putInt("MC2_Button0", MC2ButtonsConfig[0]);
		editor.putInt("MC2_Button1", MC2ButtonsConfig[1]);
		editor.putInt("MC2_Button2", MC2ButtonsConfig[2]);
		editor.putInt("MC2_Button3", MC2ButtonsConfig[3]);
		editor.commit();
		mHandler.removeCallbacks(mUpdateTimeTask);
		try
		{
			// After a normal onPause kkSocket is already null here, so this block only stops a
			// socket that onPause left open.
			if (kkSocket != null)
			{
				if (kkSocket.isConnected())
				{
					et.cancelMe();
					et.join();
				}
				in.close();
				out.close();
				kkSocket.close();
			}
		} catch (IOException e)
		{
			errorMessage(getResources().getText(R.string.notcloseio).toString() + ipAddress + e.toString());
		} catch (Exception e)
		{

		}
		// The listener is removed so no selection fires while the activity is stopped; onResume
		// attaches a new one after reconnecting.
		LokAuswahl.setOnItemSelectedListener(null);
		myPlan.unload();
		for (int i = 0; i <= 33; i++)
			LokF[i].killIcon();
		System.gc();
	}

	@Override
	protected void onDestroy()
	{
		if (wl != null)
		{
			wl.release();
			wl = null;
		}
		super.onDestroy();
	}

	/**
	 * Hides the spinner and removes its listener before the adapter is cleared, so emptying the
	 * list cannot select a loco or send commands.
	 */
	private void prepareLokList()
	{
		LokAuswahl.setVisibility(View.INVISIBLE);
		LokAuswahl.setOnItemSelectedListener(null);
		if (LokListAdapter != null)
			LokListAdapter.clear();
		LokAuswahl.invalidate();
		LokAuswahl.setAdapter(null);
		LokAuswahl.invalidate();
	}

	/**
	 * Builds a new adapter over LokList and selects the loco whose ID onStop saved; an ID of 0 or
	 * one not in the list leaves the spinner's default selection.
	 */
	private void processLokList()
	{
		int foundIndex = -1;
		int ID = -1;
		SharedPreferences WDP = MelneTia.this.getSharedPreferences("WDPRemote", MODE_PRIVATE);
		if (WDP != null)
			ID = WDP.getInt("ID", 0);
		if (ID > 0)
		{
			for (int i = 0; i < LokList.size(); i++)
			{
				if (LokList.get(i).ID == ID)
				{
					foundIndex = i;
					break;
				}
			}

		}

		LokListAdapter = new LokomotivAdapter(this, android.R.layout.simple_spinner_item, LokList);
		LokListAdapter.setParent(this);
		LokListAdapter.setDropDownViewResource(R.layout.mylokitem);
		LokAuswahl.setAdapter(LokListAdapter);
		LokAuswahl.setOnItemSelectedListener(new MyOnItemSelectedListener());
		if (foundIndex > -1)
		{
			LokAuswahl.setSelection(foundIndex, true);
			LokAuswahl.invalidate();
		}
		LokAuswahl.setVisibility(View.VISIBLE);
	}

	/**
	 * Hands the grid, its size, the zoom and the display metrics to the plan view.
	 */
	private void processPlan()
	{
		myPlan.setParent(this);
		myPlan.setGr(Zoom);
		myPlan.setPlanSpalten(PlanSpalten);
		myPlan.setPlanZeilen(PlanZeilen);
		myPlan.setGr(Zoom);
		myPlan.setMetrics(metrics);
		myPlan.setPlan(Plan);
		// While firstRunGplan is true, the saved zoom and offsets are restored; a zoom of -1 means
		// none was stored.
		if (firstRunGplan)
		{
			SharedPreferences WDP = MelneTia.this.getSharedPreferences("WDPRemote", MODE_PRIVATE);
			myPlan.setStartUp(WDP.getFloat("Zoom", -1), WDP.getFloat("xOffset", 0), WDP.getFloat("yOffset", 0));
		}
	}

	private void processMAs()
	{
		SortKeyBList();
		KeyBListAdapter.notifyDataSetChanged();
	}

	/**
	 * True when external storage is mounted, writable or read-only; false in every other state.
	 */
	private Boolean StorageExists()
	{
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		}
		if (!mExternalStorageAvailable && !mExternalStorageWriteable)
			return false;
		return true;
	}

	/**
	 * Looks only in the app's internal files directory, the same place the streams write to.
	 */
	private Boolean FileExists(String Filename)
	{
		File dir = DataDirectory();
		File f = new File(dir, Filename);
		if (f.exists())
			return true;
		return false;
	}

	public File DataDirectory()
	{
		return this.getFilesDir();
	}

	/**
	 * Marks each loco whose "lok<ID>.png" file is present, so RequestNextLokPicture skips it.
	 */
	private void checkLokBilderExist()
	{
		for (int i = 0; i < LokList.size(); i++)
		{
			if (FileExists("lok" + LokList.get(i).ID + ".png"))
				LokList.get(i).PictureFileExists = true;
			else
				LokList.get(i).PictureFileExists = false;
		}
	}

	/**
	 * Parses one cell record "x;y;kenn;main;sub[;text[;beleg[;off1;off2;ext;info;sperr;loks]]]"
	 * into Plan. For main types 3001 (horizontal) and 3002 (vertical), the cells the element spans
	 * are marked with its position.
	 */
	private void GPlanSet(String Data, boolean complete)
	{
		String[] elements, subelements;
		elements = Data.split(";");
		if (elements.length >= 5)
		{
			int x = Integer.parseInt(elements[0]);
			int y = Integer.parseInt(elements[1]);
			if (elements[2].length() > 0)
				Plan[x][y].Kenn = elements[2].charAt(0);
			else
				Plan[x][y].Kenn = 0;
			// Fields 0, 1 and 3 must be integers and x, y must be inside the grid allocated by
			// GPlanStart.
			Plan[x][y].MainType = Integer.parseInt(elements[3]);
			// The sub type may come with a decimal comma. Example: "2,6" becomes 2.6 and rounds to
			// 3.
			Plan[x][y].SubType = Math.round(
					Float.parseFloat(elements[4].replace(",", ".")));
			if (elements.length >= 6)
				Plan[x][y].Text = elements[5].trim();
			else
				Plan[x][y].Text = null;
			if (elements.length >= 7)
				Plan[x][y].Beleg = Integer.parseInt(elements[6]);
			else
				Plan[x][y].Beleg = 0;
			// Only full records carry the span counts; shorter ones reset them and the extra
			// fields further down.
			if (elements.length >= 13)
			{
				if (Plan[x][y].MainType == 3001)
				{
					// Before the new counts are stored, cells the old counts covered beyond the
					// new ones are released with -1. Example: old Off1 4, new 2 clears x-3 and
					// x-4.
					for (int i = Integer.parseInt(elements[7]); i < Plan[x][y].Off1; i++)
					{
						int ix = x - i - 1;
						if (ix >= 0)
						{
							Plan[ix][y].ExpansionForX = -1;
							Plan[ix][y].ExpansionForY = -1;
						}
					}
					// The element covers x..x+2, so right-hand span cells start at x+3; the bound
					// allows index PlanSpalten because the grid has PlanSpalten+1 columns.
					for (int i = Integer.parseInt(elements[8]); i < Plan[x][y].Off2; i++)
					{
						int ix = x + 3 + i;
						if (ix <= PlanSpalten)
						{
							Plan[ix][y].ExpansionForX = -1;
							Plan[ix][y].ExpansionForY = -1;
						}
					}
				}

				if (Plan[x][y].MainType == 3002)
				{
					for (int i = Integer.parseInt(elements[7]); i < Plan[x][y].Off1; i++)
					{
						int iy = y - i - 1;
						if (iy >= 0)
						{
							Plan[x][iy].ExpansionForX = -1;
							Plan[x][iy].ExpansionForY = -1;
						}
					}
					for (int i = Integer.parseInt(elements[8]); i < Plan[x][y].Off2; i++)
					{
						int iy = y + 3 + i;
						if (iy <= PlanZeilen)
						{
							Plan[x][iy].ExpansionForX = -1;
							Plan[x][iy].ExpansionForY = -1;
						}
					}
				}

				Plan[x][y].Off1 = Integer.parseInt(elements[7]);
				Plan[x][y].Off2 = Integer.parseInt(elements[8]);

				// Each span cell is marked with the element's own position, so the plan view can
				// find the owner from any of them.
				if (Plan[x][y].MainType == 3001)
				{
					for (int i = 0; i < Plan[x][y].Off1; i++)
					{
						int ix = x - i - 1;
						if (ix >= 0)
						{
							Plan[ix][y].ExpansionForX = x;
							Plan[ix][y].ExpansionForY = y;
						}
					}

					for (int i = 0; i < Plan[x][y].Off2; i++)
					{
						int ix = x + 3 + i;
						if (ix <= PlanSpalten)
						{
							Plan[ix][y].ExpansionForX = x;
							Plan[ix][y].ExpansionForY = y;
						}
					}
				}

				if (Plan[x][y].MainType == 3002)
				{
					for (int i = 0; i < Plan[x][y].Off1; i++)
					{
						int iy = y - i - 1;
						if (iy >= 0)
						{
							Plan[x][iy].ExpansionForX = x;
							Plan[x][iy].ExpansionForY = y;
						}
					}

					for (int i = 0; i < Plan[x][y].Off2; i++)
					{
						int iy = y + 3 + i;
						if (iy <= PlanZeilen)
						{
							Plan[x][iy].ExpansionForX = x;
							Plan[x][iy].ExpansionForY = y;
						}
					}
				}
				Plan[x][y].extDisplay = Integer.parseInt(elements[9]) == 1;
				Plan[x][y].InfoText = elements[10];
				Plan[x][y].txtSperr = elements[11];
				// Loco entries are separated by "$" and their fields by "§": number, LokID,
				// direction, left-side flag, background and text colour.
				subelements = elements[12].split("\\$");
				Plan[x][y].loks = new PlanElementLoks[subelements.length];
				for (int i = 0; i < subelements.length; i++)
				{
					// An entry with fewer than six fields or a bad number stays null in the array.
					elements = subelements[i].split("§");
					if (elements.length >= 6)
					{
						try
						{
							Plan[x][y].loks[i] = new PlanElementLoks();
							Plan[x][y].loks[i].Nr = elements[0];
							Plan[x][y].loks[i].LokID = Integer.parseInt(elements[1]);
							Plan[x][y].loks[i].AktRichtung = Integer.parseInt(elements[2]);
							Plan[x][y].loks[i].LeftSide = Integer.parseInt(elements[3]) == 1;
							Plan[x][y].loks[i].bgColor = Integer.parseInt(elements[4]);
							Plan[x][y].loks[i].TColor = Integer.parseInt(elements[5]);
						} catch (Exception e)
						{

						}
					}
				}
			} else
			{
				// Short records clear the extended fields, so data from an earlier full record
				// does not stay behind.
				Plan[x][y].Off1 = 0;
				Plan[x][y].Off2 = 0;
				Plan[x][y].extDisplay = false;
				Plan[x][y].InfoText = "";
				Plan[x][y].txtSperr = "";
				Plan[x][y].loks = new PlanElementLoks[0];
			}

			// Only updates (complete true) request a redraw, and only when the cell's column or
			// row lies in the visible range.
			if (complete && ((x >= myPlan.DispXMin && x <= myPlan.DispXMax) || (y >= myPlan.DispYMin && y <= myPlan.DispYMax)))
				screenUpdate = true;
		}
	}

	/**
	 * @param msg
	 *            Empfangene Nachricht
	 * @param what
	 *            Auszuführender Befehl
	 * @param param
	 *            Übergebener Parameter (Kann leer sein)
	 */
	private void ProcessMessage(String msg, String what, String param)
	{
		String[] elements, subelements;
		// Replaces the whole loco list with one Lokomotive per "|" record, then asks for the
		// descriptions, which arrive as LokDescr.
		if (what.equals("LokList"))
		{
			elements = param.split("\\|");

			prepareLokList();
			LokList.clear();

			if (elements.length > 0)
			{
				for (int i = 0; i < elements.length; i++)
				{
					LokList.add(new Lokomotive(elements[i]));
				}
				SortLokList();
				processLokList();
			}
			LoadedLoks = true;
			checkLokBilderExist();
			sendMessage("[Command LokDescrList]");

			checkNextLoadStep();
		} else if (what.equals("GPlanStart") && PlanEnabled)
		{
			// "cols;rows" gives the highest indexes. Example: "40;20" allocates 41 by 21 empty
			// cells, dropping the previous grid first.
			elements = param.split(";");
			if (elements.length >= 2)
			{
				if (Plan != null)
				{
					for (int x = 0; x <= PlanSpalten; x++)
						for (int y = 0; y <= PlanZeilen; y++)
						{
							Plan[x][y].Text = null;
							Plan[x][y] = null;
						}
					Plan = null;
				}
				System.gc();
				PlanSpalten = Integer.parseInt(elements[0]);
				PlanZeilen = Integer.parseInt(elements[1]);
				Plan = new PlanElement[PlanSpalten + 1][PlanZeilen + 1];
				for (int x = 0; x <= PlanSpalten; x++)
					for (int y = 0; y <= PlanZeilen; y++)
					{
						Plan[x][y] = new PlanElement();
					}
			}
		} else if (what.equals("GPlanPart") && PlanEnabled)
		{
			// Cells arrive in batches; each batch asks for the next until the server sends
			// GPlanEnd. No redraw is requested because the plan is not shown yet.
			elements = param.split("\\|");
			if (elements.length > 0)
			{
				for (int i = 0; i < elements.length; i++)
					GPlanSet(elements[i], false);
			}
			sendMessage("[Command GbPlanNext]");
		} else if (what.equals("GPlanEnd") && PlanEnabled)
		{
			// Hands the finished grid to the view and moves to the next load step.
			processPlan();
			LoadedPlan = true;
			checkNextLoadStep();
		} else if (what.equals("ZnUpdate") && PlanEnabled)
		{
			// Each "x;y;beleg" record changes only the occupancy of a cell.
			elements = param.split("\\|");
			if (elements.length > 0)
			{
				for (int i = 0; i < elements.length; i++)
				{

					subelements = elements[i].split(";");
					if (subelements.length >= 3)
					{
						int x = Integer.parseInt(subelements[0]);
						int y = Integer.parseInt(subelements[1]);
						Plan[x][y].Beleg = Integer.parseInt(subelements[2]);
						if (((x >= myPlan.DispXMin) && (x <= myPlan.DispXMax)) || ((y >= myPlan.DispYMin) && (y <= myPlan.DispYMax)))
							screenUpdate = true;
					}
				}
			}
		} else if (what.equals("GPlanUpdate") && PlanEnabled)
		{
			// Full cell records after loading, with a redraw if they are visible.
			elements = param.split("\\|");
			if (elements.length > 0)
			{
				for (int i = 0; i < elements.length; i++)
				{
					GPlanSet(elements[i], true);
				}
			}
		} else if (what.equals("Stream"))
		{
			// "length;name;base64": the frame is used only when the first field equals the length
			// of the Base64 text; any other frame is ignored.
			elements = param.split(";");
			if (Integer.parseInt(elements[0]) == elements[2].length())
			{
				final byte[] data = myBase64.decode(elements[2]);
				// The name carries the loco ID after "LokPicture" and one separator character,
				// hence substring(11). The file is written, the bytes are kept on the loco, and
				// the next picture is requested, so pictures load one at a time.
				if (elements[1].startsWith("LokPicture"))
				{
					String LokID = elements[1].substring(11);
					Lokomotive TempLok = SearchLoco(Integer.parseInt(LokID));
					File dir = DataDirectory();
					if (!dir.exists())
						dir.mkdirs();
					File f = new File(dir, "lok" + LokID.trim() + ".png");

					try
					{
						f.createNewFile();
						FileOutputStream fos = new FileOutputStream(f);
						fos.write(data);
						fos.close();
						if (TempLok != null)
							TempLok.PictureFileExists = true;
					} catch (IOException ioe)
					{
					}
					if (TempLok != null)
					{
						TempLok.Picture = data.clone();
						TempLok.PictureRequested = true;
					}
					RequestNextLokPicture();
				} else if (elements[1].startsWith("ZugDirSel"))
				{
					// The "#" fields are: 1 the split axis, 2 and 3 the two choices, 4 to 6 the
					// SetZugNr arguments (6 also for LokDirection), and 7 "1" to show the hint
					// that the train exists.
					final String[] LokDirSel = elements[1].split("#");
					DirSelSelectY = LokDirSel[1].equals("1");
					final Dialog dialog = new Dialog(this);
					dialog.setContentView(R.layout.zugdirsel);
					dialog.setTitle(R.string.trainDirSel);
					dialog.setCancelable(true);
					final String CmdLokDir = "[Command LokDirection " + LokDirSel[6] + "]";
					final String CmdLokPlain = "[Command SetZugNr " + LokDirSel[4] + ";" + LokDirSel[5] + ";" + LokDirSel[6] + ";PIC]";
					final String CmdLokY = "[Command SetZugNr " + LokDirSel[4] + ";" + LokDirSel[5] + ";" + LokDirSel[6] + ";FORCE;" + LokDirSel[2] + "]";
					final String CmdLokZ = "[Command SetZugNr " + LokDirSel[4] + ";" + LokDirSel[5] + ";" + LokDirSel[6] + ";FORCE;" + LokDirSel[3] + "]";

					TextView txtTrainExist = (TextView) dialog.findViewById(R.id.txtTrainExist);
					if (LokDirSel[7].equals("1"))
						txtTrainExist.setVisibility(View.VISIBLE);
					else
						txtTrainExist.setVisibility(View.INVISIBLE);

					final Button ok = (Button) dialog.findViewById(R.id.cmdTurnDirSel);
					ok.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							killDirSelPic();
							sendMessage(CmdLokDir);
							sendMessage(CmdLokPlain);
							dialog.cancel();
						}
					});

					final Button cancel = (Button) dialog.findViewById(R.id.cmdCancelDirSel);
					cancel.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							killDirSelPic();
							dialog.cancel();
						}
					});

					final ImageView KlickPic = (ImageView) dialog.findViewById(R.id.picLokDir);
					LokDirSelPic = BitmapFactory.decodeByteArray(data, 0, data.length);
					KlickPic.setImageBitmap(LokDirSelPic);
					KlickPic.setOnTouchListener(new OnTouchListener()
					{
						@Override
						public boolean onTouch(View touched, MotionEvent event)
						{
							// The tap picks the half: left or top sends choice 2 with FORCE, right
							// or bottom sends choice 3. Example: a tap at x 50 on a 200 wide
							// picture sends choice 2.
							if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
							{
								killDirSelPic();
								if (!DirSelSelectY)
								{
									if (event.getX() < (touched.getWidth() / 2))
										sendMessage(CmdLokY);
									else
										sendMessage(CmdLokZ);
								} else
								{
									if (event.getY() < (touched.getHeight() / 2))
										sendMessage(CmdLokY);
									else
										sendMessage(CmdLokZ);
								}
								dialog.cancel();
							}
							return true;
						}
					});

					dialog.show();

				} else if (elements[1].equals("FuncIcons"))
				{
					// The image is a strip of 19 px cells in two rows; each icon is the 16 by 16
					// area at offset (2, 1) of its cell. Example: width 190 gives 10 columns, and
					// icon (3, 1) starts at x 59, y 20.
					Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
					if (bmp != null)
					{
						FuncIconsArray = new Bitmap[bmp.getWidth() / 19][2];
						for (int x = 0; x < bmp.getWidth() / 19; x++)
							for (int y = 0; y < 2; y++)
							{
								if (FuncIconsArray[x][y] != null)
								{
									FuncIconsArray[x][y].recycle();
									FuncIconsArray[x][y] = null;
								}
								FuncIconsArray[x][y] = Bitmap.createBitmap(bmp, 2 + x * 19, 1 + y * 19, 16, 16);
							}
						bmp.recycle();
					}
					FuncIconsLoaded = true;
					try
					{
						// Large transfers are over, so the read timeout drops from 3 s to 400 ms;
						// onResume uses FuncIconsLoaded to choose the same value.
						kkSocket.setSoTimeout(400);
					} catch (SocketException e)
					{
						e.printStackTrace();
					}
					LoadedFuncIcons = true;
					checkNextLoadStep();
				} else if (elements[1].equals("LogIcons"))
				{
					// The whole image is handed to the log adapter; the previous one is recycled
					// first.
					if (LogIcons != null)
					{
						LogIcons.recycle();
						System.gc();
					}
					LogIcons = BitmapFactory.decodeByteArray(data, 0, data.length);
					LogListAdapter.setLogIcons(LogIcons);

					try
					{
						kkSocket.setSoTimeout(400);
					} catch (SocketException e)
					{
						e.printStackTrace();
					}
					LoadedLogIcons = true;
				} else if (elements[1].startsWith("GbSymbols") && PlanEnabled)
				{
					// The symbol image is built in chunks: Start creates the file, each Next
					// appends to it, and both ask for the next chunk. A write error is shown but
					// the transfer goes on until GbSymbolsEnd.
					File dir = DataDirectory();
					if (!dir.exists())
						dir.mkdirs();
					File f = new File(getFilesDir(), "gbsymbol.png");
					if (elements[1].equals("GbSymbolsStart"))
					{
						try
						{
							f.createNewFile();
							FileOutputStream fos = new FileOutputStream(f);
							fos.write(data);
							fos.close();
						} catch (IOException ioe)
						{
							AlertDialog alertDialog = new AlertDialog.Builder(MelneTia.this)
									.setMessage(ioe.toString())
									.setCancelable(false)
									.setTitle(getResources().getText(R.string.sym_title).toString())
									.setPositiveButton("OK", new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.cancel();
										}
									}).create();
							alertDialog.show();
						}
						sendMessage("[Command GbSymbolsNext]");
					} else if (elements[1].equals("GbSymbolsNext"))
					{
						try
						{
							FileOutputStream fos = new FileOutputStream(f, true);
							fos.write(data);
							fos.close();
						} catch (IOException ioe)
						{
							AlertDialog alertDialog = new AlertDialog.Builder(MelneTia.this)
									.setMessage(ioe.toString())
									.setCancelable(false)
									.setTitle(getResources().getText(R.string.sym_title).toString())
									.setPositiveButton("OK", new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.cancel();
										}
									}).create();
							alertDialog.show();
						}
						sendMessage("[Command GbSymbolsNext]");
					}
				}
			}
		} else if (what.equals("GbSymbolsEnd") && PlanEnabled)
		{
			// The completed file is loaded into the plan, and loading continues.
			myPlan.unload();
			myPlan.loadImage();
			myPlan.invalidate();
			checkNextLoadStep();

		} else if (what.equals("AutomatikState"))
		{
			// Parsed as an integer; see AutomatikState for the meaning of 1 and 2.
			AutomatikState = Integer.parseInt(param);
		} else if (what.equals("LokAdd"))
		{
			// A new loco is added and the list re-sorted, with the current loco selected again by
			// ID.
			int LastID = -1;
			if (CurrentLoco != null)
				LastID = CurrentLoco.ID;
			LokList.add(new Lokomotive(param));
			checkLokBilderExist();
			SortLokList();
			LokListAdapter.notifyDataSetChanged();
			SetID(LastID);
		} else if (what.equals("LokDescr"))
		{
			// Each "id;description" record sets the description of a known loco; after that,
			// sorting by description is possible.
			int LastID = -1;
			if (CurrentLoco != null)
				LastID = CurrentLoco.ID;
			elements = param.split("\\|");
			if (elements.length > 0)
			{
				for (int i = 0; i < elements.length; i++)
				{
					subelements = elements[i].split(";");
					if (subelements.length >= 2)
					{
						Lokomotive lok = SearchLoco(Integer.parseInt(subelements[0]));
						if (lok != null)
						{
							lok.Beschreibung = subelements[1];
						}
					}
				}
			}
			BeschreibungenLoaded = true;
			SortLokList();
			LokListAdapter.notifyDataSetChanged();
			SetID(LastID);

		} else if (what.equals("MaClear") && !PlanEnabled)
		{
			// Switch list messages are used only when the plan is disabled.
			KeyBList.clear();
			KeyBListAdapter.notifyDataSetChanged();
		} else if (what.equals("MaList") && !PlanEnabled)
		{
			// Records need at least 10 fields. Completing the list finishes the same load step as
			// the plan.
			elements = param.split("\\|");
			if (elements.length > 0)
			{
				for (int i = 0; i < elements.length; i++)
				{
					subelements = elements[i].split(";");
					if (subelements.length >= 10)
					{
						KeyBList.add(new Magnetartikel(subelements));
					}
				}
			}
			processMAs();
			LoadedPlan = true;
			checkNextLoadStep();
		} else if (what.equals("LogComplete"))
		{
			// Scrolls to the newest entry once the requested log history is complete.
			gotoToLastLog();
		} else if (what.equals("Log"))
		{
			// Entries beyond MaxLogList push out the oldest. Example: a 501st entry removes the
			// first. Only live Event entries scroll the view to the end.
			subelements = param.split(";");
			if (subelements.length >= 5)
			{
				LogList.add(new LogPart(subelements));
				while (LogList.size() > MaxLogList)
				{
					LogList.remove(0);
				}
				LogListAdapter.notifyDataSetChanged();
				if (msg.equals("Event"))
				{
					gotoToLastLog();
				}
			}
		} else if (what.equals("NewTask"))
		{
			// Records with fewer than 3 fields are ignored, but the task icon is refreshed either
			// way.
			subelements = param.split(";");
			if (subelements.length >= 3)
			{
				TaskList.add(new Task(subelements));
				TaskListAdapter.notifyDataSetChanged();
			}
			SetTaskIcon();
		} else if (what.equals("Clock"))
		{
			// The three fields are passed to the clock as integers.
			subelements = param.split(";");
			if (subelements.length >= 3)
			{
				Clock.SetZeit(Integer.parseInt(subelements[0]),
						Integer.parseInt(subelements[1]),
						Integer.parseInt(subelements[2]));
			}
			SetTaskIcon();
		} else if (what.equals("RemoveTask"))
		{
			// Removes the first task with the given ID only.
			for (int i = 0; i < TaskList.size(); i++)
			{
				if (TaskList.get(i).getID() == Integer.parseInt(param))
				{
					TaskList.remove(i);
					break;
				}

			}
			TaskListAdapter.notifyDataSetChanged();
			SetTaskIcon();
		} else if (what.equals("RemoveAllTasks"))
		{
			TaskList.clear();
			TaskListAdapter.notifyDataSetChanged();
			SetTaskIcon();
		} else if (what.equals("MaCmd") && !PlanEnabled)
		{
			// Each "x;y;state" record sets the state of the first switch item at that position.
			elements = param.split("\\|");
			for (int i = 0; i < elements.length; i++)
			{
				subelements = elements[i].split(";");
				if (subelements.length >= 3)
				{
					int x = Integer.parseInt(subelements[0]);
					int y = Integer.parseInt(subelements[1]);
					for (int j = 0; j < KeyBList.size(); j++)
					{
						if (KeyBList.get(j).getX() == x
								&& KeyBList
								.get(j).getY() == y)
						{
							KeyBList.get(j).StAkt = Integer
									.parseInt(subelements[2]);
							KeyBListAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
			}
		} else if (what.equals("LokState"))
		{
			// Field 0 is the loco ID, 1 the direction ("f" forward), 2 the target speed, 3 the
			// actual speed and 5..36 the function states. At least 22 fields are required.
			subelements = param.split(";");
			if (subelements.length >= 22)
			{
				Lokomotive lok = SearchLoco(Integer.parseInt(subelements[0]));
				if (lok != null)
				{
					if (subelements[1].equals("f"))
						lok.LokRichtung = true;
					else
						lok.LokRichtung = false;
					if (LocStartZiel == lok.ID)
					{
						if (lok.LokRichtung)
						{
							LocStartZielRichtung = "r";
							if (wend2 != null)
								wend2.setImageResource(R.drawable.minivor);
						} else
						{
							LocStartZielRichtung = "f";
							if (wend2 != null)
								wend2.setImageResource(R.drawable.minirueck);
						}
					}
					lok.IstG = Integer.parseInt(subelements[3]);
					lok.IstV = lok.GtoSpeed(lok.IstG);
					// Fields past the end of a shorter record leave the loco's earlier function
					// states unchanged.
					for (int i = 5; i <= 36; i++)
					{
						if (i < subelements.length)
							lok.LokFunktionen[i - 5] = subelements[i];
					}
					if (lok.equals(CurrentLoco))
					{
						// The reported target speed replaces the local one only when
						// SpeedDifference accepts it; the actual speed is always shown.
						if (CurrentLoco
								.SpeedDifference(Integer.parseInt(subelements[2])))
						{
							lok.SollG = Integer
									.parseInt(subelements[2]);
							lok.SollV = lok.GtoSpeed(lok.SollG);
							HIndicatorSoll.setValue(lok.SollG);
						}
						HIndicatorIst.setValue(lok.IstG);
						Tracker.setValue(lok.SollG);
						if (runsOnMc2)
						{
							// the throttle is left alone when the reported speed matches an own command
							boolean ownCommand = false;
							// The search runs newest to oldest. A match clears every older entry.
							// An entry whose time differs by more than 10 from the current second
							// count clears the entries before it and ends the search.
							for (int i = ESUSpeedCommands.size() - 1; i >= 0; i--)
							{
								if (ESUSpeedCommands.get(i).getSpeed() == lok.SollG)
								{
									ESUSpeedCommands.subList(0, i).clear();
									ownCommand = true;
									break;
								}
								if (Math.abs(ESUSpeedCommands.get(i).getZeit() - System.currentTimeMillis() / 1000) > 10)
								{
									ESUSpeedCommands.subList(0, i).clear();
									break;
								}
							}

							if (!ownCommand)
								mThrottleFragment.moveThrottle(mThrottleScale.stepToPosition(lok.SollG / 5));
						}
						Tacho.VMax = lok.VMax();
						Tacho.SetTacho(Math.round(lok.IstV), Math.round(lok.SollV), lok.SollG);

						// ButtonIndex gives the button slot of each of the 32 functions; a
						// negative value means the function has no button.
						for (int i = 0; i <= 31; i++)
						{
							if (lok.ButtonIndex[i] >= 0)
								LokF[lok.ButtonIndex[i]].SetFunktion(lok.LokFunktionen[i]);
						}
						if (lok.LokRichtung)
							Richtung.SetRichtung("f");
						else
							Richtung.SetRichtung("r");

					} else
					{
						lok.SollG = Integer.parseInt(subelements[2]);
						lok.SollV = lok.GtoSpeed(lok.SollG);
					}
				}
			}
		} else if (what.equals("RMKState"))
		{
			// The RMK view parses the parameter itself.
			RMKs.SetRMK(param);
		} else if (what.equals("FDState"))
		{
			// Field 0 is the loco ID, 1 the direction and 2..33 the 32 FD function states; at
			// least 18 fields are required.
			subelements = param.split(";");
			if (subelements.length >= 18)
			{
				Lokomotive lok = SearchLoco(Integer.parseInt(subelements[0]));
				if (lok != null)
				{
					if (subelements[1].equals("f"))
						lok.FDRichtung = true;
					else
						lok.FDRichtung = false;

					for (int i = 2; i <= 33; i++)
					{
						if (i < subelements.length)
							lok.FDFunktionen[i - 2] = subelements[i];
					}

					if (lok.equals(CurrentLoco))
					{
						for (int i = 0; i <= 31; i++)
						{
							if (lok.FDButtonIndex[i] >= 0)
								LokF[lok.FDButtonIndex[i]].SetFunktion(lok.FDFunktionen[i]);
						}

					}

				}
			}
		} else if (what.equals("ZugMaxSpeed"))
		{
			// Speeds come scaled by 1000. Example: 120000 becomes 120.0.
			subelements = param.split(";");
			if (subelements.length >= 3)
			{
				Lokomotive lok = SearchLoco(Integer.parseInt(subelements[0]));
				if (lok != null)
				{
					lok.MaxSpeed_Forward = Integer.parseInt(subelements[1]) / 1000.0;
					lok.MaxSpeed_Backward = Integer.parseInt(subelements[2]) / 1000.0;
					if (lok.equals(CurrentLoco))
					{
						Tacho.setVMax(lok.VMax());
					}
				}
			}
		} else if (what.equals("LokInfo"))
		{
			// For the current loco every button is cleared and hidden, then the functions with a
			// slot are shown again. Loco functions get index i, FD functions i + 100.
			subelements = param.split(";");
			if (subelements.length >= 93)
			{
				Lokomotive lok = SearchLoco(Integer.parseInt(subelements[0]));
				if (lok != null)
				{
					lok.setInfo(subelements);
					if (lok.equals(CurrentLoco))
					{
						Tacho.SetText(CurrentLoco.GetTachoMax());
						for (int i = 0; i <= 33; i++)
						{
							LokF[i].killIcon();
							LokF[i].setVisibility(View.INVISIBLE);

						}
						System.gc();
						for (int i = 0; i <= 31; i++)
						{
							if (lok.ButtonIndex[i] >= 0)
							{
								LokF[lok.ButtonIndex[i]].SetIndex(i);
								LokF[lok.ButtonIndex[i]].SetIconIndex(lok.IconIndex[i], FuncIconsArray);
								LokF[lok.ButtonIndex[i]].setVisibility(View.VISIBLE);
							}
							if (lok.FDButtonIndex[i] >= 0)
							{
								LokF[lok.FDButtonIndex[i]].SetIndex(i + 100);
								LokF[lok.FDButtonIndex[i]].SetIconIndex(lok.FDIconIndex[i], FuncIconsArray);
								LokF[lok.FDButtonIndex[i]].setVisibility(View.VISIBLE);
							}

						}
					}
				}
			}
		} else if (what.equals("Go"))
		{
			// On MobileControl2 hardware the Go state lights LED 2 and turns LED 1 off; Stop does
			// the opposite.
			StopGoState = true;
			StopGo.setImageResource(R.drawable.go);
			if (runsOnMc2)
			{
				MobileControl2.setLedState(1, false);
				MobileControl2.setLedState(2, true);
			}
		} else if (what.equals("Disconnect") && msg.equals("Event"))
		{
			// Only an Event disconnect is fatal; the error dialog ends the activity.
			errorMessage(getResources().getText(R.string.disconnect).toString());
		} else if (what.equals("MaLock") && msg.equals("Reply"))
		{
			// Shown when the server refuses a switch request as a reply.
			AlertDialog alertDialog = new AlertDialog.Builder(MelneTia.this)
					.setMessage(getResources().getText(R.string.activeroute).toString())
					.setCancelable(false)
					.setTitle(getResources().getText(R.string.noswitch).toString())
					.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.cancel();
						}
					}).create();
			alertDialog.show();
		} else if (what.equals("SetZugNrUsed") && msg.equals("Reply"))
		{
			// The fields are "a;b;c" of a SetZugNr request that was refused; answering yes sends
			// it again with "force".
			subelements = param.split(";");
			final String CmdForceZugNr = "[Command SetZugNr " + subelements[0] + ";" + subelements[1] + ";" + subelements[2] + ";force]";
			AlertDialog alertDialog = new AlertDialog.Builder(MelneTia.this)
					.setMessage(getResources().getText(R.string.setZugNrUsed).toString())
					.setCancelable(false)
					.setTitle(getResources().getText(R.string.caution).toString())
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.cancel();
						}
					}).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							sendMessage(CmdForceZugNr);
							dialog.cancel();
						}
					}).create();
			alertDialog.show();
		} else if (what.equals("Stop"))
		{
			// The server's Stop state; the next stop key press sends Go.
			StopGoState = false;
			StopGo.setImageResource(R.drawable.stop);
			if (runsOnMc2)
			{
				MobileControl2.setLedState(2, false);
				MobileControl2.setLedState(1, true);
			}
		} else if (what.equals("Connect"))
		{
			// The server's Connect message runs the next load step.
			checkNextLoadStep();
		} else if (what.equals("NoRouteList") && msg.equals("Reply"))
		{
			AlertDialog alertDialog = new AlertDialog.Builder(MelneTia.this)
					.setMessage(getResources().getText(R.string.noroute).toString())
					.setCancelable(false)
					.setTitle(getResources().getText(R.string.switchdriveselect).toString())
					.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.cancel();
						}
					}).create();

			alertDialog.show();
		} else if (what.equals("Message") && msg.equals("Event"))
		{
			// "id;text;kind": kind 1 offers OK (answer 1), kind 2 yes or no (1 or 2), kind 3 the
			// same but cancelable (answer 3); other kinds show nothing.
			final String[] temp = param.split(";");
			if (temp.length >= 3)
			{
				if ((Integer.parseInt(temp[2]) == 1))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(temp[1])
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									sendMessage("[Command MessageDone " + temp[0]
											+ ";1]");
									dialog.cancel();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				} else if ((Integer.parseInt(temp[2]) == 2))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(temp[1])
							.setCancelable(false)
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									sendMessage("[Command MessageDone " + temp[0]
											+ ";1]");
									dialog.cancel();
								}
							}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									sendMessage("[Command MessageDone " + temp[0]
											+ ";2]");
									dialog.cancel();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				} else if ((Integer.parseInt(temp[2]) == 3))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(temp[1])
							.setCancelable(true)
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									sendMessage("[Command MessageDone " + temp[0]
											+ ";1]");
									dialog.dismiss();
								}
							}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									sendMessage("[Command MessageDone " + temp[0]
											+ ";2]");
									dialog.dismiss();
								}
							}).setOnCancelListener(new OnCancelListener()
							{
								public void onCancel(DialogInterface dialog)
								{
									sendMessage("[Command MessageDone " + temp[0]
											+ ";3]");
									dialog.cancel();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}

			}
		} else if (what.equals("RouteList"))
		{
			// Records are "id;name[;stop]"; a stop above 0 is stored minus one as the route's
			// StopMode. Example: "7;Name;3" stores 2 and makes the stop choice visible.
			RouteList.clear();
			elements = param.split("\\|");
			boolean RoutesLimit = false;
			for (int i = 0; i < elements.length; i++)
			{
				subelements = elements[i].split(";");
				if (subelements.length >= 3)
				{
					if (Integer.parseInt(subelements[2]) > 0)
					{
						RouteList.add(new Route(Integer.parseInt(subelements[0]), subelements[1], Integer.parseInt(subelements[2]) - 1));
						RoutesLimit = true;
					} else
					{
						RouteList.add(new Route(Integer.parseInt(subelements[0]), subelements[1], 0));
					}
				} else if (subelements.length >= 2)
				{
					RouteList.add(new Route(Integer.parseInt(subelements[0]), subelements[1], 0));
				}
			}

			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.routeselect);
			dialog.setTitle(R.string.switchdriveselect);
			dialog.setCancelable(true);
			AblaufSpinner = (Spinner) dialog.findViewById(R.id.cmbAblauf);
			AblaufAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Ablauf);
			AblaufAdapter.setDropDownViewResource(R.layout.spinneritem);
			AblaufSpinner.setAdapter(AblaufAdapter);

			StopSpinner = (Spinner) dialog.findViewById(R.id.cmbStop);
			StopAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, StopList);
			StopAdapter.setDropDownViewResource(R.layout.spinneritem);
			StopSpinner.setAdapter(StopAdapter);
			// The stop choice appears only if some route carries a stop mode.
			if (RoutesLimit)
				StopSpinner.setVisibility(View.VISIBLE);
			else
				StopSpinner.setVisibility(View.INVISIBLE);

			routes = (Spinner) dialog.findViewById(R.id.listroute);
			myrouteadapter = new RouteAdapter(this, android.R.layout.simple_spinner_item, RouteList);
			myrouteadapter.setParent(this);
			myrouteadapter.setDropDownViewResource(R.layout.routeitem);
			routes.setAdapter(myrouteadapter);
			final Button button = (Button) dialog.findViewById(R.id.cmdSwitch);
			if (RoutesLimit)
			{
				Spinner RouteAuswahl = (Spinner) dialog.findViewById(R.id.listroute);
				// Selecting a route preselects its own stop mode.
				RouteAuswahl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
					{
						Route myRoute = (Route) parent.getSelectedItem();
						StopSpinner.setSelection(myRoute.StopMode);
					}

					public void onNothingSelected(AdapterView<?> parent)
					{
					}
				});

				// Sends the route ID, the profile position and the stop position; without stop
				// modes only the first two.
				button.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						wend2 = null;
						sendMessage("[Command SwitchRoute " + ((Route) routes.getSelectedItem()).ID + ";" + AblaufSpinner.getSelectedItemPosition() + ";" + StopSpinner.getSelectedItemPosition() + "]");
						dialog.cancel();
					}
				});
			} else
			{
				button.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						wend2 = null;
						sendMessage("[Command SwitchRoute " + ((Route) routes.getSelectedItem()).ID + ";" + AblaufSpinner.getSelectedItemPosition() + "]");
						dialog.cancel();
					}
				});
			}

			// The icon shows the direction the next press will request; a LokState for
			// LocStartZiel while the dialog is open swaps icon and stored direction.
			wend2 = (ImageButton) dialog.findViewById(R.id.cmdWend2);
			if (LocStartZielRichtung.equals("f"))
				wend2.setImageResource(R.drawable.minirueck);
			else
				wend2.setImageResource(R.drawable.minivor);
			wend2.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					sendMessage("[Command LokDirection " + LocStartZiel + ";" + LocStartZielRichtung + "]");
				}
			});

			dialog.show();
		}
	}

	/**
	 * Returns the digest as 32 lowercase hex digits, or "" when MD5 is not available. The text is
	 * hashed in the platform's default charset.
	 */
	public static final String md5(final String text)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(text.getBytes());
			byte[] messageDigest = digest.digest();
			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest)
			{
				// Each byte is masked to 0..255 and padded to two digits. Example: 0x0A becomes
				// "0a", not "a".
				String h = Integer.toHexString(0xFF & aMessageDigest);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Each step that must wait sends its request, shows its progress text and returns; the handler
	 * of the reply calls this method again. Steps already done, or satisfied by retained data, are
	 * skipped.
	 */
	private void checkNextLoadStep()
	{
		if (!InfoSent)
		{

			InfoSent = true;
			sendMessage("[Info OS Android]");
			try
			{
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				String version = pInfo.versionName;
				sendMessage("[Info Version " + version + "]");
			} catch (PackageManager.NameNotFoundException e)
			{
			}

			sendMessage("[Info DeviceID " + Installation.id(this) + "]");
		}

		// FuncIconsLoaded is set when the request is sent, so a repeated call does not send it
		// again; LoadedFuncIcons is set once the icons are there.
		if (!LoadedFuncIcons)
		{
			if (!FuncIconsLoaded)
			{
				if (FuncIconsArray == null)
				{
					FuncIconsLoaded = true;
					try
					{
						kkSocket.setSoTimeout(3000);
					} catch (SocketException e)
					{
						e.printStackTrace();
					}

					sendMessage("[Command FuncIcons]");
					setMessage(getResources().getText(R.string.loadfunc).toString());
					return;
				} else
				{
					LoadedFuncIcons = true;
					FuncIconsLoaded = true;
				}
			} else
				LoadedFuncIcons = true;
		}

		// A non-empty list, for example one kept across a rotation, is reused instead of
		// requested.
		if (!LoadedLoks)
		{
			if (LokList.size() <= 0)
			{
				sendMessage("[Command LokList]");
				setMessage(getResources().getText(R.string.loadlok).toString());
				return;
			} else
			{
				prepareLokList();
				processLokList();
				LoadedLoks = true;
			}
		}

		if (!LoadedPlan)
		{
			if (PlanEnabled)
			{
				// Sent each time the plan step runs, even when the plan is reused.
				sendMessage("[Command ExtFAZEnable]");
				if (Plan == null)
				{
					sendMessage("[Command GPlan]");
					setMessage(getResources().getText(R.string.loadtrack).toString());
					return;
				} else
				{
					processPlan();
					LoadedPlan = true;
				}
			} else
			{
				if (KeyBList.size() <= 0)
				{
					sendMessage("[Command MaList]");
					setMessage(getResources().getText(R.string.loadma).toString());
					return;
				} else
				{
					processMAs();
					LoadedPlan = true;
				}
			}
		}

		// Plan mode cannot finish until the symbols are loaded; getGbSymbole leads back here
		// through GbSymbolsEnd.
		if (PlanEnabled)
		{
			if (!myPlan.isSymboleLoaded())
			{
				getGbSymbole();
				return;
			} else
			{
				if (myStartUp != null)
				{
					myStartUp.dismiss();
					myStartUp = null;
				}
			}
		}

		// Final step: starts the picture chain, asks for system and automatic state and a clock
		// interval of 60, and clears tasks and log so they hold only what arrives after the enable
		// commands.
		RequestNextLokPicture();
		sendMessage("[Command SysStatus]");
		sendMessage("[Command ClockIntervall 60]");
		AutomatikState = 0;
		sendMessage("[Command AutomatikState]");
		TaskList.clear();
		TaskListAdapter.notifyDataSetChanged();
		SetTaskIcon();
		sendMessage("[Command TaskEnable]");
		LogList.clear();
		LogListAdapter.notifyDataSetChanged();

		if (PlanEnabled)
			sendMessage("[Command PlanEnable]");
		else
			sendMessage("[Command MaEnable]");
		if (myStartUp != null)
		{
			myStartUp.dismiss();
			myStartUp = null;
		}
	}

	/**
	 * Toggles the search field of the loco, switch or RMK page and opens a zoom slider on the plan
	 * page; on other pages it does nothing. It returns false in every case.
	 */
	@Override
	public boolean onSearchRequested()
	{
		if (flipper.getDisplayedChild() == 0)
		{
			if (LokSearchValue.getVisibility() == View.VISIBLE)
			{
				findViewById(R.id.TextViewSearchLok).setVisibility(View.GONE);
				LokSearchValue.setVisibility(View.GONE);
				LokSearchValue.removeTextChangedListener(LokTextWatcher);
				LokSearchValue.setOnKeyListener(null);
				hideInput();
			} else
			{
				findViewById(R.id.TextViewSearchLok).setVisibility(View.VISIBLE);
				LokSearchValue.setVisibility(View.VISIBLE);
				LokSearchValue.setText("");
				LokSearchValue.setOnKeyListener(new View.OnKeyListener()
				{
					public boolean onKey(View v, int keyCode, KeyEvent event)
					{

						if (keyCode == KeyEvent.KEYCODE_ENTER)
						{
							if (flipper.getDisplayedChild() == 0)
								onSearchRequested();
							return true;
						} else
						{
							return false;
						}
					}
				});
				LokSearchValue.addTextChangedListener(LokTextWatcher);
				LokSearchValue.requestFocus();
			}
		} else if (flipper.getDisplayedChild() == 1)
		{
			if (keyBSearch.getVisibility() != View.GONE)
			{
				keyBSearch.setVisibility(View.GONE);
				KeyBListAdapter.getFilter().filter("");
				keyBSearchValue.removeTextChangedListener(KeyBTextWatcher);
				hideInput();
			} else
			{
				keyBSearch.setVisibility(View.VISIBLE);
				keyBSearchValue.setText("");
				keyBSearchValue.addTextChangedListener(KeyBTextWatcher);
				keyBSearchValue.requestFocus();
			}
		} else if (flipper.getDisplayedChild() == 2)
		{
			final SeekBar ZoomSet = new SeekBar(this);
			myPlan.startZoom();
			// The slider holds the zoom in thousandths above the minimum. Example: min 0.5, max 3,
			// zoom 1.25 gives a maximum of 2500 and a position of 750.
			ZoomSet.setMax((int) (1000 * (myPlan.getMaxZoom() - myPlan.getMinZoom())));
			ZoomSet.setProgress((int) (1000 * (myPlan.getZoom() - myPlan.getMinZoom())));
			ZoomSet.setPadding(0, 20, 0, 20);
			ZoomSet.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{

				public void onStartTrackingTouch(SeekBar bar)
				{
				}

				public void onStopTrackingTouch(SeekBar bar)
				{
				}

				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
				{
					myPlan.setZoom((float) bar.getProgress() / 1000 + myPlan.getMinZoom());
				}
			});
			AlertDialog alertDialog = new AlertDialog.Builder(MelneTia.this)
					.setCancelable(false)
					.setView(ZoomSet)
					.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							ZoomSet.setOnSeekBarChangeListener(null);
							dialog.cancel();
						}
					}).create();
			alertDialog.show();
		} else if (flipper.getDisplayedChild() == 3)
		{
			// The paging buttons and the search field take turns: showing one hides the other.
			if (findViewById(R.id.RMKVor).getVisibility() != View.VISIBLE)
			{
				findViewById(R.id.RMKVor).setVisibility(View.VISIBLE);
				findViewById(R.id.RMKRueck).setVisibility(View.VISIBLE);
				findViewById(R.id.TextViewSearchRMK).setVisibility(View.GONE);
				RMKSearchValue.setVisibility(View.GONE);
				RMKSearchValue.setOnKeyListener(null);
				RMKSearchValue.removeTextChangedListener(RMKTextWatcher);
				hideInput();
			} else
			{
				findViewById(R.id.RMKVor).setVisibility(View.GONE);
				findViewById(R.id.RMKRueck).setVisibility(View.GONE);
				findViewById(R.id.TextViewSearchRMK).setVisibility(View.VISIBLE);
				RMKSearchValue.setVisibility(View.VISIBLE);
				RMKSearchValue.setText("");
				RMKSearchValue.setOnKeyListener(new View.OnKeyListener()
				{
					public boolean onKey(View v, int keyCode, KeyEvent event)
					{
						if (keyCode == KeyEvent.KEYCODE_ENTER)
						{
							if (flipper.getDisplayedChild() == 3)
								onSearchRequested();
							return true;
						} else
						{
							return false;
						}
					}
				});
				RMKSearchValue.addTextChangedListener(RMKTextWatcher);
				RMKSearchValue.requestFocus();
			}
		}
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}

	/**
	 * Linear search by ID; null when no loco has it.
	 */
	private Lokomotive SearchLoco(int ID)
	{
		for (int i = 0; i < LokList.size(); i++)
		{
			if (LokList.get(i).ID == ID)
				return LokList.get(i);
		}
		return null;
	}

	/**
	 * Asks for the first loco that has no picture file and no pending request, and marks it; the
	 * Stream handler calls this again when that picture arrives.
	 */
	private void RequestNextLokPicture()
	{
		for (int i = 0; i < LokList.size(); i++)
		{
			if (!LokList.get(i).PictureRequested)
			{
				if (!LokList.get(i).PictureFileExists)
				{
					LokList.get(i).PictureRequested = true;
					sendMessage("[Command LokPicture "
							+ LokList.get(i).ID + ";100;40]");
					return;
				}
			}
		}
	}

	/**
	 * Selects the loco with the given ID; an ID of 0 or less, or one not in the list, leaves the
	 * selection as it is and returns false.
	 */
	public boolean SetID(long ID)
	{
		int LokIndex = -1;
		if (ID > 0)
		{
			for (int i = 0; i < LokList.size(); i++)
			{
				if (LokList.get(i).ID == ID)
				{
					LokIndex = i;
					break;
				}
			}
		}
		if (LokIndex > -1)
		{
			LokAuswahl.setSelection(LokIndex, true);
			LokAuswahl.invalidate();
			return true;
		}
		return false;
	}

	/**
	 * Sorts the switch list in place and refreshes its adapter.
	 */
	public void SortKeyBList()
	{
		if (KeyBlistSortMethod == 0)
		{
			Collections.sort(KeyBList, new Comparator<Object>()
			{
				public int compare(Object o1, Object o2)
				{
					return (((Magnetartikel) o1).getSort2()
							.compareTo(((Magnetartikel) o2).getSort2()));
				}
			});
		} else
		{
			Collections.sort(KeyBList, new Comparator<Object>()
			{
				public int compare(Object o1, Object o2)
				{
					return (((Magnetartikel) o1).getSort1()
							.compareTo(((Magnetartikel) o2).getSort1()));
				}
			});
		}
		KeyBListAdapter.notifyDataSetChanged();
	}

	public void SortLokList()
	{
		if (LokSort == 0)
		{
			Collections.sort(LokList, new Comparator<Object>()
			{
				public int compare(Object o1, Object o2)
				{
					// signum of the difference gives -1, 0 or 1. Example: IDs 12 and 30 give -1.
					return Integer.signum(((Lokomotive) o1).ID - ((Lokomotive) o2).ID);
				}
			});
		} else if (LokSort == 1)
		{
			// Before the descriptions have arrived the list keeps its current order.
			if (BeschreibungenLoaded)
			{
				Collections.sort(LokList, new Comparator<Object>()
				{
					public int compare(Object o1, Object o2)
					{
						return ((Lokomotive) o1).Beschreibung.compareTo(((Lokomotive) o2).Beschreibung);
					}
				});
			}
		} else if (LokSort == 2)
		{
			Collections.sort(LokList, new Comparator<Object>()
			{
				public int compare(Object o1, Object o2)
				{
					return ((Lokomotive) o1).Name.compareTo(((Lokomotive) o2).Name);
				}
			});
		} else
		{
			Collections.sort(LokList, new Comparator<Object>()
			{
				public int compare(Object o1, Object o2)
				{
					return Integer.signum(((Lokomotive) o1).DNr - ((Lokomotive) o2).DNr);
				}
			});
		}
		KeyBListAdapter.notifyDataSetChanged();
	}

	/**
	 * Writes the same five settings as the OK button of the settings dialog.
	 */
	private void SaveSettingsWDP()
	{
		SharedPreferences WDP = MelneTia.this.getSharedPreferences("WDPRemote", MODE_PRIVATE);
		SharedPreferences.Editor editor = WDP.edit();
		editor.putInt("Standby", StandbyModus);
		editor.putInt("MaSort", KeyBlistSortMethod);
		editor.putInt("LokSort", LokSort);
		editor.putBoolean("Vibrate", vibrate);
		editor.putBoolean("VolKeys", volKeys);
		editor.commit();
	}

	/**
	 * Any held wake lock is released first, so at most one is held; onPause, onStop and onDestroy
	 * release it and onResume takes it again.
	 */
	private void SetWakeLock()
	{
		if (wl != null)
		{
			wl.release();
			wl = null;
		}
		switch (StandbyModus)
		{
			case 1:
				wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myapp:WDPRemote");
				break;
			case 2:
				wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "myapp:WDPRemote");
				break;
			case 3:
				wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "myapp:WDPRemote");
				break;
			case 4:
				wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "myapp:WDPRemote");
				break;
			default:
				wl = null;
				break;
		}
		if (wl != null)
			wl.acquire();
	}

	/**
	 * A horizontal drag of half the view's width moves one window of modules; otherwise a vertical
	 * drag of an eighth of its height moves one module. Dragging left or up moves to higher
	 * modules.
	 */
	class MyRMKTouchListener implements OnTouchListener
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_MOVE:
					if (!RMKScroll)
						break;
					// Example: width 400 and 4 modules shown: dragging 200 px left gives -1 times
					// 4, so the start rises by 4.
					int modificator = (int) ((event.getX() - RMKStartX) / (RMKs.getWidth() / 2)) * RMKs.getModulzahl();
					if (modificator == 0)
					{
						modificator = (int) ((event.getY() - RMKStartY) / (RMKs.getHeight() / 8));
					}
					if (modificator != 0)
					{
						int NewModul = RMKs.getStartModul() - modificator;
						if (NewModul < 1)
							NewModul = 1;
						// The start stays within 1 and 249 minus the window size, as for the
						// paging buttons, and the drag origin moves only after a change.
						if (NewModul > 249 - RMKs.getModulzahl())
							NewModul = 249 - RMKs.getModulzahl();
						if (NewModul != RMKs.getStartModul())
						{
							RMKs.setStartModul(NewModul);
							sendMessage("[Command RMKSelect " + RMKs.getStartModul() + ";" + RMKs.getModulzahl() + "]");
							RMKStartX = event.getX();
							RMKStartY = event.getY();
						}
					}
					break;
				case MotionEvent.ACTION_DOWN:
					RMKScroll = true;
					RMKStartX = event.getX();
					RMKStartY = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					RMKScroll = false;
					break;
			}
			return true;
		}
	}

	/**
	 * Maps a touch on the tacho to a target speed: the dial covers 264 degrees, and the angle from
	 * the zero mark is scaled to TachoMax and converted by SpeedtoG.
	 */
	private double TachoKlickToG(double x, double y)
	{
		double Penalty = 0;
		// Coordinates become relative to the centre with y pointing up.
		x = x - Tacho.getWidth() / 2;
		y = Tacho.getHeight() / 2 - y;
		// The angle in degrees, shifted by 42; the left half adds 180. The code uses 3.1415 for
		// pi.
		if (x != 0)
			Penalty = 42 + 180 * Math.atan(y / x) / 3.1415;
		else
			Penalty = 42 + 90;
		if (x < 0)
			Penalty = Penalty + 180;
		// Counting from the other end puts zero at 42 degrees below the left horizontal. Example:
		// a tap straight to the right gives 222, one straight up 132, half the scale.
		Penalty = 264 - Penalty;
		if (Penalty < 0)
			Penalty = 0;
		if (Penalty > 264)
			Penalty = 264;
		// Example: 132 of 264 with TachoMax 200 gives 100 before conversion.
		Penalty = Penalty * Tacho.TachoMax / 264d;
		return CurrentLoco.SpeedtoG(Penalty);
	}

	/**
	 * Sets the target to zero on every display and the hardware throttle, then sends LokStop
	 * rather than LokSpeed.
	 */
	private void StopLoco()
	{
		if (CurrentLoco != null)
		{
			CurrentLoco.SollG = 0;
			CurrentLoco.SollV = 0;
			CurrentLoco.AddSollGSend(CurrentLoco.SollG);
			Tacho.SetTacho(Math.round(CurrentLoco.IstV), 0, CurrentLoco.SollG);
			Tracker.setValue(0);
			if (runsOnMc2)
				mThrottleFragment.moveThrottle(0);
			HIndicatorSoll.setValue(0);
			sendMessage("[Command LokStop " + CurrentLoco.ID + "]");
		}
	}


	/**
	 * Flips the function that the button's funcIndex names, in the loco's functions or its FD
	 * functions, and shows the new state at once; FD buttons act only when FDDNr is above 0.
	 */
	private void ToggleLocoFunction(int index)
	{
		if (CurrentLoco != null)
		{
			if (!LokF[index].FD)
			{
				if (CurrentLoco.LokFunktionen[LokF[index].funcIndex].equals("0"))
				{
					LokF[index].SetFunktion("1");
					sendMessage("[Command LokFunction " + CurrentLoco.ID + ";" + LokF[index].funcIndex + ";1]");
				} else
				{
					LokF[index].SetFunktion("0");
					sendMessage("[Command LokFunction " + CurrentLoco.ID + ";" + LokF[index].funcIndex + ";0]");
				}
			} else
			{
				if (CurrentLoco.FDDNr > 0)
				{
					if (CurrentLoco.FDFunktionen[LokF[index].funcIndex].equals("0"))
					{
						LokF[index].SetFunktion("1");
						sendMessage("[Command FDFunction " + CurrentLoco.ID + ";" + LokF[index].funcIndex + ";1]");
					} else
					{
						LokF[index].SetFunktion("0");
						sendMessage("[Command FDFunction " + CurrentLoco.ID + ";" + LokF[index].funcIndex + ";0]");
					}
				}
			}
		}
	}

	/**
	 * The loco is set to zero speed on every display before the direction is flipped; only
	 * LokDirection is sent, with no separate speed command.
	 */
	private void TurnLoco()
	{
		if (CurrentLoco != null)
		{
			hapFeedback();
			CurrentLoco.SollG = 0;
			CurrentLoco.SollV = 0;
			CurrentLoco.AddSollGSend(CurrentLoco.SollG);
			Tacho.SetTacho(Math.round(CurrentLoco.IstV), 0, CurrentLoco.SollG);
			Tracker.setValue(0);
			if (runsOnMc2)
				mThrottleFragment.moveThrottle(0);
			HIndicatorSoll.setValue(0);
			if (CurrentLoco.LokRichtung)
			{
				sendMessage("[Command LokDirection " + CurrentLoco.ID + ";r]");
				CurrentLoco.LokRichtung = false;
				Richtung.SetRichtung("r");
			} else
			{
				sendMessage("[Command LokDirection " + CurrentLoco.ID + ";f]");
				CurrentLoco.LokRichtung = true;
				Richtung.SetRichtung("f");
			}
			Tacho.setVMax(CurrentLoco.VMax());
		}
	}

	/**
	 * Maps a touch on the track bar to 0..1000, with a margin of 21 dp at each end. Example:
	 * densityDpi 320 gives 42 px margins; on a 600 px bar, x 321 gives 279000 / 516 = 540.
	 */
	private void TrackerKlick(double x, double y)
	{
		double Penalty;
		if (x <= metrics.densityDpi * 21 / 160)
			Penalty = 0;
		else if (x >= Tracker.getWidth() - metrics.densityDpi * 21 / 160)
			Penalty = 1000;
		else
			Penalty = (x - metrics.densityDpi * 21 / 160) * 1000 / (Tracker.getWidth() - metrics.densityDpi * 42 / 160);
		if (Penalty > 1000)
			Penalty = 1000;
		if (Penalty < 0)
			Penalty = 0;
		// Only updates the displays and the throttle; TrackerTouchListener sends the speed on
		// release.
		CurrentLoco.SollG = (int) Penalty;
		HIndicatorSoll.setValue(CurrentLoco.SollG);
		Tracker.setValue(CurrentLoco.SollG);
		if (runsOnMc2)
		{
			mThrottleFragment.moveThrottle(mThrottleScale.stepToPosition(CurrentLoco.SollG / 5));
		}
		CurrentLoco.SollV = CurrentLoco.GtoSpeed(CurrentLoco.SollG);
		Tacho.SetTacho(Math.round(CurrentLoco.IstV), Math.round(CurrentLoco.SollV), CurrentLoco.SollG);
	}

	/**
	 * Posted so the selection is made after the list view has taken in the new entries.
	 */
	private void gotoToLastLog()
	{
		final Runnable r = new Runnable()
		{
			public void run()
			{
				logListView.setSelection(logListView.getCount() - 1);
			}
		};
		logListView.post(r);
	}

	/**
	 * The token of the loco search field identifies the activity's window, so this hides the
	 * keyboard opened by any of the search fields.
	 */
	private void hideInput()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(LokSearchValue.getWindowToken(), 0);
	}

	/**
	 * Like TrackerKlick: updates the displays and the throttle but sends nothing.
	 */
	private void TachoKlick(double x, double y)
	{
		double Penalty = TachoKlickToG(x, y);
		CurrentLoco.SollG = (int) Penalty;
		HIndicatorSoll.setValue(CurrentLoco.SollG);
		Tracker.setValue(CurrentLoco.SollG);
		if (runsOnMc2)
		{
			mThrottleFragment.moveThrottle(mThrottleScale.stepToPosition(CurrentLoco.SollG / 5));
		}
		CurrentLoco.SollV = CurrentLoco.GtoSpeed(CurrentLoco.SollG);
		Tacho.SetTacho(Math.round(CurrentLoco.IstV), Math.round(CurrentLoco.SollV), CurrentLoco.SollG);
	}

	/**
	 * Down and move only update the displays; the speed is sent once on release, together with
	 * AddSollGSend.
	 */
	class MyTachoTouchListener implements OnTouchListener
	{

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (CurrentLoco == null)
				return true;
			switch (event.getAction())
			{
				case MotionEvent.ACTION_MOVE:
					TachoKlick(event.getX(), event.getY());
					break;
				case MotionEvent.ACTION_DOWN:
					TachoKlick(event.getX(), event.getY());
					break;
				case MotionEvent.ACTION_UP:
					TachoKlick(event.getX(), event.getY());
					sendMessage("[Command LokSpeed " + CurrentLoco.ID + ";" + CurrentLoco.SollG + "]");
					CurrentLoco.AddSollGSend(CurrentLoco.SollG);
					break;
			}
			return true;
		}
	}

	class TrackerTouchListener implements OnTouchListener
	{

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (CurrentLoco == null)
				return true;
			switch (event.getAction())
			{
				case MotionEvent.ACTION_MOVE:
					TrackerKlick(event.getX(), event.getY());
					break;
				case MotionEvent.ACTION_DOWN:
					TrackerKlick(event.getX(), event.getY());
					break;
				case MotionEvent.ACTION_UP:
					TrackerKlick(event.getX(), event.getY());
					sendMessage("[Command LokSpeed " + CurrentLoco.ID + ";" + CurrentLoco.SollG + "]");
					CurrentLoco.AddSollGSend(CurrentLoco.SollG);
					break;
			}
			return true;
		}

	}

	@Override
	public void onClick(View v)
	{
	}

	/**
	 * Waits one second away from the UI thread, then restarts the load sequence on the UI thread
	 * with the info lines sent again.
	 */
	class ConnectThread extends Thread
	{
		@Override
		public void run()
		{
			super.run();
			try
			{
				sleep(1000);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			StopGo.post(new Runnable()
			{
				@Override
				public void run()
				{
					InfoSent = false;
					checkNextLoadStep();
				}

			});
		}
	}

	/**
	 * Reads the socket with available() and readFully, collects text in Message, and cuts one
	 * "[msg what param]" frame from it per loop pass. Each frame is posted to the UI thread for
	 * ProcessMessage.
	 */
	class EchoThread extends Thread
	{
		private DataInputStream in;
		/**
		 * Never cleared, so the loop ends only through killme.
		 */
		boolean running = false;
		boolean killme = false;
		/**
		 * Unparsed text left from earlier reads; frames may arrive split or several in one read.
		 */
		String Message = "";

		EchoThread(DataInputStream in)
		{
			this.in = in;
			running = true;
		}

		public void cancelMe()
		{
			killme = true;
		}

		/**
		 * Returns null when nothing is waiting and no text is buffered, and "" when text is
		 * buffered, so the loop parses the next buffered frame without waiting for new data.
		 */
		String readLine(DataInputStream In, int Waitatleast) throws Exception
		{
			if (killme)
				return null;
			// The 1 ms sleep keeps the polling loop from spinning.
			sleep(1);
			int len = In.available();
			if (len == 0)
			{
				if (Waitatleast > 0)
					return "";
				return null;
			}
			String Line = "";
			while (len > 0)
			{
				byte[] chunk = new byte[len];
				In.readFully(chunk, 0, len);
				Line = Line + new String(chunk);
				len = In.available();
			}
			if (Line.equals(""))
				return null;
			return Line;
		}

		public void run()
		{
			String m;
			while (running)
			{
				try
				{
					if (killme)
						return;
					// The buffer length is passed so buffered frames keep the loop parsing.
					m = readLine(in, Message.length());
					if ((m == null) || killme)
						continue;
					Message += m;

					// Example: "[Event LokState 12;f;0]" gives msg "Event", what "LokState", param
					// "12;f;0"; "[Reply Go]" gives what "Go" with an empty param.
					int start = Message.indexOf("[");
					if (start >= 0)
					{
						int ende = Message.indexOf("]", start);
						int msgend = Message.indexOf(" ", start);
						// Without both a closing bracket and a space the frame is incomplete and
						// waits for more data.
						if (ende > 0 && msgend > 0)
						{
							final String msg = Message.substring(start + 1, msgend);
							int midend = Message.indexOf(" ", msgend + 1);
							if (midend > 0)
							{
								if (ende > midend)
								{
									final String what = Message.substring(msgend + 1, midend);
									final String param = Message.substring(midend + 1, ende);
									StopGo.post(new Runnable()
									{
										public void run()
										{
											ProcessMessage(msg, what, param);
										}
									});
								} else
								{
									final String what = Message.substring(msgend + 1, ende);
									StopGo.post(new Runnable()
									{
										public void run()
										{
											ProcessMessage(msg, what, "");
										}
									});
								}
							} else if (ende > msgend)
							{
								final String what = Message.substring(msgend + 1, ende);
								StopGo.post(new Runnable()
								{
									public void run()
									{
										ProcessMessage(msg, what, "");
									}
								});
							}
							// Everything up to and including the closing bracket leaves the
							// buffer, together with any text before the opening one.
							Message = Message.substring(ende + 1);
						}
					}
				} catch (SocketTimeoutException s)
				{
					if (killme)
						break;
				} catch (IOException e)
				{
					e.printStackTrace();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A newly selected loco hides all function buttons until its LokInfo arrives, and asks for its
	 * info and state, plus its FD state when FDDNr is above 0.
	 */
	class MyOnItemSelectedListener implements OnItemSelectedListener
	{

		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		{
			CurrentLoco = (Lokomotive) parent.getItemAtPosition(pos);
			CurrentLoco.ClearSollGSend();
			sendMessage("[Command LokInfo " + CurrentLoco.ID + "]");
			sendMessage("[Command LokState " + CurrentLoco.ID + "]");

			for (int i = 0; i <= 33; i++)
			{
				LokF[i].setVisibility(View.INVISIBLE);
			}
			if (CurrentLoco.FDDNr > 0)
				sendMessage("[Command FDState " + CurrentLoco.ID + "]");
		}

		public void onNothingSelected(AdapterView<?> parent)
		{
			CurrentLoco = null;
		}

	}

	/**
	 * Redraws the plan only when an update touched the visible range, then queues itself again
	 * after 300 ms; onStop removes it and a reconnect starts it again.
	 */
	private Runnable mUpdateTimeTask = new Runnable()
	{
		public void run()
		{
			if (screenUpdate)
				myPlan.invalidate();
			screenUpdate = false;
			mHandler.postDelayed(this, 300);
		}
	};
}
