import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A UDP socket for receiving TOS pakets & sending TOS packets over WiFi
 */
public class MoteSocketUDP extends MoteSocket {

    private DatagramSocket sock;
    private InetAddress moteAddress;
    private DataOutputStream out;
    private DataInputStream in;
    private GameController controller;

    /**
     * Replies go to SERVER_PORT + 1 (5144) at the address of whichever mote sent the latest HELLO.
     */
    public static final int SERVER_PORT	= 5143;
    public static final int BUFFER_SIZE	= 128;

    public MoteSocketUDP (GameController callback) {
	controller = callback;

	try {
	    sock = new DatagramSocket(SERVER_PORT);

	} catch (IOException e) {
	    System.err.println("Could not bind to port");
	    System.exit(1);
	}
    }

    @Override
    /**
     * Main UDP receive loop
     */
    public void run () {
	byte[] buffer = new byte[BUFFER_SIZE];
	MotePacket pkt;
	DatagramPacket dgram;

	// Main receive loop
	while (true) {
	    dgram = new DatagramPacket(buffer, buffer.length);
	    try {
		// A receive error is only printed, and the loop then goes on to parse the buffer. Only the
		// first 31 bytes of a datagram are read.
		sock.receive(dgram);
	    } catch (IOException e) {
		System.out.println("Exception reading from socket");
	    }

	    // Datagrams use the same framing as the TCP stream
	    pkt = new MotePacket(buffer);

	    // Make sure that we are receiving a valid packet
	    if (pkt.hasValidHeader()) {
		handlePacket(pkt, dgram);
	    }
	}
    }

    private void handlePacket (MotePacket pkt, DatagramPacket dgram) {
	switch (pkt.getCommand()) {
	    case MotePacket.CMD_HELLO:
		System.out.println("Received handshake");
		System.out.println("Setting mote address");
		// A later HELLO replaces this address, so only one mote at a time receives packets. The
		// HELLO reply is sent to the new address.
		moteAddress = dgram.getAddress();
		sendHello();
		break;
	    case MotePacket.CMD_DATA_FROM_PLAYER:
		controller.receiveData(pkt.getPayloadAsResponse());
		break;
	    default:
		System.out.println("Received unknown command");
	}
    }

    @Override
    /**
     * Sends the given packet to the motes
     */
    public void send (MotePacket packet) {
	// Nothing can be sent until a mote's HELLO has given its address
	if (moteAddress == null) {
	    return;
	}

	byte[] buf = packet.toByteArray();
	DatagramPacket dgram = new DatagramPacket(buf, buf.length,
	    moteAddress, SERVER_PORT + 1);

	try {
	    sock.send(dgram);
	} catch (IOException e) {
	    System.out.println("Exception when sending packet");
	}
    }

    @Override
    public boolean isConnected () {
	// This is always true, so the interface shows Connected even before any HELLO has arrived.
	return true;
    }

    private void sendHello () {
	send(new MotePacket(MotePacket.CMD_HELLO));
    }
}
