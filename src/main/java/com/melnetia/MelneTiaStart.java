/*
 * Start screen that collects a host address, a port and a plan option. It restores them from the
 * private preferences file WDPRemote in onCreate and writes them back in onStop, so the last typed
 * values return on the next launch. Pressing the button launches the MelneTia activity with the
 * three values as intent extras, after an optional short vibration. A text view lists the device's
 * own non-loopback addresses. Every other lifecycle override only calls the superclass.
 */
package com.melnetia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import eu.esu.mobilecontrol2.sdk.MobileControl2;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class MelneTiaStart extends AppCompatActivity implements View.OnClickListener {
    Button Verbinden = null;
	EditText IP = null;
	EditText Port = null;
	TextView ipInfo = null;
	/**
	 * Read once from the Vibrate preference in onCreate; hapFeedback vibrates only while it is
	 * true.
	 */
	boolean vibrate = false;
	CheckBox myPlanEnabled = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Eula.show(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.start);
        
        Verbinden = (Button) findViewById(R.id.cmdVerbinden);
        IP = (EditText) findViewById(R.id.txtIP);
        Port = (EditText) findViewById(R.id.txtPort);
        ipInfo = (TextView) findViewById(R.id.infoIP);
        myPlanEnabled = (CheckBox) findViewById(R.id.chkPlan);
		ipInfo.setText(this.getLocalIpAddresses());
		SharedPreferences prefs = this.getSharedPreferences("WDPRemote", Context.MODE_PRIVATE);
		MobileControl2.isMobileControl2();
		// The defaults apply only while a key has never been saved; after that, the values stored
		// by onStop are used.
		IP.setText(prefs.getString("IP", "192.168.0.1"));
		Port.setText(prefs.getString("Port", "15209"));
		myPlanEnabled.setChecked(prefs.getBoolean("PlanEnabled", true));
		vibrate=prefs.getBoolean("Vibrate", false);

        // Work happens on ACTION_DOWN rather than on a click, and returning true consumes every
        // event, so the button's own click handling never runs; the pressed state is set and
        // cleared by hand to keep its visual feedback.
        Verbinden.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_UP) v.setPressed(false);
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
					hapFeedback();
					Intent i = new Intent();
					i.setClassName("com.melnetia", "com.melnetia.MelneTia");
					i.putExtra("com.melnetia.IP", IP.getText().toString());
					i.putExtra("com.melnetia.Port", Port.getText().toString());
					i.putExtra("com.melnetia.PlanEnabled", myPlanEnabled.isChecked());
					// The plan box is disabled from the first launch on, and nothing in this class
					// enables it again.
					myPlanEnabled.setEnabled(false);
					MelneTiaStart.this.startActivity(i);
					v.setPressed(true);
				}
				return true;
			}
		});

    }
    
	/**
	 * Vibrates for 50 ms, but only when a vibrator service exists and the Vibrate preference is
	 * set.
	 */
	private void hapFeedback() {
		Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		if (v != null) {
			if (this.vibrate) {
				v.vibrate(50);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		
	}

	@Override
	protected void onStart() {
		super.onStart();
      
	}

	
	@Override
	protected void onStop() {
		super.onStop();
		SharedPreferences prefs = this.getSharedPreferences("WDPRemote", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("IP", IP.getText().toString());
		ed.putString("Port", Port.getText().toString());
		ed.putBoolean("PlanEnabled", myPlanEnabled.isChecked());
		// commit writes synchronously, so the values are stored before onStop returns.
		ed.commit();
		
	}

	/**
	 * Starts from the ipdev resource text and appends each non-loopback address of each interface
	 * on its own line, IPv4 and IPv6 alike; any exception discards the collected text and returns
	 * an empty string.
	 */
	public String getLocalIpAddresses() {
		String er = (String) getResources().getText(R.string.ipdev);
		InetAddress ip = null;
		try {
			Enumeration<NetworkInterface> enumNetworkInterfaces =
			    NetworkInterface.getNetworkInterfaces();
			    while (enumNetworkInterfaces.hasMoreElements()) {
			        NetworkInterface networkInterface = enumNetworkInterfaces
			                .nextElement();
			        Enumeration<InetAddress> enumInetAddress = networkInterface
			                .getInetAddresses();
			        while (enumInetAddress.hasMoreElements()) {
			            ip = enumInetAddress
			                    .nextElement();
			            if (!ip.isLoopbackAddress()) {
			                er += "\n" + ip.getHostAddress().toString();
			            }
			        }
			    }
			} catch (Exception e) {
			er = "";
		}
		return er;
	}

	@Override
	public void onClick(View v) {


	}

}
