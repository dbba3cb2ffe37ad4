/**
 * Represents the data contained in a mote data packet
 */
public class MotePacket {

    public static final int MAGIC_NUMBER	    = 0x3141;
    /**
     * Wire layout is a 2-byte magic number (high byte first), 1 command byte, then 28 payload
     * bytes.
     */
    public static final int PACKET_LENGTH	    = 31;
    // Opcodes
    public static final int CMD_HELLO		    = 0x00;
    public static final int CMD_SEND_TO_PLAYER	    = 0x01;
    public static final int CMD_DATA_FROM_PLAYER    = 0x02;
    public static final int CMD_NO_RESPONSE	    = 0x03;

    private int header;
    private int cmd;
    private byte[] payload; 

    public MotePacket (byte[] data) {
	this();

	// data must hold at least 31 bytes, and anything past byte 31 is ignored.
	header = (data[0] << 8) | data[1];
	cmd = data[2];

	// Payload follows the 3 byte header
	for (int i = 0; i < 28; i++) {
	    payload[i] = data[i + 3];
	}
    }

    public MotePacket (int opcode) {
	this();
	cmd = opcode;
    }

    public MotePacket () {
	header = MAGIC_NUMBER;
	cmd = CMD_HELLO;
	payload = new byte[28];
    }

    /**
     * Checks the first two bytes (the header) with the magic number to 
     * determine if it is a valid packet
     */
    public boolean hasValidHeader () {
	return (header == MAGIC_NUMBER);
    }

    public String toString() {
	return "Packet {0x" + Integer.toHexString(header) + ", 0x"
	    + Integer.toHexString(cmd) + "}";
    }

    /**
     * Allows the user to set a structured payload without havning to worry
     * about byte arrays
     */
    public void setPayload (TOSPacket pkt) {
	byte[] data = pkt.toByteArray();

	// At most 28 bytes are copied. A shorter payload leaves the remaining bytes as they were,
	// which is zero for a new packet.
	for (int idx = 0; idx < 28 && idx < data.length; idx++) {
	    payload[idx] = data[idx];
	}
    }

    public int getCommand () {
	return cmd;
    }

    /**
     * Returns the data in the payload portion of the mote packet as a 
     * response packet
     */
    public ResponsePacket getPayloadAsResponse () {
	return new ResponsePacket(payload);
    }

    /**
     * Converts self into byte array
     */
    public byte[] toByteArray () {
	byte[] ret = new byte[PACKET_LENGTH];

	// For example, 0x3141 goes out as 0x31 then 0x41.
	ret[0x00] = (byte) ((header >> 8) & 0xff);
	ret[0x01] = (byte) (header & 0xff); 
	ret[0x02] = (byte) cmd;

	for (int i = 3; i < PACKET_LENGTH; i++) {
	    ret[i] = payload[i - 3];
	}

	return ret;
    }
}
