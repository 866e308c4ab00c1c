/*
 * Lets the user pick several Wi-Fi SSIDs, or the special entry <any>, and stores them as one
 * string joined by _-_, with <any> alone stored as empty. A click first shows a Loading dialog,
 * registers WifiScanReceiver, switches Wi-Fi on if it was off and starts a scan. The scan-result
 * broadcast, the Cancel button, the back key or saving state each tear that down the same way,
 * turning Wi-Fi back off if it was turned on here. The result or cancel path rebuilds the entry
 * list and opens the normal list dialog, whose listener keeps <any> and specific SSIDs mutually
 * exclusive.
 */
package talreTo.remotePhone;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class ListPreferenceWIFIMultiSelect extends ListPreference {
	/**
	 * One flag per entry, index 0 being <any>; setEntries replaces it with a fresh all-false array
	 * of matching length, so marks never carry over to a new entry list.
	 */
	private boolean[] checkedItems;
	/**
	 * Static, so it is shared by all instances; it rises only when an instance switches Wi-Fi on
	 * for a scan and falls when that instance switches it back off.
	 */
	private static int activeScanCount = 0; // > 0 means rough best guess : a network scan might be active
	public static boolean isScanInProgress() { return activeScanCount > 0; }

	public ListPreferenceWIFIMultiSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
	    if (getEntries() != null)
	        checkedItems = new boolean[getEntries().length];
	    else
	    	checkedItems = new boolean[0];
	}
	
	@Override
	public void setEntries(CharSequence[] entries) {
		super.setEntries(entries);
	    if (entries != null)
	        checkedItems = new boolean[entries.length];
	    else
	    	checkedItems = new boolean[0];
	}
	
	public ListPreferenceWIFIMultiSelect(Context context) {
		this(context, null);
	}
	
	/**
	 * Gives the inner classes a way to reach ListPreference.onClick, which opens the list dialog,
	 * without going through this class's override that would start another scan.
	 */
	private void callSuperOnClick() {
		super.onClick();
	}
	
	private AlertDialog scanDialog;
	private boolean wifiWasDisabled = false;
	private WifiManager wifiManager;
	private class WifiScanReceiver extends BroadcastReceiver {
		public void onReceive(Context c, Intent intent) {
			List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
			List<ScanResult> wifiScanResults = wifiManager.getScanResults();
			// A non-null scanDialog means the scan is still awaited; once cancel or saving state
			// has cleared it, a later broadcast does nothing.
			if (ListPreferenceWIFIMultiSelect.this.scanDialog != null) {
				ListPreferenceWIFIMultiSelect.this.scanDialog.dismiss();
				ListPreferenceWIFIMultiSelect.this.scanDialog = null;
				getContext().unregisterReceiver(ListPreferenceWIFIMultiSelect.this.scanReceiver);
				ListPreferenceWIFIMultiSelect.this.scanReceiver = null;
				// Wi-Fi is switched off again only when this preference switched it on.
				if (wifiWasDisabled) {
	        		activeScanCount--;
	        		wifiWasDisabled = false;
					wifiManager.setWifiEnabled(false);
				}
				// Configured and scanned networks were read before teardown and are merged here
				// with the saved SSIDs into the new list.
				CharSequence[] newEntries = ListPreferenceWIFIMultiSelect.this.buildSsidEntries(wifiConfigurations, wifiScanResults);
	            setEntries(newEntries);
	            setEntryValues(newEntries);
	            callSuperOnClick();
			}
		}
	}

	private WifiScanReceiver scanReceiver;
	/**
	 * Keeps the entries, values and check marks across instance-state saving, since they are built
	 * at run time from a scan rather than from resources.
	 */
	private static class SavedState extends Preference.BaseSavedState {
        public CharSequence[] entries;
        public CharSequence[] entryValues;
        public boolean[] checkedState;
        
        public SavedState(Parcel source) {
            super(source);
            entries = readCharSequences(source);
            entryValues = readCharSequences(source);
            checkedState = readBooleans(source);
        }
        
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            writeCharSequences(dest, entries);
            writeCharSequences(dest, entryValues);
            writeBooleans(dest, checkedState);
        }
        
        public SavedState(Parcelable superState) {
            super(superState);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
            
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        

        /**
         * Reads the format written by writeCharSequences: a length, -1 for null, then one string
         * per item; for example 2, Home, Office gives a two-element array.
         */
        private static CharSequence[] readCharSequences(Parcel in) {
            int size = in.readInt();
            
            if (size < 0) {
            	return null;
            }
            
            CharSequence[] items = new CharSequence[size];
            
            for (int i = 0; i < size; i++) {
                items[i] = in.readString();
            }
            
            return items;
        }

        private static void writeCharSequences(Parcel dest, CharSequence[] val) {
            if (val == null) {
                dest.writeInt(-1);
                return;
            }
            
        	int size = val.length;
            dest.writeInt(size);
            
            for (int i = 0; i < size; i++) {
                // toString stores each item as a plain String, so any styling on a CharSequence is
                // not kept.
                dest.writeString(val[i].toString());
            }
        }

        private static boolean[] readBooleans(Parcel in) {
            int size = in.readInt();
            
            if (size < 0) {
            	return null;
            }
            
            boolean[] items = new boolean[size];
            
            for (int i = 0; i < size; i++) {
                items[i] = in.readInt() != 0;
            }
            
            return items;
        }

        /**
         * Uses the same length prefix and -1 for null as writeCharSequences, with each flag
         * written as the int 1 or 0.
         */
        private static void writeBooleans(Parcel dest, boolean[] val) {
            if (val == null) {
                dest.writeInt(-1);
                return;
            }
            
        	int size = val.length;
            dest.writeInt(size);
            
            for (int i = 0; i < size; i++) {
                dest.writeInt(val[i] ? 1 : 0);
            }
        }
       
    }

	/**
	 * Removes one leading and one trailing quote, since SSIDs may come wrapped in quotes, and
	 * replaces the separator; for example a quoted My_-_Net becomes My___Net. Null passes through
	 * unchanged.
	 */
	public static String stripQuotes(String data)
	{
		String res = data;
		if (res != null) {
			if (res.startsWith("\"")) {
				res = res.substring(1);
			}
			if (res.endsWith("\"")) {
				res = res.substring(0, res.length() - 1);
			}
			// "_-_" separates the saved SSIDs, so it must not appear inside one.
			res = res.replace("_-_", "___");
		}
		return res;
	}
	

	/**
	 * Builds a deduplicated, sorted list from configured networks, scan results and the SSIDs
	 * already saved, so a saved SSID stays selectable when it is out of range or no scan ran;
	 * <any> is then put first. For example configured Home, scanned Office and Home, and saved
	 * Cafe give <any>, Cafe, Home, Office. Empty or null SSIDs are dropped, and either list may be
	 * null.
	 */
	private CharSequence[] buildSsidEntries(List<WifiConfiguration> wifiConfigurations, List<ScanResult> wifiScanResults)
	{
		Vector<String> ssids = new Vector<String>();
		if (wifiConfigurations != null) {
			for (WifiConfiguration wifiConfiguration : wifiConfigurations) {
				String ssid = stripQuotes(wifiConfiguration.SSID);
				if (ssid != null && ssid.length() > 0 && !ssids.contains(ssid)) {
					ssids.add(ssid);
				}
			}
		}
		if (wifiScanResults != null) {
			for (ScanResult scanResult : wifiScanResults) {
				String ssid = stripQuotes(scanResult.SSID);
				if (ssid != null && ssid.length() > 0 && !ssids.contains(ssid)) {
					ssids.add(ssid);
				}
			}
		}
		String[] savedWifiSSids = splitSavedValues(getValue()); 
		if (savedWifiSSids != null) {
			for (String existingSsid : savedWifiSSids) {
				// <any> is skipped here because it is inserted at index 0 after sorting.
				if (existingSsid.equals("<any>"))
					continue;
				if (existingSsid.length() > 0 && !ssids.contains(existingSsid)) {
					ssids.add(existingSsid);
				}
			}
		}
		// Sorting before inserting <any> keeps it at index 0, which the multi-choice listener and
		// onDialogClosed rely on.
		Collections.sort(ssids);
		ssids.add(0, "<any>");
		return ssids.toArray(new CharSequence[ssids.size()]);
	}

	@Override
	protected void onClick() {
		// Ignores clicks while a scan dialog is already showing.
		if (scanDialog != null)
			return;
        if (wifiManager == null) {
            wifiManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        }
        if (wifiManager != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle("Loading");
			builder.setMessage("Scanning Wi-Fi access points...");
			final DialogInterface.OnClickListener cancelScan = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The identity check makes a repeated call for the same dialog a no-op after
					// the first, because scanDialog is cleared on the first call.
					if (ListPreferenceWIFIMultiSelect.this.scanDialog == dialog)
					{
						ListPreferenceWIFIMultiSelect.this.scanDialog = null;
						getContext().unregisterReceiver(ListPreferenceWIFIMultiSelect.this.scanReceiver);
						ListPreferenceWIFIMultiSelect.this.scanReceiver = null;
						if (wifiWasDisabled) {
							activeScanCount--;
							wifiWasDisabled = false;
							wifiManager.setWifiEnabled(false);
						}
						CharSequence[] newEntries = ListPreferenceWIFIMultiSelect.this.buildSsidEntries(null, null); // Using saved values only
			            setEntries(newEntries);
			            setEntryValues(newEntries);
			            callSuperOnClick();
					}
				}
			};
			builder.setNegativeButton("Cancel", cancelScan);
			// the back key ends the scan as the Cancel button does
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cancelScan.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
				}
			});
			scanDialog = builder.create();
			// The receiver is registered before the scan starts so that the result broadcast is
			// not missed.
			scanReceiver = new WifiScanReceiver();
	        getContext().registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			scanDialog.show();
			// Wi-Fi must be on to scan; the flag and the static count record that this instance
			// turned it on, for the teardown paths to undo.
			if (!wifiManager.isWifiEnabled()) {
				wifiWasDisabled = true;
				activeScanCount++;
				wifiManager.setWifiEnabled(true);
			} else {
				wifiWasDisabled = false;
			}
			wifiManager.startScan();
        } else { // No Wifi access
			CharSequence[] newEntries = this.buildSsidEntries(null, null); // Using saved values only
            setEntries(newEntries);
            setEntryValues(newEntries);
            callSuperOnClick();
        }
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] entries = getEntries();
		CharSequence[] entryValues = getEntryValues();
		
		// Entries and values must be parallel arrays, because one checked index is used for both.
		if (entries == null || entryValues == null || entries.length != entryValues.length) {
			throw new IllegalStateException("ListPreferenceWIFIMultiSelect: entries == null || entryValues == null");
		}
		
		// Marks are added on top of the current array, which setEntries has just reset when the
		// list was rebuilt by the scan or cancel path.
		markSelectedItems();
		
		builder.setMultiChoiceItems(entries, checkedItems,
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean val) {
						// Index 0 is <any>: unchecking it directly is undone, and checking it
						// unchecks every specific SSID.
						if (which == 0) { // "Any"
							if (!val) {
								((AlertDialog) dialog).getListView().setItemChecked(0, true);
							} else {
								checkedItems[which] = val;
								for (int i=1; i < checkedItems.length; i++) {
									if (checkedItems[i]) {
										((AlertDialog) dialog).getListView().setItemChecked(i, false);
										checkedItems[i] = false;
									}
								}
							}
						} else {
							// Unchecking the last specific SSID checks <any> again, so at least
							// one item stays checked; checking a specific SSID unchecks <any>.
							if (!val) {
								checkedItems[which] = val;
								boolean noneChecked = true;
								for (int i=1; i < checkedItems.length; i++) {
									if (checkedItems[i]) {
										noneChecked = false;
										break;
									}
								}
								if (noneChecked) {
									checkedItems[0] = true;
									((AlertDialog) dialog).getListView().setItemChecked(0, true);
								}
							} else {
								checkedItems[0] = false;
								((AlertDialog) dialog).getListView().setItemChecked(0, false);
							}
						}
					}
				});
	}

	/**
	 * Null or empty means <any>; otherwise the value is split on _-_, so Home_-_Office gives Home
	 * and Office.
	 */
	public static String[] splitSavedValues(CharSequence savedValue) {
		if ("".equals(savedValue) || savedValue == null) {
			return new String[]{"<any>"};
		} else {
			return ((String)savedValue).split("_-_");
		}
	}

	private void markSelectedItems()
	{
		CharSequence[] entryValues = getEntryValues();
		// Each saved SSID checks the first entry value equal to it; saved SSIDs no longer in the
		// list are ignored.
		String[] savedValues = splitSavedValues(getValue()); 
		if (savedValues != null) {
			for (int i = 0; i < savedValues.length; i++) {
				String savedValue = savedValues[i];
				for (int j = 0; j < entryValues.length; j++) {
					CharSequence entryValue = entryValues[j];
					if (entryValue.equals(savedValue)) {
						checkedItems[j] = true;
						break;
					}
				}
			}
		}
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		CharSequence[] entryValues = getEntryValues();

		if (positiveResult && entryValues != null) {
			// Joins the checked values in list order with _-_; for entries <any>, Home, Office
			// checked as false, true, true the result is Home_-_Office.
			StringBuffer value = new StringBuffer();
			for (int i = 0; i < entryValues.length; i++) {
				if (checkedItems[i]) {
					if (value.length() > 0)
						value.append("_-_");
					value.append(entryValues[i]);
				}
			}
			if (callChangeListener(value)) {
				String poolSSids = value.toString();
				// A selection of only <any> is stored as empty, which splitSavedValues maps back
				// to <any>.
				if (poolSSids.equals("<any>"))
					poolSSids = "";
				setValue(poolSSids);
			}
		}
	}
	
    @Override
    protected Parcelable onSaveInstanceState() {
        // A pending scan is ended here as on cancel: the dialog is dismissed, Wi-Fi restored and
        // the receiver unregistered, so none of them outlive the saved state.
        if (scanDialog != null) {
			scanDialog.dismiss();
			scanDialog = null;
			if (wifiWasDisabled) {
        		activeScanCount--;
        		wifiWasDisabled = false;
				wifiManager.setWifiEnabled(false);
			}
			getContext().unregisterReceiver(scanReceiver);
			scanReceiver = null;
        }
    	Parcelable superState = super.onSaveInstanceState();
        SavedState myState = new SavedState(superState);
        myState.entries = getEntries();
        myState.entryValues = getEntryValues();
        // Stores a reference to the same array, so later changes to checkedItems before parceling
        // show up in the saved state.
        myState.checkedState = checkedItems;
    	return myState;
    }
    
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            SavedState myState = (SavedState) state;
            // Entries are set first, which resets checkedItems; the saved flags are assigned
            // afterwards so that they are not overwritten.
            setEntries(myState.entries);
            setEntryValues(myState.entryValues);
            checkedItems = myState.checkedState;
            super.onRestoreInstanceState(myState.getSuperState());
        } else {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
        }
    }
    
}
