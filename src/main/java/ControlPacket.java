/**
 * Builds the control message that the server sends to one player and packs it into the 28-byte
 * payload of a mote packet. The Player constructor copies that player's target, merge state,
 * pending action and position, plus both team scores.
 */
public class ControlPacket implements TOSPacket {
    public int srcTeam;
    public int srcPlayer;
    public int destTeam;
    public int destPlayer;
    public int merged;
    public int scoreA;
    public int scoreB;
    public int action;
    public int posX;
    public int posY;
    public boolean reset;
    public int toggle;

    public ControlPacket (Player destination) {
	this();
	// Teams go out numbered from 1, so internal team 0 is sent as 1 and team 1 as 2.
	destTeam	= destination.team + 1;
	destPlayer	= destination.getID();
	merged		= destination.merged;
	action		= destination.nextAction;
	scoreA		= GameMain.teams[0].getScore();
	scoreB		= GameMain.teams[1].getScore();
	posX		= destination.getX();
	posY		= destination.getY();
	toggle		= Player.TOGGLE_ON;
    }

    public ControlPacket () {
	srcTeam		= 0;
	srcPlayer	= 0;
	destTeam	= 0;
	destPlayer	= 0;
	merged		= 0;
	scoreA		= 0;
	scoreB		= 0;
	action		= 0;
	posX		= 0;
	posY		= 0;
	reset		= false;
	toggle		= 0;
    }

    public byte[] toByteArray () {
	byte[] ret = new byte[28];

	ret[0x00] = (byte) srcTeam;
	ret[0x01] = (byte) srcPlayer;
	ret[0x02] = (byte) destTeam;
	ret[0x03] = (byte) destPlayer;
	// Positions take two bytes each, low byte first; for example, posX 300 is written as 0x2C then
	// 0x01. Bytes 0x0E to 0x1B stay zero.
	ret[0x04] = (byte) (posX & 0xff);
	ret[0x05] = (byte) (posX >> 8 & 0xff);
	ret[0x06] = (byte) (posY & 0xff);
	ret[0x07] = (byte) (posY >> 8 & 0xff);
	ret[0x08] = (byte) merged;
	ret[0x09] = (byte) scoreA;
	ret[0x0A] = (byte) scoreB;
	ret[0x0B] = (byte) action;
	if (reset) {
	    ret[0x0C] = 1;
	} else {
	    ret[0x0C] = 0;
	}
	ret[0x0D] = (byte) toggle;

	return ret;
    }
}
