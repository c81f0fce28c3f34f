// Stand-in for the portal's beat server, which is not part of this project: it receives the
// applet's UDP beats on 127.0.0.1 and prints each one decoded, in the order OnlineTimerApplet.code()
// writes them. It sends nothing back. Run: java stubs/BeatServer.java 8765
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class BeatServer
{
	public static void main(String[] args) throws Exception
	{
		DatagramSocket socket = new DatagramSocket(Integer.parseInt(args[0]), InetAddress.getByName("127.0.0.1"));
		String[] names = { "seconds", "serial", "address", "address", "user" };
		byte[] b = new byte[1000];
		System.out.println("beat server listening on udp 127.0.0.1:" + socket.getLocalPort());
		while (true)
		{
			DatagramPacket packet = new DatagramPacket(b, b.length);
			socket.receive(packet);
			int at = 1 + b[0];
			int total = Integer.parseInt(new String(b, 1, b[0]));
			StringBuilder line = new StringBuilder("beat: length " + total
				+ (total == packet.getLength() - at ? " (matches)" : " (packet holds " + (packet.getLength() - at) + ")")
				+ ", header " + b[at] + " " + b[at + 1]);
			at += 2;
			for (int i = 0; i < names.length && at < packet.getLength(); at += 1 + b[at], i++)
				line.append(", " + names[i] + " " + new String(b, at + 1, b[at]));
			System.out.println(line);
		}
	}
}
