/*
 * Works out the device's local and gateway IPv4 addresses and its Wi-Fi status in three modes.
 * Emulation mode returns fixed addresses. Hotspot mode, where getWifiApState reports enabled,
 * finds the network interface whose hardware address matches the Wi-Fi MAC. Otherwise the Wi-Fi
 * connection and DHCP info supply the addresses. Every hotspot check goes through getWifiApState,
 * which reads the state by reflection, and lastInterfaceName remembers the interface matched in
 * hotspot mode.
 */
package talreTo.remotePhone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class NetworkUtils {
  
  /**
   * The name is trusted on a later lookup only after its hardware address matches the MAC again.
   */
  private static String lastInterfaceName = null;

  /**
   * Formats the interface's hardware address as lowercase hex pairs joined by colons and compares
   * the result to macAddress ignoring case; bytes 0x0A, 0xFF give "0a:ff". A failed or null read
   * gives false.
   */
  private static boolean matchesMacAddress(NetworkInterface networkInterface, Method getHardwareAddress, String macAddress) 
  {
    byte[] macBytes = null; 
    try {
      macBytes = (byte[])getHardwareAddress.invoke(networkInterface);
    } catch (Exception ex) {
      Log.d("RemotePhone","error invoke getHardwareAddress  ex: " + ex); 
    }
    
    if (macBytes != null) 
    {
      StringBuilder mac = new StringBuilder(17);
      for (byte b : macBytes) {
          if (mac.length() > 0) {
              mac.append(":");
          }
          // The & 0xff mask turns a negative byte such as -1 into 255, so it prints as "ff" and
          // not as a sign-extended value.
          mac.append(String.format("%02x", b & 0xff));
      }

      if (macAddress.equalsIgnoreCase(mac.toString())) return true;
    }
    
    return false;
  }
  
  public static InetAddress getLocalIpAddress(Context context)
  {
    InetAddress address = null;
    
    if (Preferences.isEmulationMode(context))
    {
      try {
        address = InetAddress.getByName("10.0.2.2");
      } catch (UnknownHostException e) {
        e.printStackTrace();
      }      
    }
    else
    {
      if (getWifiApState(context) == WIFI_AP_STATE_ENABLED)
      {
        // find the network interface whose hardware address matches the Wi-Fi MAC address
        // and take its first IPv4 address
        WifiManager wmgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        String macAddress = null;
        
        WifiInfo connectionInfo = wmgr.getConnectionInfo ();
        if (connectionInfo != null)
          macAddress = connectionInfo.getMacAddress();
        
        if (macAddress != null)
        {
          Method getHardwareAddress;
     
          try 
          {
            getHardwareAddress = NetworkInterface.class.getMethod("getHardwareAddress");
          } catch (Exception ex) {
            Log.d("RemotePhone","error reflecting getHardwareAddress: " + ex);
            getHardwareAddress = null;
          }
     
          if (getHardwareAddress != null)
          {
            try
            {
              NetworkInterface networkInterface = null;
              // The cached name is tried first to avoid a full scan; a name that no longer exists
              // or no longer matches falls back to enumerating every interface.
              if (lastInterfaceName != null)
              {
                networkInterface = NetworkInterface.getByName(lastInterfaceName);
                if (networkInterface != null)
                  if (!matchesMacAddress(networkInterface, getHardwareAddress, macAddress))
                    networkInterface = null;
              }
              
              if (networkInterface == null)
              {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements() && networkInterface == null;) 
                {
                  NetworkInterface intf = en.nextElement();
                  if (matchesMacAddress(intf, getHardwareAddress, macAddress))
                  {
                    networkInterface = intf;
                    break; 
                  }
                }
              }
                            
              if (networkInterface != null) 
              {
                // The name is cached once the MAC matches, even if the interface turns out to have
                // no IPv4 address.
                lastInterfaceName = networkInterface.getName();
                
                // Takes the first IPv4 address in enumeration order; an interface with only IPv6
                // addresses leaves address null.
                for (Enumeration<InetAddress> enAddr = networkInterface.getInetAddresses(); enAddr.hasMoreElements();) 
                {
                  InetAddress inetAddress = enAddr.nextElement();
                  if (inetAddress instanceof Inet4Address)
                  {
                    address = inetAddress;
                    break;
                  }
                }
              }
              
            } catch (SocketException e1) {
              e1.printStackTrace();
            } 
          }
        }
        else
          Log.d("RemotePhone","WIFI mac addr == null");
      }
      else
      {
        
        WifiManager wmgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo winfo = wmgr.getConnectionInfo();
        // An int of 0 leaves the result null. Otherwise bytes are taken lowest first, so
        // 0x0100A8C0 becomes 192.168.0.1.
        int ip = winfo.getIpAddress();
        if (ip != 0)
        {
          byte[] bs = { (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24) };
          
          try {
            address = InetAddress.getByAddress(bs);
          } catch (UnknownHostException e) {
            e.printStackTrace();
          }
        }
      }
    }
    
     
    return address;
  }

  /**
   * Same three modes as getLocalIpAddress. With the hotspot enabled, the device's own local
   * address is returned as the gateway.
   */
  public static InetAddress getGatewayAddress(Context context)
  {
    InetAddress address = null;
    
    if (Preferences.isEmulationMode(context))
    {
      try {
        address = InetAddress.getByName("10.0.2.1");
      } catch (UnknownHostException e) {
        e.printStackTrace();
      }      
    }
    else
    {
      if (getWifiApState(context) == WIFI_AP_STATE_ENABLED)
        address = getLocalIpAddress(context);
      else
      {
        
        WifiManager wmgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dinfo = wmgr.getDhcpInfo();
        // The gateway int is unpacked in the same lowest-byte-first order as the local address.
        int ip = dinfo.gateway;
        if (ip != 0)
        {
          byte[] bs = { (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24) };
          
          try {
            address = InetAddress.getByAddress(bs);
          } catch (UnknownHostException e) {
            e.printStackTrace();
          }
        }
      }
    }
    
     
    return address;
  }

  
  
  public static boolean isWifiApActive(Context context)
  {
    return !Preferences.isEmulationMode(context) && getWifiApState(context) == WIFI_AP_STATE_ENABLED;
  }
  
  /**
   * True in emulation mode and while the hotspot is enabled. Otherwise it is true only if the
   * active network is connected Wi-Fi, and false when there is no active network.
   */
  public static boolean isOnWifi(Context context)
  {
    boolean res = true;
    
    if (!Preferences.isEmulationMode(context))
    {
      if (getWifiApState(context) == WIFI_AP_STATE_ENABLED)
        res = true;
      else
      {
        ConnectivityManager cmgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cmgr.getActiveNetworkInfo();
        if (ni != null) 
          res = ni.getType() == ConnectivityManager.TYPE_WIFI && ni.isConnected();
        else
          res = false;
      }        
    }
    
    return res;
  }
  
  /**
   * Returns getSSID's value unchanged, or null when there is no WifiManager or no connection info.
   */
  public static String getWifiSsid(Context context)
  {
    String ssid = null;
    
    WifiManager wm = (WifiManager)context.getSystemService (Context.WIFI_SERVICE);
    if (wm != null)
    {
      WifiInfo i = wm.getConnectionInfo ();
      if (i != null)
        ssid = i.getSSID();
    }
    
    return ssid;
  }
  
  private static final int WIFI_AP_STATE_DISABLING = 10;
  private static final int WIFI_AP_STATE_DISABLED = 11;
  private static final int WIFI_AP_STATE_ENABLING = 12;
  private static final int WIFI_AP_STATE_ENABLED = 13;
  private static final int WIFI_AP_STATE_FAILED = 14;

  /**
   * Returns -1 when the reflective call fails; that matches no WIFI_AP_STATE constant, so callers
   * take the non-hotspot path. Values outside 0..4 are passed through, so a raw 13 still counts as
   * enabled.
   */
  private static int getWifiApState(Context context) {

      int state = -1;
      
      WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      
      try
      {
        Method method = wifiManager.getClass().getMethod("getWifiApState");
        state = (Integer) method.invoke(wifiManager);      
      } catch (Exception e) {
        Log.d("RemotePhone","getWifiAPState ex: " + e);
        return -1;
      }
      
      // map state values 0..4 onto 10..14
      if (state == 0) {
          state = WIFI_AP_STATE_DISABLING;
      }
      else if (state == 1) {
          state = WIFI_AP_STATE_DISABLED;
      }
      else if (state == 2) {
        state = WIFI_AP_STATE_ENABLING;
      }
      else if (state == 3) {
          state = WIFI_AP_STATE_ENABLED;
      }
      else if (state == 4) {
          state = WIFI_AP_STATE_FAILED;
      }
      
      return state;
    }
  
}
