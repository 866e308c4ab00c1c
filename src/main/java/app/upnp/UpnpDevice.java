/*
 * Runs a UPnP root device. start registers the caller's handlers and a generated description.xml
 * on an HTTP server, joins the SSDP group through a MulticastHub and hands the announcements to a
 * TaskScheduler. The hub calls onReceive for each datagram, and onReceive answers M-SEARCH
 * requests. The scheduler calls onTrigger, which sends alive messages and re-arms itself, or sends
 * byebye when given the BYEBYE marker. Every LOCATION joins a local address with the HTTP server's
 * port, so start must run before any traffic and before stop.
 */
package app.upnp;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import app.remote.http.AsyncHttpServer;
import app.remote.http.DatagramListener;
import app.remote.http.ExchangeHandler;
import app.remote.http.HttpMessage;
import app.remote.http.MulticastHub;
import app.remote.http.MulticastReceiver;
import app.remote.http.TaskScheduler;
import app.remote.http.TimerCallback;

/**
 * A UPnP root device: its handlers and its description are served over HTTP, and it is found
 * through SSDP on the multicast group 239.255.255.250. It announces itself with NOTIFY at start
 * and again every 15 minutes, and says goodbye at stop.
 */
public class UpnpDevice implements DatagramListener, TimerCallback {
	/**
	 * Time-to-live of the SSDP datagrams. 4 reaches the LAN; 0 keeps them on this machine.
	 */
	public static int timeToLive = 4;

	private static final String SSDP_GROUP = "239.255.255.250";
	/**
	 * 15 minutes in milliseconds, half the max-age of 1800 seconds that every message advertises,
	 * so a fresh NOTIFY arrives before a cached entry expires.
	 */
	private static final int NOTIFY_INTERVAL = 15 * 60 * 1000;
	/**
	 * Marker passed as the scheduler state; onTrigger compares by reference, so only this object
	 * makes it send byebye.
	 */
	private static final Object BYEBYE = new Object();

	public String modelName;
	public String manufacturer;
	public String modelDescription;
	public String friendlyName;
	public String modelNumber;
	public String manufacturerUrl;
	public String serialNumber;
	public String presentationUrl;

	private String udn;
	private String name;
	private String deviceType;
	private Hashtable<String, ExchangeHandler> handlers;
	private AsyncHttpServer httpServer;
	private MulticastHub hub;
	private TaskScheduler scheduler;
	private int multicastPort;

	public UpnpDevice(String udn, String name, String deviceType, Hashtable<String, ExchangeHandler> handlers) {
		this.udn = udn;
		this.name = name;
		this.deviceType = deviceType;
		this.handlers = handlers;
	}

	public void start(int httpPort, int multicastPort) {
		httpServer = new AsyncHttpServer();
		for (Map.Entry<String, ExchangeHandler> entry : handlers.entrySet()) {
			// Handler keys get a leading slash, so the key "control" serves "/control".
			httpServer.registerHandler("/" + entry.getKey(), entry.getValue());
		}
		httpServer.registerHandler("/description.xml", new ExchangeHandler() {
			public void handle(HttpMessage request, HttpMessage response) {
				response.setHeader("Content-Type", "text/xml; charset=\"utf-8\"");
				response.setBody(getDescription().getBytes(StandardCharsets.UTF_8));
			}
		});
		// The HTTP server starts first because every LOCATION sent over SSDP reads its port.
		httpServer.start(httpPort);

		this.multicastPort = multicastPort;
		hub = new MulticastHub(multicastPort, this);
		hub.setName("UpnpDevice " + name);
		hub.setTimeToLive(timeToLive);
		hub.joinGroup(new InetSocketAddress(SSDP_GROUP, multicastPort));
		hub.start();

		// datagrams go out on the scheduler's thread: Android allows none on the main thread
		scheduler = new TaskScheduler();
		// The device itself is the state here, which is not BYEBYE, so the first run sends alive
		// at once and re-arms.
		scheduler.schedule(this, 0, this);
		Log.d("RemotePhone", "UpnpDevice started: " + httpServer.getPort());
	}

	public void stop() {
		// Dropping the pending alive first keeps it from running after the byebye; waiting until
		// empty lets the byebye go out before the hub it sends through is stopped.
		scheduler.cancelAll();
		scheduler.schedule(BYEBYE, 0, this);
		try {
			scheduler.waitUntilEmpty();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// the timer's thread stays until it is cancelled
		scheduler.cancelAll();
		hub.stop();
		httpServer.stop();
		Log.d("RemotePhone", "UpnpDevice stopped");
	}

	public SocketAddress getSocketAddress() {
		return httpServer.getLocalSocketAddress();
	}

	public void onTrigger(Object state) {
		if (state == BYEBYE) {
			announce("ssdp:byebye");
			return;
		}
		announce("ssdp:alive");
		// Re-arming after each alive keeps one pending announcement at a time, which stop's
		// cancelAll removes.
		scheduler.schedule(this, NOTIFY_INTERVAL, this);
	}

	/**
	 * Answers an M-SEARCH whose ST names this device (ssdp:all, upnp:rootdevice, its UDN or its
	 * type), one response per matching target, sent back to the searcher.
	 */
	public void onReceive(SocketAddress interfaceAddress, SocketAddress remoteAddress, byte[] msg, int len) {
		String request = new String(msg, 0, len, StandardCharsets.UTF_8);
		// Everything but a search, including NOTIFY datagrams on the group, is ignored.
		if (!request.startsWith("M-SEARCH")) {
			return;
		}
		String st = getHeader(request, "ST");
		InetAddress localAddress = getLocalAddressFor(remoteAddress);
		if (st == null || localAddress == null) {
			return;
		}
		String[] targets = getTargets();
		for (int i = 0; i < targets.length; i++) {
			// ssdp:all matches every target and gives three responses; an ST equal to the UDN
			// gives one, e.g. ST uuid:abc gives USN uuid:abc.
			if (st.equals("ssdp:all") || st.equals(targets[i])) {
				String response = "HTTP/1.1 200 OK\r\n"
						+ "CACHE-CONTROL: max-age=1800\r\n"
						+ "EXT:\r\n"
						+ "LOCATION: " + getLocation(localAddress) + "\r\n"
						+ "SERVER: Android UPnP/1.0 RemotePhone/1.0\r\n"
						+ "ST: " + targets[i] + "\r\n"
						+ "USN: " + getUsn(targets[i]) + "\r\n\r\n";
				byte[] data = response.getBytes(StandardCharsets.UTF_8);
				// The reply leaves through the interface the search came in on, addressed to the
				// searcher's own address and port.
				hub.route(new DatagramPacket(data, data.length, remoteAddress), ((InetSocketAddress) interfaceAddress).getAddress());
			}
		}
	}

	private void announce(String nts) {
		SocketAddress group = new InetSocketAddress(SSDP_GROUP, multicastPort);
		Iterator<MulticastReceiver> receivers = hub.getReceivers();
		while (receivers.hasNext()) {
			MulticastReceiver receiver = receivers.next();
			// Only IPv4 interfaces announce, since the group address is IPv4.
			if (!(receiver.getAddress() instanceof Inet4Address)) {
				continue;
			}
			String[] targets = getTargets();
			for (int i = 0; i < targets.length; i++) {
				String notify = "NOTIFY * HTTP/1.1\r\n"
						+ "HOST: " + SSDP_GROUP + ":" + multicastPort + "\r\n"
						+ "CACHE-CONTROL: max-age=1800\r\n"
						+ "LOCATION: " + getLocation(receiver.getAddress()) + "\r\n"
						+ "NT: " + targets[i] + "\r\n"
						+ "NTS: " + nts + "\r\n"
						+ "SERVER: Android UPnP/1.0 RemotePhone/1.0\r\n"
						+ "USN: " + getUsn(targets[i]) + "\r\n\r\n";
				byte[] data = notify.getBytes(StandardCharsets.UTF_8);
				// Each interface sends three NOTIFYs, one per target, and its LOCATION carries
				// that interface's own address so receivers on each network can reach the HTTP
				// server.
				receiver.send(new DatagramPacket(data, data.length, group));
			}
		}
	}

	private String[] getTargets() {
		return new String[] { "upnp:rootdevice", udn, deviceType };
	}

	private String getUsn(String target) {
		// For target upnp:rootdevice and UDN uuid:abc the USN is uuid:abc::upnp:rootdevice; the
		// UDN target stands bare.
		return target.equals(udn) ? udn : udn + "::" + target;
	}

	private String getLocation(InetAddress address) {
		return "http://" + address.getHostAddress() + ":" + httpServer.getPort() + "/description.xml";
	}

	// the address of this machine that the searcher is reached from; connecting sends nothing
	private static InetAddress getLocalAddressFor(SocketAddress remoteAddress) {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.connect(remoteAddress);
			return socket.getLocalAddress();
		} catch (IOException e) {
			e.printStackTrace();
			// Null makes onReceive drop the search, since no LOCATION can be built.
			return null;
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}

	private static String getHeader(String message, String name) {
		String[] lines = message.split("\r\n");
		// Starts at the second line to skip the request line; the first match wins, names compare
		// case-insensitively and values are trimmed, so "st: ssdp:all" gives ssdp:all.
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			// colon > 0 skips lines with no colon or with an empty name.
			if (colon > 0 && lines[i].substring(0, colon).trim().equalsIgnoreCase(name)) {
				return lines[i].substring(colon + 1).trim();
			}
		}
		return null;
	}

	/**
	 * Unset fields come out as empty elements through escape.
	 */
	private String getDescription() {
		return "<?xml version=\"1.0\"?>\r\n"
				+ "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\r\n"
				+ "<specVersion><major>1</major><minor>0</minor></specVersion>\r\n"
				+ "<device>\r\n"
				+ "<deviceType>" + escape(deviceType) + "</deviceType>\r\n"
				+ "<friendlyName>" + escape(friendlyName) + "</friendlyName>\r\n"
				+ "<manufacturer>" + escape(manufacturer) + "</manufacturer>\r\n"
				+ "<manufacturerURL>" + escape(manufacturerUrl) + "</manufacturerURL>\r\n"
				+ "<modelDescription>" + escape(modelDescription) + "</modelDescription>\r\n"
				+ "<modelName>" + escape(modelName) + "</modelName>\r\n"
				+ "<modelNumber>" + escape(modelNumber) + "</modelNumber>\r\n"
				+ "<serialNumber>" + escape(serialNumber) + "</serialNumber>\r\n"
				+ "<UDN>" + escape(udn) + "</UDN>\r\n"
				+ "<presentationURL>" + escape(presentationUrl) + "</presentationURL>\r\n"
				+ "<name>" + escape(name) + "</name>\r\n"
				+ "</device>\r\n"
				+ "</root>\r\n";
	}

	private static String escape(String text) {
		if (text == null) {
			return "";
		}
		// Ampersands are replaced first so the entities added for < and > are not escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
