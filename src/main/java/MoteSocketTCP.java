import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A TCP socket to send and receive TOS packets over WiFi from the motes
 */
public class MoteSocketTCP extends MoteSocket {

    /**
     * Only one mote is served at a time, and the next accept waits until this connection ends.
     */
    private ServerSocket sock;
    private Socket mote;
    private DataOutputStream out;
    private DataInputStream in;
    private GameController controller;

    public static final int SERVER_PORT	= 5143;
    public static final int BUFFER_SIZE	= 128;

    public MoteSocketTCP (GameController callback) {
	controller = callback;

	try {
	    sock = new ServerSocket(SERVER_PORT);

	} catch (IOException e) {
	    System.err.println("Could not bind to port");
	    System.exit(1);
	}
    }

    @Override
    /**
     * Main loop for the listening socket
     */
    public void run () {

	// Only the first 31 bytes hold a packet, and the rest of the buffer is unused.
	byte[] buffer = new byte[BUFFER_SIZE];
	MotePacket pkt;

	// Main accept loop
	while (true) {
	    try {
		mote = sock.accept();
		System.out.println("Got a connection");
		out = new DataOutputStream(mote.getOutputStream());
		in = new DataInputStream(mote.getInputStream());

	    } catch (IOException e) {
		System.err.println("Error accepting connection");
		System.exit(1);
	    }

	    // Send a handshake reguardless
	    sendHello();

	    // Read loop
	    try {
		// A packet's first byte, or -1 at the end; then the rest of the packet
		while (in.read(buffer, 0, 1) != -1) {
		    // readFully blocks for the other 30 bytes. A close mid-packet throws EOFException,
		    // which ends this connection. Packets with a bad magic number are skipped with no
		    // resync.
		    in.readFully(buffer, 1, MotePacket.PACKET_LENGTH - 1);
	    	    pkt = new MotePacket(buffer);

	    	    if (pkt.hasValidHeader()) {
			handlePacket(pkt);
		    }
		}

	    // Exception caused most likely by a closed socket
	    } catch (IOException e) {
	    	System.out.println("Error reading from socket");
	    }

	    // Make sure we close the connection and null all the vars
	    try {
		// Closing here and clearing the fields makes send and isConnected report no connection
		// until the next accept.
		mote.close();
	    } catch (IOException e) {}
	    out = null;
	    in  = null;

	    System.out.println("Connection terminated");
	    mote= null;
	}
    }

    /**
     * Handles processing arriving TCP packets
     */
    private void handlePacket (MotePacket pkt) {
	switch (pkt.getCommand()) {
	    case MotePacket.CMD_HELLO:
		System.out.println("Received handshake");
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
	// The read loop drops the connection at any time: hold on to this one
	Socket mote = this.mote;
	DataOutputStream out = this.out;

	// Packets sent while no mote is connected are silently dropped.
	if (mote != null && mote.isConnected() && out != null) {
	    try {
		out.write(packet.toByteArray(), 0, MotePacket.PACKET_LENGTH);
		out.flush();
	    } catch (IOException e) {
		System.out.println("Error sending");
	    }
	}
    }

    @Override
    public boolean isConnected () {
	if (mote == null) {
	    return false;
	} else {
	    return mote.isConnected();
	}
    }

    public void sendHello () {
	send(new MotePacket(MotePacket.CMD_HELLO));
    }
}
