import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Essentially controls the timing of the game. Handles sending and receiving
 * packets as well as deciding which player to run next.
 */
public class GameController extends TimerTask {
    private int currentTeam;
    private int currentPlayer;
    private Player curPlayerObject;
    private Team[] teams;
    private MoteSocket motes;
    /**
     * State alternates after each full pass over both teams. CAPTAIN polls only merged players
     * (size > 1), and UNMERGED polls only single players.
     */
    private int state = 0;
    private boolean currentResponded;
    public int packetCount;
    private Timer timer;
    private TimerTask task;
    private long lastTimerEvent;

    private static final int STATE_UNMERGED = 0x01;
    private static final int STATE_CAPTAIN  = 0x02;

    /**
     * This is the default, and the -rate argument in GameMain replaces it.
     */
    public static final int SEND_RATE = 27;	   // Milliseconds between packets
    public static final boolean ALWAYS_SEND_ON  = true;

    /**
     * Construct the game controller with the teams we are going to play
     */
    public GameController (Team[] _teams) {
	currentTeam	= 0;
	currentPlayer	= -1;
	state	    	= STATE_CAPTAIN;
	teams	    	= _teams;
	// This starts true so that the first poll charges a missed reply to nobody.
	currentResponded= true;
	timer		= new Timer();

	// Polling starts here, before setSockets. run sends only while GameMain.inPlay is set, and
	// resetGame leaves it false.
	setSendRate(GameMain.sendRate);
    }

    /**
     * Give the controller the socket to listening on for data
     */
    public void setSockets (MoteSocket sock) {
	motes	= sock;
    }

    /**
     * Returns the time between packets in milliseconds
     */
    public int getSendRate () {
	return GameMain.sendRate;
    }

    /**
     * Sets the time between packets and schedules the polling at that period.
     * A TimerTask runs on one schedule only, so each period gets a new task;
     * Timer refuses a period of 0, so at 0 it polls as fast as it can.
     */
    public void setSendRate (int newRate) {
	// GameMain keeps the requested rate even when it is 0 or negative. Only the timer period is
	// clamped to at least 1 ms.
	int period = Math.max(newRate, 1);

	GameMain.sendRate = newRate;

	if (task != null) {
	    task.cancel();
	}
	task = new TimerTask() {
	    public void run () {
		GameController.this.run();
	    }
	};

	// Fixed-rate scheduling runs late ticks back to back to catch up. Plain schedule lets a delay
	// push all later ticks back.
	if (GameMain.useFixedTiming) {
	    timer.scheduleAtFixedRate(task, period, period);
	} else {
	    timer.schedule(task, period, period);
	}
    }
 
    public void increaseSendTime () {
	setSendRate(getSendRate() + 1);
	System.out.println("Send rate: " + getSendRate());
    }

    public void decreaseSendTime () {
	if (getSendRate() == 0)
	    return;

	setSendRate(getSendRate() - 1);
	System.out.println("Time between packets (ms): " + getSendRate());
    }

    /**
     * Return the next player in the round robin scheme
     */
    private Player getNextPlayer () {
	// currentPlayer starts at -1, so the first call returns team 0 player 0 and flips CAPTAIN to
	// UNMERGED. The first pass therefore polls single players.
	currentPlayer++;

	// Wrap around to the next team
	if (currentPlayer == teams[currentTeam].getNumPlayers()) {
	    currentPlayer = 0;
	    // With exactly two teams, & 1 toggles between 0 and 1.
	    currentTeam = (currentTeam + 1) & 1;
	}

	// We cycled through all the players
	if (currentPlayer == 0 && currentTeam == 0) {
	    if (state == STATE_UNMERGED) {
		state = STATE_CAPTAIN;
	    } else {
		state = STATE_UNMERGED;
		// This counts each full captain-plus-unmerged cycle once.
		packetCount++;
	    }
	}

	curPlayerObject = teams[currentTeam].getPlayerAtIndex(currentPlayer);
	
	return curPlayerObject;
    }

    /**
     * Records a missed response from the previous player, then sends the
     * next player a packet instructing it to adjust movement.
     */
    private void sendRequest () {

	Player nextPlayer;

	// If we did not receive data in the last conversation
	if (!currentResponded) {
	    // currentTeam and currentPlayer still point at the last polled player, so this must run
	    // before getNextPlayer moves on.
	    nextPlayer = teams[currentTeam].getPlayerAtIndex(currentPlayer);
	
	    nextPlayer.timesNotResponded++;
	    nextPlayer.packetsDropped++;
	}

	////////////////////////////////////////////////////////////////////////
	//	We perform the following state variable juggling to make sure
	//		that polling sticks to the algorithm that we desire.
	
	// Get to the next player
	nextPlayer = getNextPlayer();

	// In the captain state only merged players (size > 1) are polled,
	// in the unmerged state only single players are polled.
	while (state == STATE_CAPTAIN && nextPlayer.getSize() == 1) {
	    nextPlayer = getNextPlayer();
	}

	// Neither loop runs forever while every team has players, because a full pass flips state and
	// ends the loop.
	while (state == STATE_UNMERGED && nextPlayer.getSize() > 1) {
	    nextPlayer = getNextPlayer();
	}

	// Tell the system that we are expecting a packet from this quy
	nextPlayer.expectingPacket = true;
	////////////////////////////////////////////////////////////////////////

	// Build the packet
	ControlPacket req = new ControlPacket(nextPlayer);

	// Reset actions and send!
	nextPlayer.resetActions();
	// req was built before resetActions ran, so it carries the action that was pending at poll
	// time.
	MotePacket send = new MotePacket(MotePacket.CMD_SEND_TO_PLAYER);
	send.setPayload(req);

	// Send it!
	currentResponded = false;
	// This was cleared before sending, so a reply arriving on the socket thread can set it back to
	// true.
	motes.send(send);
    }

    /**
     * Receive the data from the player. Update its change (if any) in position
     * and adjust it accordingly.
     */
    public void receiveData (ResponsePacket rsp) {
	Player sender;

	// Teams arrive numbered 1 and 2, and any other value is dropped.
	if (rsp.srcTeam == 1 || rsp.srcTeam == 2) {
	    sender = teams[rsp.srcTeam - 1].getPlayer(rsp.srcPlayer);
	} else {
	    return;
	}

	if (sender == null) {
	    return;
	}

	if (!sender.expectingPacket) {
	    sender.extraPackets++;
	}
	// This is cleared even when an out-of-turn packet is then rejected below.
	sender.expectingPacket = false;

	// Only the polled player's reply sets currentResponded. Any other sender is counted as late
	// and is used only under lax timing.
	if (sender != curPlayerObject) {
	    sender.packetsOutOfTurn++;

	    // Only accept out-of-turn packets if lax timing is allowed
	    if (!GameMain.scoreboard.allowsLaxTiming()) {
		return;
	    }
	} else {
	    currentResponded = true;
	}

	// We got a response so we're no longer dead
	sender.timesNotResponded = 0;
	sender.dead = false;

	// Update velocity
	sender.setVelocity(rsp.deltaX, rsp.deltaY);
    }

    /////////////////////////////////////////////////////////////////////////
    //	Server commands
    /////////////////////////////////////////////////////////////////////////

    /**
     * Tells the controller that two players have bumped into each other
     * @param player The first player in the collision
     * @param joining The second player in the collision
     */
    public void playerCollision (Player player, Player joining) {

	// If we are on the same team, then we mutually merge
	if (player.team == joining.team) {
	    // On the same team, an already merged joiner absorbs the other player. Otherwise player
	    // absorbs joining.
	    if (joining.isMerged()) {
		joining.mergeWith(player);
	    } else {
		player.mergeWith(joining);
	    }

	// Otherwise the bigger wins
	//
	//	The bigger loses as many members as the smaller had and the
	//	smaller unmerges. If they are the same size, both unmerge.
	//	
	} else {
	    if (player.size < joining.size) {
		joining.unmergeSome(player.size);
		player.unmerge();
	    } else if (player.size > joining.size) {
		player.unmergeSome(joining.size);
		joining.unmerge();
	    } else {
		player.unmerge();
		joining.unmerge();
	    }
	}
    }
    
    /**
     * Tell the game controller that this group has scored
     */
    public void playerScored (Player player) {
	// The score grows by group size, so a merged group of 3 scores 3 points.
	teams[player.team].score += player.size;

	player.timesScored++;

	if (player.isMerged()) {
	    player.unmerge();
	} else {
	    player.gotoRandomOnMySide(new Random());
	}
    }
    
    /**
     * Does nothing; game start is left to the central controller.
     */
    public void startAllPlayers (boolean reset) {
    }

    /**
     * Stops all of the players from moving
     */
    public void stopAllPlayers () {
	sendToggleToAll(Player.TOGGLE_OFF, false);
    }

    private void sendToggleToAll (int toggle, boolean reset) {
	ControlPacket pkt;
	MotePacket req;
	Player player;

	// Sends to all players regardless of their state
	for (int tm = 0; tm < 2; tm++) {
	    // The thread sleeps getSendRate() between packets, so the caller blocks, e.g. 20 players
	    // at 27 ms is about 540 ms. A rate of 0 means no pause. A negative rate makes sleep throw,
	    // and that exception is ignored.
	    for (int pl = 0; pl < teams[tm].getNumPlayers(); pl++) {
		player = teams[tm].getPlayerAtIndex(pl);

		// Actions are cleared before the packet is built here, which is the reverse of
		// sendRequest.
		player.resetActions();

		pkt = new ControlPacket(player);
		pkt.toggle = toggle;
		pkt.reset = reset;

		req = new MotePacket(MotePacket.CMD_SEND_TO_PLAYER);
		req.setPayload(pkt);
		motes.send(req);

		try {
		    Thread.sleep(getSendRate());
		} catch (Exception e) {}
	    }
	}
    }

    /**
     * Dumps all of the statistics for each player to the screen
     */
    public void displayHealth () {

	Player player;
	int notHandled;

	System.out.println("Player\tTeam\tDropped\tLate\tExtra\tMerged\tScored");
	for (int tm = 0; tm < 2; tm++) {
	    for (int pl = 0; pl < teams[tm].getNumPlayers(); pl++) {
	    	player	    = teams[tm].getPlayerAtIndex(pl);
		// Out-of-turn replies are subtracted from the drop count. For example, 5 dropped with 2
		// out of turn shows 3.
		notHandled  = player.packetsDropped - player.packetsOutOfTurn;

	    	System.out.print(player.getID() + "\t");
	    	System.out.print(player.team + "\t");
	    	System.out.print(notHandled + "\t");
	    	System.out.print(player.packetsOutOfTurn + "\t");
		System.out.print(player.extraPackets + "\t");
	    	System.out.print(player.timesMerged + "\t");
	    	System.out.print(player.timesScored + "\t");
		System.out.println();
	    }
	}

	System.out.println("Total packet cycles: " + packetCount);
	System.out.println();
    }

    /**
     * This function tells all of the players to unmerge control
     */
    public void unmergeAll () {
	for (int tm = 0; tm < 2; tm++) {
	    for (int pl = 0; pl < teams[tm].getNumPlayers(); pl++) {
		teams[tm].getPlayerAtIndex(pl).unmerge();
	    }
	}
    }

    /**
     * This function tells all of the merged players to stop merging
     */
    public void unmergeMerged () {
	Player player;

	for (int tm = 0; tm < 2; tm++) {
	    for (int pl = 0; pl < teams[tm].getNumPlayers(); pl++) {
	    	player = teams[tm].getPlayerAtIndex(pl);
		if (player.merged == player.getID()) {
		    player.unmerge();
		}
	    }
	}
    }

    /////////////////////////////////////////////////////////////////////////
    //	Timer thread
    /////////////////////////////////////////////////////////////////////////
    @Override
    /**
     * Each time the timer hits, we sequence forward and perform an update
     */
    public void run () {

	if (GameMain.timingDebug) {
	    // lastTimerEvent starts at 0, so the first event prints the full clock value as its
	    // interval.
	    long now = System.currentTimeMillis();
	    System.out.println("Timer event " + now + "(" + (now - lastTimerEvent) + ")");
	    lastTimerEvent = now;
	}

	if (GameMain.inPlay) {
	    sendRequest();
	}
    }
}
