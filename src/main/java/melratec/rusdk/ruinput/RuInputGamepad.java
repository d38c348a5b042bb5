/*
 * Tracks joystick-class input devices, hands them out to callers by device id, and reports their
 * axes, names and rumble ability. UpdateGamepadsAvailable drives discovery through updateBySource,
 * which marks every tracked entry disconnected, re-marks or adds each device whose sources match,
 * and then drops the rest. New entries get their axis arrays from discoverJoystickInfo.
 * AssignUnusedDevice then claims the first unclaimed entry and returns its id, which the Get*
 * queries and UpdateGamepadVibration use to find the entry again. All methods share m_devices, so
 * queries only see devices found by the latest refresh.
 */
package melratec.rusdk.ruinput;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;
import android.view.InputDevice;
import android.view.InputDevice.MotionRange;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.List;
import java.util.Vector;

public class RuInputGamepad {
	
	/**
	 * Entries persist across refreshes until their device is no longer reported, and entries with
	 * axes of the scanned source sit at the front.
	 */
	public Vector<RuInputGamepadDevice> m_devices = new Vector<RuInputGamepadDevice>();	// List of connects/connected devices.
	/**
	 * Set only by the constructor; when it is false, UpdateGamepadsAvailable skips discovery and
	 * returns 0.
	 */
	public boolean m_bInterfaceAvailable = false;
	
	/**
	 * Per-device state; the three axis arrays are parallel, so position k in each describes the
	 * same axis.
	 */
	public class RuInputGamepadDevice {
		/**
		 * Set by AssignUnusedDevice and never cleared here, so an entry stays claimed until it is
		 * removed on disconnect.
		 */
		public boolean m_bInUse = false;
		/**
		 * Cleared for all entries at the start of updateBySource and set again for each device
		 * still reported; entries left false are removed.
		 */
		public boolean m_bConnected = false;
		/**
		 * True only on API 31 or later when the device's VibratorManager reports at least two
		 * vibrators, which is what UpdateGamepadVibration needs.
		 */
		public boolean m_bCanVibrate = false;
		public InputDevice m_device = null;	
		public int[] m_gamepadAxisIndices = null;
		public float[] m_gamepadAxisMinVals = null;
		public float[] m_gamepadAxisMaxVals = null;
	}
	
	public RuInputGamepad() {
		
		m_bInterfaceAvailable = false;
	
		// Check that the input device interface is available
		try {
			// getMethod throws instead of returning null when the method is missing, so reaching
			// the assignment means the method exists.
			if (KeyEvent.class.getMethod("keyCodeToString", new Class[] {int.class}) != null ) {
				m_bInterfaceAvailable = true;
			}
		}
		catch (NoSuchMethodException e) {
			m_bInterfaceAvailable = false;
		}		
	}
	
	/**
	 * Claims the first unclaimed entry in list order and returns its device id; index only appears
	 * in the log. Returns -1 when the list is empty or every entry is claimed.
	 */
	public int AssignUnusedDevice(int index) {
		for (int i=0; i<m_devices.size(); i++) {
			if (m_devices.elementAt(i).m_bInUse == false) {
				m_devices.elementAt(i).m_bInUse = true;
				Log.d("RuInputGamepad", "Assigning gamepad to RuGamepadIndex: " + index + " Name: " + m_devices.elementAt(i).m_device.getName());
				return m_devices.elementAt(i).m_device.getId();
			}
		}
		return -1;
	}

	// These match indicies assigned from discoverJoystickInfo/RuInputGamepadDevice
	public int[] GetAxisIndices(int id) {
		// Linear search by device id that returns the array held by the entry, or null when no
		// tracked device has this id; the other per-id getters follow the same pattern.
		for (int i=0; i<m_devices.size(); i++) {
			if (m_devices.elementAt(i).m_device.getId() == id) {
				return m_devices.elementAt(i).m_gamepadAxisIndices;
			}
		}
		return null;
	}

	public float[] GetAxisMaxes(int id) {
		for (int i=0; i<m_devices.size(); i++) {
			if (m_devices.elementAt(i).m_device.getId() == id) {
				return m_devices.elementAt(i).m_gamepadAxisMaxVals;
			}
		}
		return null;
	}

	public float[] GetAxisMins(int id) {
		for (int i=0; i<m_devices.size(); i++) {
			if (m_devices.elementAt(i).m_device.getId() == id) {
				return m_devices.elementAt(i).m_gamepadAxisMinVals;
			}
		}
		return null;
	}

	/**
	 * Returns false both for an unknown id and for a device without two vibrators.
	 */
	public boolean GetDeviceCanVibrate(int id) {
		for (int i=0; i<m_devices.size(); i++) {
			if (m_devices.elementAt(i).m_device.getId() == id) {
				return m_devices.elementAt(i).m_bCanVibrate;
			}
		}
		return false;
	}
	
	public boolean GetDeviceExists(int id) {
		for (int i=0; i<m_devices.size(); i++) {
			if (m_devices.elementAt(i).m_device.getId() == id) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Keeps scanning after a match, so the last matching entry's name wins; an unknown id yields
	 * the empty string.
	 */
	public String GetDeviceName(int id) {
		String deviceName = "";
		for (int i=0; i<m_devices.size(); i++) {
			if (m_devices.elementAt(i).m_device.getId() == id) {
				deviceName = m_devices.elementAt(i).m_device.getName();
			}
		}
		return deviceName;
	}

	public boolean GetKeyboardConnected(Context ctx) {
		if (ctx != null) {
			// Reads the keyboard type from the current configuration, not the tracked device list;
			// a null context reports no keyboard.
			return (ctx.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS);
		}
		return false;
	}
	
	public boolean UpdateGamepadVibration(int id,float LeftFreq, float LeftAmp, float RightFreq, float RightAmp) {
		
		// Returns false for an unknown id, below API 31, when the entry cannot vibrate, or when
		// fewer than two vibrator ids are reported.
		for (int i=0; i<m_devices.size(); i++) {
			if (m_devices.elementAt(i).m_device.getId() == id) {
				RuInputGamepadDevice device = m_devices.elementAt(i);
				
				boolean bVibrated = false;
				if (device.m_bCanVibrate == true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ){
					VibratorManager mgr = device.m_device.getVibratorManager();	
					if (mgr != null) {
						int[] indexes = mgr.getVibratorIds();
						if (indexes.length >=2) {
							// The first two vibrator ids are used as the left and right motors.
							Vibrator vibLeft = mgr.getVibrator(indexes[0]);
							Vibrator vibRight = mgr.getVibrator(indexes[1]);							
							UpdateVibrator(vibRight, RightFreq, RightAmp);
							UpdateVibrator(vibLeft, LeftFreq, LeftAmp);
							
							bVibrated = true;
						}
					}
				}
				return bVibrated;
			}
				
		}
		return false;
	}
	
	// Returns 0 if the input device interface is not available
	public int UpdateGamepadsAvailable() {
		// Counts unclaimed entries after the refresh; claimed devices that stay connected are not
		// counted, and disconnected ones are already gone from the list.
		int count = 0;
		if (m_bInterfaceAvailable) {
			updateBySource(InputDevice.SOURCE_JOYSTICK);
			for (int i=0; i<m_devices.size(); i++) {
				if (!m_devices.elementAt(i).m_bInUse) count++;
			}
		}
		return count;
	}

	/**
	 * Each call plays one 100 ms pulse, so sustained rumble depends on repeated calls. Amplitude
	 * is scaled into 1..255: Amp 0.5 gives (int)127.5 = 127, Amp 2.0 gives 510 clamped to 255, and
	 * Amp 0.001 gives 0 raised to 1. An Amp of 0 or below cancels instead.
	 */
	public void UpdateVibrator(Vibrator vibrator, float Freq, float Amp){
		
		int Intensity = 0;
		
		if (Amp > 0) {
			Intensity = (int)(Amp*VibrationEffect.MAX_AMPLITUDE);
			Intensity = Math.min(VibrationEffect.MAX_AMPLITUDE, Intensity);
			Intensity = Math.max(1, Intensity);
			vibrator.vibrate(VibrationEffect.createOneShot(100, Intensity));
		}
		else {
			vibrator.cancel();
		}
	}
	
	// Helper functions
	
	public String discoverJoystickInfo(RuInputGamepadDevice info, int SrcType) {
		// Makes two passes over the motion ranges: the first logs every axis and counts those
		// whose source equals SrcType, and the second fills arrays sized by that count. Example: X
		// and Y from the joystick plus one axis from another source give arrays of length 2
		// holding X and Y.
		String s = "";
		
		// Filter for what we want
		List<MotionRange> ranges = info.m_device.getMotionRanges();		
		s += "\tAxes:\n";
		int AxisCount = 0;
		for(MotionRange mr : ranges)
		{
			// This is exact equality, not a bit test, so a range that reports a combined source is
			// skipped.
			boolean bAssigned = mr.getSource() == SrcType;
			
        	s += "\t\t" + MotionEvent.axisToString(mr.getAxis()) + ", Src: " + mr.getSource() + ", Range: [" + mr.getMin() + ", " + mr.getMax() + "]" + (bAssigned ? "" : " - Ignored") + "\n";
            if (bAssigned) {
            	AxisCount++;
            }
		}
		
		s += "\tNum useful axes found " + AxisCount + "\n";
		
		// Create Arrays
		info.m_gamepadAxisIndices = new int[AxisCount];
		info.m_gamepadAxisMinVals = new float[AxisCount];
		info.m_gamepadAxisMaxVals = new float[AxisCount];
	
		// Reset so the second pass can use it as the write position.
		AxisCount = 0;
		for(MotionRange mr : ranges)
		{
			if (mr.getSource() == SrcType) {
				info.m_gamepadAxisIndices[AxisCount] = mr.getAxis();
				info.m_gamepadAxisMinVals[AxisCount] = mr.getMin();
				info.m_gamepadAxisMaxVals[AxisCount] = mr.getMax();
				AxisCount++;
			}
		}

		// Returns only log text; the usable result is left in the arrays on info.
		return s;
        
	}
	
	// For now we assume 1 device can only have 1 source of interest.
	public void updateBySource(int SrcType) {

		// Invalidate current devices
		for (int i=0; i<m_devices.size(); i++) {
			// Mark phase: any entry not found again below is removed by the sweep at the end.
			m_devices.elementAt(i).m_bConnected = false;
		}
		
		int[] deviceIds = InputDevice.getDeviceIds();
		for (int n=0; n<deviceIds.length; n++) {
			InputDevice dev = InputDevice.getDevice(deviceIds[n]);
			if (dev == null) {
				// Disconnected since the id list was read
				continue;
			}
			
			// Strip the source class bits, keep only the source type bits
			int sources = dev.getSources() & ~InputDevice.SOURCE_CLASS_MASK;
			
			// A device matches if it shares any source-type bit with SrcType, which is looser than
			// the exact per-axis match in discoverJoystickInfo.
			if ((SrcType & sources) != 0) {
				// Confirm exists in device info array
				RuInputGamepadDevice gp = null;
				for (int i=0; i < m_devices.size() && gp == null; i++) {
					if (m_devices.elementAt(i).m_device.getId() == dev.getId()) {
						gp = m_devices.elementAt(i);
						// Stores the current InputDevice object for this id while keeping the
						// entry's claim, vibration flag and axis data.
						gp.m_device = dev;
						gp.m_bConnected = true;
					}
				}
				
				if (gp == null) {
					// inserted, create device info
					gp = new RuInputGamepadDevice();
					gp.m_device = dev;
					gp.m_bConnected = true;
					gp.m_bCanVibrate = false;
					// Per-device VibratorManager needs API 31; below that the device is recorded
					// as unable to vibrate.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ){
						VibratorManager mgr = dev.getVibratorManager();
						if (mgr != null) {
							gp.m_bCanVibrate = mgr.getVibratorIds().length >= 2;
						}
					}
					String s = "Found joystick (src: " + sources + ") : " + dev.getName() + ", ID: " + dev.getId() + " CanVibrate: " + gp.m_bCanVibrate + "\n";
					s += discoverJoystickInfo(gp,SrcType);
					Log.d("RuInputGamepad", s);
					// Insert at top if it has an axis of the requested source, otherwise insert at bottom
					boolean bHasSourceAxis = false;
					List<MotionRange> ranges = gp.m_device.getMotionRanges();
					for(MotionRange mr : ranges)
			        {
						if (mr.getSource() == SrcType) {
							bHasSourceAxis = true;
							break;
						}
			        }
					// AssignUnusedDevice scans from index 0, so putting devices with matching axes
					// at the front makes them the first claimed.
					if (bHasSourceAxis) {
						m_devices.insertElementAt(gp,0);
					}
					else {
						m_devices.add(gp);
					}					
				}
			}
		}
		
		// Dump information that have not been found
		for (int i=0; i<m_devices.size(); ) {
			// Sweep phase: the index advances only when nothing is removed, because remove shifts
			// the next entry into position i.
			if (m_devices.elementAt(i).m_bConnected == false) {
				Log.d("RuInputGamepad", "Disconneced Device: " + m_devices.elementAt(i).m_device.getName() + "\n");
				m_devices.remove(i);
			}
			else {
				i++;
			}
		}
	}
	
}
