package com.jalrolia.bluetooth.printer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quarara.jalrolia.R;
import com.jalrolia.utils.DebugUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Lists the paired Bluetooth devices. Picking one opens a serial (SPP) socket to it, kept for
 * getSocket, and closes the screen.
 */
public class DeviceListActivity extends Activity {

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * null until a connection succeeds.
	 */
	private static volatile BluetoothSocket mSocket;

	private List<BluetoothDevice> dispositivos = new ArrayList<BluetoothDevice>();

	public static BluetoothSocket getSocket() {
		return mSocket;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		// Without a Bluetooth adapter the list stays empty.
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null) {
			for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
				dispositivos.add(device);
				adapter.add(device.getName() + "\n" + device.getAddress());
			}
		}

		ListView lvDevices = (ListView) findViewById(R.id.listView_devices);
		lvDevices.setAdapter(adapter);
		lvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// One connection at a time.
				parent.setEnabled(false);
				conecta(dispositivos.get(position));
			}
		});
	}

	/**
	 * Connects off the UI thread, because connect blocks; the screen closes either way.
	 */
	private void conecta(final BluetoothDevice device) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				BluetoothSocket socket = null;
				try {
					socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
					socket.connect();
					mSocket = socket;
				} catch (IOException e) {
					DebugUtil.log(e);
					if (socket != null) {
						try {
							socket.close();
						} catch (IOException e1) {
							DebugUtil.log(e1);
						}
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
			}
		}).start();
	}
}
