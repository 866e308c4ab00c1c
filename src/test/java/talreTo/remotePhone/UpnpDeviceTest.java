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
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		server.start(TestSupport.app(), 0, SSDP_PORT);
		port = ((InetSocketAddress) server.device.getSocketAddress()).getPort();
	}

	@After
	public void tearDown() {
		if (server.isStarted()) {
			server.stop(TestSupport.app());
		}
	}

	private HttpURLConnection get(String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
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
				new ServerSocket(port).close();
				return true;
			} catch (BindException ex) {
				return false;
			}
		});
	}
}
