/*
 * Wraps a UPnP device that serves two HTTP paths from raw resources: "setup" streams the first
 * entry of a zipped installer, and "RemotePhoneCall.html" serves the page set as the presentation
 * URL. start and stop must alternate, since each throws when called in the wrong state. Between
 * them the wake, Wi-Fi and multicast locks are held and the Wi-Fi sleep policy is changed.
 * getSetupUrl builds the download link from the local IP and the device's bound port.
 */
package talreTo.remotePhone;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import app.remote.http.ExchangeHandler;
import app.remote.http.HttpMessage;
import app.upnp.UpnpDevice;
import talreTo.callLog.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RemotePhoneServer
{
  private boolean started = false;
  public UpnpDevice device;
  
  public RemotePhoneServer(final Context context, String udn, String name)
  {
    ExchangeHandler hSetup = 
      new ExchangeHandler() {
        public void handle(HttpMessage request, HttpMessage response) {
          // Only GET requests are answered; for any other method the response is left untouched.
          if (request.method.equalsIgnoreCase("get")) {
            response.setHeader("Content-Type", "application/x-msi");            
            response.setHeader("Content-Disposition", "attachment; filename=CallCenter.msi");
            
            InputStream stream_setup = context.getResources().openRawResource(Resources.Raw.callcenter_msi);
            
                 
            // Reading the first entry positions zis at that entry's bytes, so the body is the
            // unpacked file, with its length taken from the entry's declared size.
            ZipInputStream zis = new ZipInputStream(stream_setup);
            ZipEntry ze = null;
            
            try {
              ze = zis.getNextEntry();
            } catch (IOException e1) {
              e1.printStackTrace();
              return;
            }
            
            response.setBody(zis, ze.getSize());
          }
        }
      };

    ExchangeHandler hHtml  =
      new ExchangeHandler() {
        public void handle(HttpMessage request, HttpMessage response) {
          if (request.method.equalsIgnoreCase("get")) {
            response.setHeader("Content-Type", "text/html");            
            
            InputStream stream_html = context.getResources().openRawResource(Resources.Raw.remotephone);
            
            int s = 0;
            try {
              // available() serves as the body length and stays 0 if it throws.
              s = stream_html.available();
            } catch (IOException e) {
              e.printStackTrace();
            }
            
            response.setBody(stream_html, s);
          }
        }
      };
        
    Hashtable<String, ExchangeHandler> handlers =
      new Hashtable<String, ExchangeHandler>();

    // The map keys are the request paths the device dispatches on.
    handlers.put("setup", hSetup);
    handlers.put("RemotePhoneCall.html", hHtml);
    
    device = new UpnpDevice(udn, name, 
                                  "urn:schemas-upnp-org:device:JustRemotePhoneServer:1", 
                                  handlers);
    device.modelName = "justRemotePhone";
    device.manufacturer = "";
    device.modelDescription = "Remote Phone Call server for Android";
    device.friendlyName = "Remote Phone Call";
    device.modelNumber = "V1.0";
    device.manufacturerUrl = "";
    device.serialNumber = "00000001";
    device.presentationUrl = "RemotePhoneCall.html";
    
  }

  public String getSetupUrl(Context context) 
  {
    String url = null;
    
    if (started) 
    {
      SocketAddress sockAddr = device.getSocketAddress();
      if (sockAddr instanceof InetSocketAddress) 
      {
        InetSocketAddress inetSockAddr = (InetSocketAddress)sockAddr;
        InetAddress address = NetworkUtils.getLocalIpAddress(context);
        if (address != null)
          url = "http://" + address.getHostAddress() + ":" + inetSockAddr.getPort() + "/" +
                    "setup";
      }
    }

    return url;
  }
 
  public void start(Context context, int httpPort, int multicastPort)
  {    
    if (started) throw new RuntimeException("UPnPDevicePhone already started");
    
    if (Preferences.disableWifiSleep(context))
      Toast.makeText(context, "Wi-Fi sleep policy set to NEVER", Toast.LENGTH_SHORT).show();
    
    // Each lock is taken under the same tag that stop later releases.
    LockManager.acquireWakeLock(context, "UPnPDevicePhone");
    LockManager.acquireWifiLock(context, "UPnPDevicePhone");
    LockManager.acquireMulticastLock(context, "UPnPDevicePhone");

    device.start(httpPort, multicastPort);
    // The flag is set only after device.start returns, so a start that throws leaves the server
    // marked as not started.
    started = true;

    Log.d("RemotePhone", "UpnPDevice started");
  }
  
  public void stop(Context context)
  {
    if (!started) throw new RuntimeException("UPnPDevicePhone not started");

    if (Preferences.restoreWifiSleep(context))
      Toast.makeText(context, "Wi-Fi sleep policy restored", Toast.LENGTH_SHORT).show();
    
    LockManager.releaseWakeLock("UPnPDevicePhone");
    LockManager.releaseWifiLock("UPnPDevicePhone");
    LockManager.releaseMulticastLock("UPnPDevicePhone");

    device.stop();
    // Cleared after device.stop, so isStarted and getSetupUrl report stopped only once the device
    // is down.
    started = false;
    
    Log.d("RemotePhone", "UpnPDevice stopped");
  }
  
  public boolean isStarted(){
    return started;
  }
  
}
