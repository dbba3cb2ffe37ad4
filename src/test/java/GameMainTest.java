/*
 * Starts the game once with teams of 3 and 2 players, then drives it as a user and as motes would:
 * it clicks the Scoreboard's menu items on the Swing thread, and it talks to the server over
 * loopback TCP and UDP sockets. The tests then check player state, scores, the clock and the
 * packets the server sends. The tests run in name order and share the static GameMain state, so
 * most begin with "Reset Game", and any test that changes the clock or send rate sets it back.
 * Asynchronous effects are checked with await, which polls a condition for up to 5 seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tests the program through its menus and its mote links. The program binds
 * its port for good, so it is started once and every test shares it; each
 * test leaves the game paused.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMainTest {

    /**
     * The payload starts after three header bytes, and 0x0D is the toggle's offset within it, so
     * this indexes byte 16 of a raw packet.
     */
    private static final int TOGGLE = 3 + 0x0D;	// ControlPacket.toggle in a MotePacket

    @BeforeClass
    public static void startProgram () {
	// Team 0 gets 3 players and team 1 gets 2, so the IDs run 1–3 and 4–5; polling and answers
	// rely on that numbering.
	GameMain.main(new String[] {"-a", "3", "-b", "2", "-rate", "100"});
    }

    @Test
    public void badArguments () throws Exception {
	// A separate JVM is needed because main in this one has already started. "-x" is unknown and
	// "-a" lacks its value; each must exit with status 1. Stderr is merged into stdout so the
	// message is found on either stream.
	for (String bad : new String[] {"-x", "-a"}) {
	    Process game = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
		"-cp", System.getProperty("java.class.path"), "GameMain", bad)
		.redirectErrorStream(true).start();
	    assertEquals(1, game.waitFor());
	    assertTrue(new String(game.getInputStream().readAllBytes())
		.contains("Couldn't understand arguments"));
	}
    }

    @Test
    public void start () {
	assertTrue(GameMain.scoreboard.isShowing());
	assertTrue(GameMain.iface.isShowing());
	assertEquals(3, GameMain.teams[0].getNumPlayers());
	assertEquals(2, GameMain.teams[1].getNumPlayers());
	for (int i = 0; i < 3; i++) {
	    assertTrue(player(0, i).getX() <= GameInterface.FIELD_WIDTH / 2);
	}
	for (int i = 0; i < 2; i++) {
	    assertTrue(player(1, i).getX() >= GameInterface.FIELD_WIDTH / 2);
	}
	assertFalse(GameMain.inPlay);
    }

    @Test
    public void tcpLink () throws Exception {
	click("Reset Game");
	lax(true);
	try (Socket mote = connect()) {
	    // Zeroing the first byte breaks the magic number, so this answer for ID 2 must be dropped;
	    // the last assertion checks that player 2 never moved. The sleep lets the server consume
	    // it before the next write.
	    byte[] bad = answer(1, 2, 7, -7).toByteArray();
	    bad[0] = 0;
	    mote.getOutputStream().write(bad);
	    Thread.sleep(200);
	    // Two answers arriving as 40 bytes and then 22 are each read whole
	    byte[] two = new byte[2 * MotePacket.PACKET_LENGTH];
	    System.arraycopy(answer(1, 1, 7, -7).toByteArray(), 0, two, 0, MotePacket.PACKET_LENGTH);
	    System.arraycopy(answer(1, 3, 6, -6).toByteArray(), 0, two, MotePacket.PACKET_LENGTH,
		MotePacket.PACKET_LENGTH);
	    // The first write carries one whole 31-byte packet plus 9 bytes of the next, so the server
	    // must hold the partial packet until the remaining 22 bytes arrive.
	    mote.getOutputStream().write(two, 0, 40);
	    Thread.sleep(200);
	    mote.getOutputStream().write(two, 40, 22);
	    await(() -> player(0, 0).velX == 7 && player(0, 0).velY == -7);
	    await(() -> player(0, 2).velX == 6 && player(0, 2).velY == -6);
	    assertEquals(0, player(0, 1).velX);
	} finally {
	    lax(false);
	}
	// After a disconnect the next mote is accepted and greeted
	connect().close();
    }

    @Test
    public void udpLink () throws Exception {
	click("Reset Game");
	// A second link is created on the shared controller; sending before start, with no mote
	// address known yet, must not throw.
	MoteSocketUDP link = new MoteSocketUDP(GameMain.controller);
	link.send(new MotePacket(MotePacket.CMD_HELLO));	// no mote yet
	link.start();
	lax(true);
	// The mote listens one port above the server, where the server's HELLO reply is expected.
	try (DatagramSocket mote = new DatagramSocket(MoteSocketUDP.SERVER_PORT + 1)) {
	    mote.setSoTimeout(5000);
	    sendTo(mote, new MotePacket(MotePacket.CMD_HELLO));
	    DatagramPacket in = new DatagramPacket(new byte[MotePacket.PACKET_LENGTH],
		MotePacket.PACKET_LENGTH);
	    mote.receive(in);
	    MotePacket hello = new MotePacket(in.getData());
	    assertTrue(hello.hasValidHeader());
	    assertEquals(MotePacket.CMD_HELLO, hello.getCommand());

	    // Team 2, ID 5 is team 1's second player, index 1.
	    sendTo(mote, answer(2, 5, -3, 4));
	    await(() -> player(1, 1).velX == -3 && player(1, 1).velY == 4);
	} finally {
	    lax(false);
	}
    }

    @Test
    public void polling () throws Exception {
	click("Reset Game");
	// Nothing is answered here, so the order in which the server polls is the only thing observed.
	player(0, 1).mergeWith(player(0, 2));	// a group of 2 and 3, led by 2
	List<Integer> polled = new ArrayList<Integer>();
	try (Socket mote = connect()) {
	    click("Resume Game");
	    while (polled.size() < 10) {
		polled.add(readPoll(mote).destPlayer);
	    }
	} finally {
	    click("Pause Game");
	}
	// The single players in one cycle, the captain alone in the next
	int start = polled.indexOf(1);
	// Ten polls always hold a full five-poll cycle, so player 1's first poll must fall within the
	// first five.
	assertTrue(start < 5);
	assertEquals(Arrays.asList(1, 3, 4, 5, 2), polled.subList(start, start + 5));
	// Nobody answered, so each poll counts as dropped
	assertTrue(player(0, 0).packetsDropped > 0);
	assertTrue(player(0, 1).packetsDropped > 0);
    }

    @Test
    public void answers () throws Exception {
	click("Reset Game");
	try (Socket mote = connect()) {
	    click("Resume Game");
	    ResponsePacket poll;
	    do {
		poll = readPoll(mote);
	    } while (poll.destTeam != 2);
	    mote.getOutputStream().write(answer(2, poll.destPlayer, 100, -100).toByteArray());
	    // Team 1's IDs are 4 and 5, so subtracting 4 gives the index.
	    Player polled = player(1, poll.destPlayer - 4);
	    // Kept within the speed limit of a single player
	    await(() -> polled.velX == 20 && polled.velY == -20);
	} finally {
	    click("Pause Game");
	}

	// After a reset nobody has been polled, so every answer is late
	click("Reset Game");
	Player late = player(0, 0);
	// receiveData is called directly and synchronously, so the counters can be checked at once.
	// With the game reset and tolerance off, this answer is counted out of turn and the velocity
	// stays 0.
	GameMain.controller.receiveData(answer(1, 1, 5, 5).getPayloadAsResponse());
	assertEquals(1, late.packetsOutOfTurn);
	assertEquals(0, late.velX);
	lax(true);
	try {
	    GameMain.controller.receiveData(answer(1, 1, 5, 5).getPayloadAsResponse());
	    assertEquals(5, late.velX);
	    // An unknown team or an ID out of the team's range changes no player
	    for (int[] nobody : new int[][] {{3, 1}, {1, 4}, {2, 3}, {2, 6}}) {
		GameMain.controller.receiveData(answer(nobody[0], nobody[1], 9, 9)
		    .getPayloadAsResponse());
	    }
	    for (int tm = 0; tm < 2; tm++) {
		for (int pl = 0; pl < GameMain.teams[tm].getNumPlayers(); pl++) {
		    assertTrue(player(tm, pl).velX != 9);
		}
	    }
	} finally {
	    lax(false);
	}
    }

    @Test
    public void field () throws Exception {
	click("Reset Game");
	GameController rules = GameMain.controller;
	Player a1 = player(0, 0), a2 = player(0, 1), a3 = player(0, 2);
	Player b4 = player(1, 0), b5 = player(1, 1);

	// Same team: merge
	rules.playerCollision(a1, a2);
	// a1 is already a group of 2, so absorbing a3 makes it 3, and a3 records a1's ID.
	rules.playerCollision(a3, a1);
	assertEquals(3, a1.size);
	assertEquals(a1.getID(), a3.merged);
	assertFalse(a3.enabled);

	// Opponents: the bigger loses as many as the smaller had
	rules.playerCollision(b4, a1);
	assertEquals(2, a1.size);
	assertTrue((b4.nextAction & Player.ACT_TELEPORT) != 0);

	// Same size: both unmerge
	b4.mergeWith(b5);
	// b4 plus b5 gives size 2 against a1's 2. Equal sizes break both groups, which re-enables a2,
	// a3 and b5.
	rules.playerCollision(b4, a1);
	assertEquals(1, a1.size);
	assertEquals(1, b4.size);
	assertTrue(a2.enabled && a3.enabled && b5.enabled);

	// A goal adds the group's size to its team
	a1.mergeWith(a2);
	// Starting 1 pixel from the right edge and moving 20 to the right crosses the goal line at the
	// centre height; the group of 2 scores 2 from the reset score of 0.
	a1.setX(639);
	a1.setY(240);
	a1.setVelocity(20, 0);
	a1.updatePosition(GameInterface.REFRESH_RATE);
	assertEquals(2, GameMain.teams[0].getScore());

	// Leaving the field is flagged
	b4.setX(400);
	b4.setY(479);
	b4.setVelocity(0, 20);
	// Clearing the flags first makes the out-of-bounds flag the only one set.
	b4.resetActions();
	b4.updatePosition(GameInterface.REFRESH_RATE);
	assertEquals(Player.ACT_OUT_OF_BOUNDS, b4.nextAction);

	// The field stops a player that missed 3 polls
	b5.setVelocity(20, 20);
	// The field loop clears the velocity on its own thread, so the test waits for it.
	b5.timesNotResponded = GameInterface.DEAD_COUNT;
	await(() -> b5.velX == 0 && b5.velY == 0);
    }

    @Test
    public void clock () throws Exception {
	Scoreboard board = GameMain.scoreboard;
	click("Reset Game");
	// What the board's timer does each second
	Runnable tick = () -> board.actionPerformed(new ActionEvent(new Timer(0, null), 0, null));
	board.gameClock = 100;
	SwingUtilities.invokeAndWait(tick);
	// While paused, a tick does not count the clock down.
	assertEquals(100, board.gameClock);

	board.gameClock = 1;
	click("Resume Game");
	SwingUtilities.invokeAndWait(tick);
	// The last second running out ends play.
	assertEquals(0, board.gameClock);
	assertFalse(GameMain.inPlay);
	click("Reset Game Clock to 5 Minutes");
    }

    @Test
    public void gameMenu () throws Exception {
	// A mote must be connected for the pause to produce stop packets.
	try (Socket mote = connect()) {
	    click("Resume Game");
	    assertTrue(GameMain.inPlay);
	    click("Pause Game");
	    assertFalse(GameMain.inPlay);
	    Set<Integer> stopped = new HashSet<Integer>();
	    // Polls sent before the pause are read and ignored until each of the five IDs has received
	    // a packet with toggle off.
	    while (stopped.size() < 5) {
		byte[] pkt = read(mote);
		if (pkt[TOGGLE] == Player.TOGGLE_OFF) {
		    stopped.add(new MotePacket(pkt).getPayloadAsResponse().destPlayer);
		}
	    }
	}

	// Scores and a position are dirtied so the reset has something to undo.
	GameMain.teams[0].score = 3;
	GameMain.teams[1].score = 4;
	player(0, 0).setX(600);
	click("Reset Game");
	assertEquals(0, GameMain.teams[0].getScore());
	assertEquals(0, GameMain.teams[1].getScore());
	assertEquals(0, GameMain.controller.packetCount);
	assertTrue(player(0, 0).getX() <= GameInterface.FIELD_WIDTH / 2);
    }

    @Test
    public void clockMenu () throws Exception {
	Scoreboard board = GameMain.scoreboard;
	click("Reset Game Clock to 10 Minutes");
	assertEquals(600, board.gameClock);
	click("Add Minute");
	assertEquals(660, board.gameClock);
	board.gameClock = 30;
	click("Subtract Minute");
	// 30 seconds minus a minute stops at 0 instead of going negative.
	assertEquals(0, board.gameClock);
	click("Reset Game Clock to 5 Minutes");
    }

    @Test
    public void utilityMenu () throws Exception {
	click("Reset Game");
	Player a1 = player(0, 0), a2 = player(0, 1), a3 = player(0, 2);
	a1.mergeWith(a2);
	// Clearing a3's flags shows what each menu item does to a single player. "Unmerge Merged"
	// leaves a3 alone, while "Unmerge All" teleports it too.
	a3.resetActions();
	click("Unmerge Merged");
	assertEquals(1, a1.size);
	assertTrue(a2.enabled);
	assertEquals(0, a3.nextAction);
	click("Unmerge All");
	assertEquals(Player.ACT_TELEPORT, a3.nextAction);

	String table = printed("Display Player Stats");
	for (int id = 1; id <= 5; id++) {
	    // Each player's row starts with its ID followed by a tab.
	    assertTrue(table.contains("\n" + id + "\t"));
	}
    }

    @Test
    public void sendRate () throws Exception {
	GameController controller = GameMain.controller;
	int rate = controller.getSendRate();
	// Each step changes the rate by 1 ms and prints the new value.
	assertTrue(printed("Increase Time Between Packets").contains("Send rate: " + (rate + 1)));
	assertEquals(rate + 1, controller.getSendRate());
	assertTrue(printed("Decrease Time Between Packets")
	    .contains("Time between packets (ms): " + rate));
	assertEquals(rate, controller.getSendRate());

	// Never below 0, and at 0 the polling goes on
	try (Socket mote = connect()) {
	    // At 0, a further decrease keeps the rate at 0, and a poll must still arrive.
	    controller.setSendRate(0);
	    click("Decrease Time Between Packets");
	    assertEquals(0, controller.getSendRate());
	    click("Resume Game");
	    readPoll(mote);
	} finally {
	    click("Pause Game");
	    controller.setSendRate(rate);
	}
    }

    /////////////////////////////////////////////////////////////////////////
    //	Helpers
    /////////////////////////////////////////////////////////////////////////

    private static Player player (int team, int index) {
	// The index is zero-based within the team, unlike the IDs.
	return GameMain.teams[team].getPlayerAtIndex(index);
    }

    /**
     * Chooses the Scoreboard's menu item with the given text, as a user does
     */
    private static void click (String text) throws Exception {
	JMenuItem item = item(text);
	// invokeAndWait returns only after the click's handlers have run on the event thread, so the
	// test sees their effects.
	SwingUtilities.invokeAndWait(item::doClick);
    }

    private static JMenuItem item (String text) {
	// Only each menu's top-level items are searched. A missing text fails the test instead of
	// returning null.
	for (int m = 0; m < GameMain.scoreboard.getJMenuBar().getMenuCount(); m++) {
	    JMenu menu = GameMain.scoreboard.getJMenuBar().getMenu(m);
	    for (int i = 0; i < menu.getItemCount(); i++) {
		if (menu.getItem(i).getText().equals(text)) {
		    return menu.getItem(i);
		}
	    }
	}
	throw new AssertionError("No menu item " + text);
    }

    private static void lax (boolean on) {
	((JCheckBoxMenuItem) item("Tolerate late packets")).setSelected(on);
    }

    /**
     * Returns what choosing the menu item prints
     */
    private static String printed (String text) throws Exception {
	PrintStream out = System.out;
	ByteArrayOutputStream buf = new ByteArrayOutputStream();
	// Autoflush ensures that println output reaches the buffer before it is read.
	System.setOut(new PrintStream(buf, true));
	try {
	    click(text);
	} finally {
	    // The real stream is restored even if the click throws.
	    System.setOut(out);
	}
	return buf.toString();
    }

    private static void await (BooleanSupplier done) throws InterruptedException {
	// At most 100 waits of 50 ms, that is 5 seconds, followed by one final check that fails the
	// test.
	for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
	    Thread.sleep(50);
	}
	assertTrue(done.getAsBoolean());
    }

    /**
     * Connects a mote over TCP and checks that the program greets it
     */
    private static Socket connect () throws IOException {
	Socket mote = new Socket(InetAddress.getLoopbackAddress(), MoteSocketTCP.SERVER_PORT);
	// The 5 second timeout turns a packet that never arrives into a failure instead of a hang.
	mote.setSoTimeout(5000);
	assertEquals(MotePacket.CMD_HELLO, new MotePacket(read(mote)).getCommand());
	return mote;
    }

    private static byte[] read (Socket mote) throws IOException {
	byte[] pkt = new byte[MotePacket.PACKET_LENGTH];
	// readFully blocks until all 31 bytes are in, so split TCP segments are joined.
	new DataInputStream(mote.getInputStream()).readFully(pkt);
	return pkt;
    }

    /**
     * Reads a poll; its destTeam and destPlayer sit where a response has them
     */
    private static ResponsePacket readPoll (Socket mote) throws IOException {
	MotePacket pkt = new MotePacket(read(mote));
	assertEquals(MotePacket.CMD_SEND_TO_PLAYER, pkt.getCommand());
	return pkt.getPayloadAsResponse();
    }

    private static MotePacket answer (int team, int id, int dx, int dy) {
	// Fields not set here keep their defaults; only source team, ID and deltas matter to the
	// controller.
	ResponsePacket rsp = new ResponsePacket();
	MotePacket pkt = new MotePacket(MotePacket.CMD_DATA_FROM_PLAYER);

	rsp.srcTeam	= team;
	rsp.srcPlayer	= id;
	rsp.deltaX	= dx;
	rsp.deltaY	= dy;
	pkt.setPayload(rsp);
	return pkt;
    }

    private static void sendTo (DatagramSocket mote, MotePacket pkt) throws IOException {
	byte[] buf = pkt.toByteArray();
	// Sent to the server's UDP port on loopback, from the mote's own bound port.
	mote.send(new DatagramPacket(buf, buf.length, InetAddress.getLoopbackAddress(),
	    MoteSocketUDP.SERVER_PORT));
    }
}
