/*
 * Motes: a stand-in for the motes (the robots) and their WiFi bridge, not the
 * device. It plays every mote at once: it says HELLO to the server, then
 * answers each poll with that player's move towards the opponents' goal.
 *
 * Run: java stubs/Motes.java [-udp] [host]	(host defaults to localhost)
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;

public class Motes {

    // The server's framing (MotePacket): magic number, command, 28 byte payload
    public static final int MAGIC_NUMBER	    = 0x3141;
    public static final int PACKET_LENGTH	    = 31;
    public static final int CMD_HELLO		    = 0x00;
    public static final int CMD_SEND_TO_PLAYER	    = 0x01;
    public static final int CMD_DATA_FROM_PLAYER    = 0x02;

    public static final int SERVER_PORT		    = 5143;
    public static final int GOAL_Y		    = 240;

    public static void main (String[] args) throws Exception {
	boolean useUDP = false;
	String host = "localhost";
	byte[] in = new byte[PACKET_LENGTH];
	byte[] out;

	for (String arg : args) {
	    if (arg.equals("-udp")) {
		useUDP = true;
	    } else {
		host = arg;
	    }
	}
	InetAddress server = InetAddress.getByName(host);

	if (useUDP) {
	    DatagramSocket sock = new DatagramSocket(SERVER_PORT + 1);

	    sock.send(new DatagramPacket(packet(CMD_HELLO, new byte[28]),
		PACKET_LENGTH, server, SERVER_PORT));
	    while (true) {
		sock.receive(new DatagramPacket(in, PACKET_LENGTH));
		out = answer(in);
		if (out != null) {
		    sock.send(new DatagramPacket(out, PACKET_LENGTH, server,
			SERVER_PORT));
		}
	    }
	} else {
	    Socket sock = new Socket(server, SERVER_PORT);
	    sock.setTcpNoDelay(true);
	    DataInputStream din = new DataInputStream(sock.getInputStream());
	    DataOutputStream dout = new DataOutputStream(sock.getOutputStream());

	    dout.write(packet(CMD_HELLO, new byte[28]));
	    while (true) {
		din.readFully(in);
		out = answer(in);
		if (out != null) {
		    dout.write(out);
		}
	    }
	}
    }

    /**
     * Returns the player's answer to a poll, or null when the packet wants none
     */
    private static byte[] answer (byte[] pkt) {
	int header = (pkt[0] & 0xff) << 8 | (pkt[1] & 0xff);
	int team, posX, posY, goalX;
	byte[] rsp = new byte[28];

	if (header != MAGIC_NUMBER) {
	    return null;
	}
	if (pkt[2] == CMD_HELLO) {
	    System.out.println("Server said HELLO");
	    return null;
	}

	// The ControlPacket payload: destTeam, destPlayer, posX, posY, toggle
	team = pkt[3 + 0x02];
	posX = (pkt[3 + 0x04] & 0xff) | (pkt[3 + 0x05] & 0xff) << 8;
	posY = (pkt[3 + 0x06] & 0xff) | (pkt[3 + 0x07] & 0xff) << 8;
	if (pkt[2] != CMD_SEND_TO_PLAYER || pkt[3 + 0x0D] != 1) {
	    return null;
	}

	// Team 1 attacks the right edge, team 2 the left; aim a little past the
	// line so that the player crosses it
	goalX = (team == 1) ? 640 + 20 : -20;

	// The ResponsePacket payload: srcTeam, srcPlayer, deltaX, deltaY
	rsp[0] = (byte) team;
	rsp[1] = pkt[3 + 0x03];
	rsp[4] = (byte) toSignedByte(goalX - posX);
	rsp[6] = (byte) toSignedByte(GOAL_Y - posY);
	return packet(CMD_DATA_FROM_PLAYER, rsp);
    }

    private static int toSignedByte (int value) {
	return Math.max(-128, Math.min(127, value));
    }

    private static byte[] packet (int cmd, byte[] payload) {
	byte[] ret = new byte[PACKET_LENGTH];

	ret[0] = (byte) (MAGIC_NUMBER >> 8);
	ret[1] = (byte) MAGIC_NUMBER;
	ret[2] = (byte) cmd;
	System.arraycopy(payload, 0, ret, 3, 28);
	return ret;
    }
}
