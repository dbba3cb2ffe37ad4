/*
 * ResponsePacket class:
 * represents a response packet
 */
public class ResponsePacket implements TOSPacket {

    //source team number/source player number
    public int srcTeam, srcPlayer;

    //destination team number/destination player number
    public int destTeam, destPlayer;

    //change in velocity for x, y
    public int deltaX, deltaY;

    //constructor given byte array
    public ResponsePacket(byte[] b) {
        // Byte values are sign-extended, so fields read back in the range -128 to 127.
        srcTeam = b[0];
        srcPlayer = b[1];
        destTeam = b[2];
        destPlayer = b[3];
        deltaX = b[4];
        // deltaY sits at offset 6, leaving offset 5 unused, matching toByteArray.
        deltaY = b[6];
    }

    //constructor, all zeroes
    public ResponsePacket() {
        srcTeam = 0;
        srcPlayer = 0;
        destTeam = 0;
        destPlayer = 0;
        deltaX = 0;
        deltaY = 0;
    }

    //get byte array
    public byte[] toByteArray() {
        // The packet is fixed at 28 bytes; bytes not written here stay zero.
        byte[] b = new byte[28];
        b[0] = (byte)srcTeam;
        b[1] = (byte)srcPlayer;
        b[2] = (byte)destTeam;
        b[3] = (byte)destPlayer;
        // Casting to byte keeps only the low eight bits, so velocity changes outside -128 to 127
        // wrap.
        b[4] = (byte)deltaX;
        b[6] = (byte)deltaY;
        return b;
    }
}
