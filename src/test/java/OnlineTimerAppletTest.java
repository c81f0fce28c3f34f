/*
 * Tests OnlineTimerApplet against a local UDP socket that receives and decodes the beats it sends.
 * Each test builds the applet through a proxy stub that answers parameter lookups from a map and
 * then runs init(). The @After hook stops the applet and closes the socket, so no beat thread or
 * port carries into the next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.AppletStub;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.DebugGraphics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OnlineTimerAppletTest
{
	private DatagramSocket server;
	private OnlineTimerApplet applet;

	@Before
	public void bindServer() throws Exception
	{
		server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		// A receive with no beat throws after five seconds instead of blocking the test.
		server.setSoTimeout(5000);
	}

	@After
	public void stopApplet()
	{
		// Null when a test failed before applet() ran.
		if (applet != null)
			applet.stop();
		server.close();
	}

	// The applet as its host joins it: parameters through its stub, then init().
	private OnlineTimerApplet applet(String language, String beatServerIp)
	{
		final Map<String, String> params = new HashMap<String, String>();
		params.put("language_type", language);
		params.put("BeatServerIp", beatServerIp);
		params.put("BeatServerPort", String.valueOf(server.getLocalPort()));
		params.put("BeatInterval", "1");
		params.put("isDisplayClock", "yes");
		applet = new OnlineTimerApplet();
		applet.setStub((AppletStub) Proxy.newProxyInstance(AppletStub.class.getClassLoader(),
			new Class<?>[] { AppletStub.class }, (proxy, method, args) -> params.get(args[0])));
		applet.init();
		return applet;
	}

	// One beat's fields after its checked total length and header, in the order code() writes them.
	private List<String> receiveBeat() throws Exception
	{
		byte[] b = new byte[1000];
		DatagramPacket packet = new DatagramPacket(b, b.length);
		server.receive(packet);
		// b[0] is the digit count of the decimal total length, e.g. 2 for "42", so the header
		// starts at index 3.
		int at = 1 + b[0];
		assertEquals(packet.getLength() - at, Integer.parseInt(new String(b, 1, b[0])));
		assertEquals(1, b[at]);
		assertEquals(100, b[at + 1]);
		List<String> fields = new ArrayList<String>();
		// Each field is a length byte followed by that many bytes, so "123" advances at by 4.
		for (at += 2; at < packet.getLength(); at += 1 + b[at])
			fields.add(new String(b, at + 1, b[at]));
		return fields;
	}

	@Test
	public void sendsBeatAtStartAndEveryInterval() throws Exception
	{
		applet("english", "127.0.0.1").start();
		assertEquals(Arrays.asList("0", "123", "1.1.1.1", "1.1.1.1", "username"), receiveBeat());
		assertEquals(Arrays.asList("1", "124", "1.1.1.1", "1.1.1.1", "username"), receiveBeat());
		applet.stop();
		assertNull(applet.udp_s);
		// The host starts it again, as when the user comes back to the page, while the old thread sleeps.
		applet.start();
		// The serial goes on from 124 across stop and start instead of restarting at 123.
		assertEquals("125", receiveBeat().get(1));
		long before = applet.lNow;
		Thread.sleep(2000);
		// lNow counts milliseconds; two running clocks would add about 4000 here.
		assertTrue("one clock runs", applet.lNow - before < 3000);
	}

	@Test
	public void drawsOnlineTime()
	{
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// With LOG_OPTION each drawString is logged with its text in quotes.
		DebugGraphics.setLogStream(new PrintStream(log, true));
		DebugGraphics g = new DebugGraphics(new BufferedImage(65, 15, BufferedImage.TYPE_INT_RGB).createGraphics());
		g.setDebugOptions(DebugGraphics.LOG_OPTION);
		// 3723000 ms is 3723 s, that is 1 h 2 min 3 s.
		applet("english", "127.0.0.1").lNow = 3723000;
		applet.paint(g);
		assertTrue(log.toString(), log.toString().contains("\"1:02:03\""));
	}

	@Test
	public void reloginMessageFollowsLanguage()
	{
		applet("english", "127.0.0.1").start();
		assertEquals("If this window is replaced ,please relogin ", applet.error_msg);
		applet.stop();
		applet("chinese", "127.0.0.1").start();
		assertEquals("\u5982\u679c\u7a97\u53e3\u88ab\u8986\u76d6,\u8bf7\u91cd\u65b0\u767b\u9646", applet.error_msg);
	}

	@Test
	public void unknownBeatServerHidesClock()
	{
		// The .invalid domain never resolves, so the host lookup in init() fails.
		applet("english", "no-such-host.invalid");
		assertEquals("no", applet.isDisplayClock);
		assertNull(applet.udp_s);
	}
}
