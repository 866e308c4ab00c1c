/*
 * Tests the phone's HTTP and SSDP side over real loopback sockets. Each test gets a
 * RemotePhoneServer with a system-chosen HTTP port and SSDP on 1900, and teardown stops it unless
 * the test already has. The tests fetch the installer and the page, answer an M-SEARCH whose
 * LOCATION leads to the device description, and catch the byebye sent on stop. They also load
 * AsyncHttpServer until a connection is turned away, and check that TimerEntry objects with equal
 * delays stay distinct in a TreeSet ordered by TaskComparator.
 */
package talreTo.remotePhone;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.remote.http.AsyncHttpServer;
import app.remote.http.TaskComparator;
import app.remote.http.TimerEntry;
import app.upnp.UpnpDevice;

@RunWith(RobolectricTestRunner.class)
public class UpnpDeviceTest {
	private static final int SSDP_PORT = 1900;
	private RemotePhoneServer server;
	private int port;

	@Before
	public void setUp() {
		UpnpDevice.timeToLive = 0;
		server = new RemotePhoneServer(TestSupport.app(), "uuid:test-phone", "Test Phone");
		// Port 0 leaves the choice of HTTP port to the system; the real port is read back from the
		// device's socket address for the requests below.
		server.start(TestSupport.app(), 0, SSDP_PORT);
		port = ((InetSocketAddress) server.device.getSocketAddress()).getPort();
	}

	@After
	public void tearDown() {
		// stopSaysByeAndFreesThePort stops the server itself, so a second stop is skipped.
		if (server.isStarted()) {
			server.stop(TestSupport.app());
		}
	}

	private HttpURLConnection get(String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		// Every fetch asserts status 200 before the caller reads headers or body.
		assertEquals(200, connection.getResponseCode());
		return connection;
	}

	private static String text(InputStream in) throws Exception {
		return new String(ScreensTest.read(in), StandardCharsets.UTF_8);
	}

	@Test
	public void setupStreamsTheInstallerAndThePageLinksToIt() throws Exception {
		HttpURLConnection setup = get("/setup");
		assertEquals("application/x-msi", setup.getHeaderField("Content-Type"));
		assertEquals("attachment; filename=CallCenter.msi", setup.getHeaderField("Content-Disposition"));
		assertEquals("Placeholder for the PC installer CallCenter.msi\n", text(setup.getInputStream()));

		HttpURLConnection page = get("/RemotePhoneCall.html");
		assertEquals("text/html", page.getHeaderField("Content-Type"));
		assertTrue(text(page.getInputStream()).contains("href=\"setup\""));
	}

	@Test
	public void mSearchIsAnsweredWithTheDescriptionsLocation() throws Exception {
		DatagramSocket searcher = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		searcher.setSoTimeout(5000);
		byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n"
				+ "ST: urn:schemas-upnp-org:device:JustRemotePhoneServer:1\r\n\r\n").getBytes(StandardCharsets.UTF_8);
		searcher.send(new DatagramPacket(search, search.length, InetAddress.getByName("127.0.0.1"), SSDP_PORT));
		DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
		searcher.receive(answer);
		searcher.close();
		String response = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8);
		assertTrue(response, response.startsWith("HTTP/1.1 200 OK"));
		assertTrue(response, response.contains("USN: uuid:test-phone::urn:schemas-upnp-org:device:JustRemotePhoneServer:1"));

		// The path taken from LOCATION is fetched from the same server, which ties the search
		// answer to the description that server actually serves.
		Matcher location = Pattern.compile("LOCATION: http://127\\.0\\.0\\.1:(\\d+)(/\\S*)").matcher(response);
		assertTrue(response, location.find());
		assertEquals(port, Integer.parseInt(location.group(1)));
		String description = text(get(location.group(2)).getInputStream());
		assertTrue(description, description.contains("<friendlyName>Remote Phone Call</friendlyName>"));
		assertTrue(description, description.contains("<UDN>uuid:test-phone</UDN>"));
		assertTrue(description, description.contains("<name>Test Phone</name>"));
	}

	@Test
	public void stopSaysByeAndFreesThePort() throws Exception {
		// The listener joins the SSDP group on the loopback interface lo before stop is called, so
		// it catches the byebye sent during stop; the loop skips any other datagrams.
		MulticastSocket listener = new MulticastSocket(SSDP_PORT);
		listener.joinGroup(new InetSocketAddress("239.255.255.250", SSDP_PORT), NetworkInterface.getByName("lo"));
		listener.setSoTimeout(5000);
		server.stop(TestSupport.app());
		String notify;
		do {
			DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			listener.receive(packet);
			notify = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
		} while (!notify.startsWith("NOTIFY") || !notify.contains("NTS: ssdp:byebye"));
		listener.close();
		// the acceptor thread lets go of the socket as it ends
		TestSupport.waitFor("port free", () -> {
			try {
				// Binding a fresh ServerSocket to the HTTP port works only once the old socket is
				// closed; BindException means not yet.
				new ServerSocket(port).close();
				return true;
			} catch (BindException ex) {
				return false;
			}
		});
	}

	private static Socket open(int port, String request) throws Exception {
		Socket socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(5000);
		socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
		return socket;
	}

	@Test
	public void eachConnectionIsAnsweredOnItsOwnAndClosedOnEveryPath() throws Exception {
		// All nine requests must be inside the handler and blocked before the extra connection is
		// tried.
		CountDownLatch entered = new CountDownLatch(9);
		CountDownLatch release = new CountDownLatch(1);
		AsyncHttpServer http = new AsyncHttpServer();
		http.registerHandler("/wait", (request, response) -> {
			entered.countDown();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			response.setBody(new byte[0]);
		});
		int httpPort = http.start(0);
		// the acceptor and nine requests fill the pool's ten threads
		Socket[] clients = new Socket[9];
		for (int i = 0; i < clients.length; i++) {
			// Only the first request asks for Connection: close, so both header values are checked
			// in the replies.
			clients[i] = open(httpPort, "GET /wait HTTP/1.1\r\nHost: phone\r\nConnection: " + (i == 0 ? "close" : "keep-alive") + "\r\n\r\n");
		}
		assertTrue(entered.await(5, TimeUnit.SECONDS));
		// With every pool thread busy, the extra connection is closed without a reply, so read
		// returns -1 for end of stream.
		Socket rejected = open(httpPort, "");
		assertEquals(-1, rejected.getInputStream().read());
		rejected.close();
		release.countDown();
		for (int i = 0; i < clients.length; i++) {
			String response = text(clients[i].getInputStream());
			// Each reply repeats the Connection value its own request asked for.
			assertTrue(response, response.contains("Connection: " + (i == 0 ? "close" : "keep-alive")));
			clients[i].close();
		}
		// A connection that sends nothing and shuts its output must also be closed by the server
		// rather than left waiting.
		Socket dropped = open(httpPort, "");
		dropped.shutdownOutput();
		assertEquals(-1, dropped.getInputStream().read());
		dropped.close();
		http.stop();
	}

	@Test
	public void scheduledEntriesWithTheSameDelayCanEachBeRemoved() {
		// Five entries share a delay of 100; each remove must find its own entry, so
		// TaskComparator has to tell equal delays apart, or the set would hold only one of them.
		TreeSet<TimerEntry> entries = new TreeSet<TimerEntry>(new TaskComparator());
		TimerEntry[] added = new TimerEntry[5];
		for (int i = 0; i < added.length; i++) {
			added[i] = new TimerEntry(new Object(), 100, null);
			entries.add(added[i]);
		}
		for (TimerEntry entry : added) {
			assertTrue(entries.remove(entry));
		}
		assertTrue(entries.isEmpty());
	}
}
