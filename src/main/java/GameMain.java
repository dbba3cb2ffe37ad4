/**
 * Reads the command-line options, builds both teams and puts them in their starting positions. It
 * then creates the scoreboard, window, controller and mote socket. All of these are kept in static
 * fields that the other classes read directly.
 */
public class GameMain {
    public static Team[] teams;
    public static int numPlayersA;
    public static int numPlayersB;
    public static boolean timingDebug;
    public static boolean useFixedTiming;
    public static int sendRate;
    public static boolean inPlay;
    public static MoteSocket motes;
    public static GameController controller;
    public static Scoreboard scoreboard;
    public static GameInterface iface;

    public static void main (String[] args) {
	boolean useUDP;

	numPlayersA	= 10;
	numPlayersB	= 10;
	useUDP		= false;
	timingDebug	= false;
	useFixedTiming 	= false;
	sendRate	= GameController.SEND_RATE;

	// Each option that takes a value moves i onto that value; if no value follows, or the option
	// is not known, the program exits. For example, "-a 5" sets numPlayersA to 5.
	for (int i = 0; i < args.length; ++i) {
	    if (args[i].equals("-a")) {
		if (!(++i < args.length)) {
		    doBadArgs();
		}
		numPlayersA = Integer.parseInt(args[i]);
	    } else if (args[i].equals("-b")) {
		if (!(++i < args.length)) {
		    doBadArgs();
		}
		numPlayersB = Integer.parseInt(args[i]);
	    } else if (args[i].equals("-rate")) {
		if (!(++i < args.length)) {
		    doBadArgs();
		}
		sendRate = Integer.parseInt(args[i]);
	    } else if (args[i].equals("-udp")) {
		useUDP = true;
	    } else if (args[i].equals("-tdbg")) {
		timingDebug = true;
	    } else if (args[i].equals("-fixed")) {
		useFixedTiming = true;
	    } else {
		doBadArgs();
	    }
	}

	teams	= new Team[2];
	teams[0]= new Team(0, numPlayersA);
	teams[1]= new Team(1, numPlayersB);

	// Players are placed before the window opens, because its constructor draws the field right
	// away.
	resetGame();

	scoreboard = new Scoreboard(teams);
	iface = new GameInterface(teams);
	// The controller's constructor schedules polling at sendRate, so the -rate option must already
	// be parsed at this point.
	controller = new GameController(teams);

	if (useUDP) {
	    motes = new MoteSocketUDP(controller);
	} else {
	    motes = new MoteSocketTCP(controller);
	}
	// The socket needs the controller to deliver replies, and the controller needs the socket to
	// send, so both are linked before the receive thread starts.
	controller.setSockets(motes);
	motes.start();
    }

    private static void doBadArgs () {
	System.err.println("Couldn't understand arguments");
	System.exit(1);
    }

    /**
     * Puts all the players on both teams in their starting positions
     */
    public static void resetGame () {
	// Make sure teams reset
	teams[0].reset();
	teams[1].reset();

	// Put players at starting positions
	teams[0].randomizePlayerPositions(0, 0, GameInterface.FIELD_WIDTH / 2,
	    GameInterface.FIELD_HEIGHT);
	// Team 0 starts in x 0 to 320 and team 1 in x 320 to 640.
	teams[1].randomizePlayerPositions(GameInterface.FIELD_WIDTH / 2, 0,
	    GameInterface.FIELD_WIDTH, GameInterface.FIELD_HEIGHT);

	// While inPlay is false, the controller sends no polls and the window neither moves players
	// nor checks collisions.
	inPlay = false;
    }
}
