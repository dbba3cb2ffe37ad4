import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Builds the GUI and handles the updating of the players and their positions
 * on the field
 */
public class GameInterface extends JFrame implements ActionListener {

    ////////////////////////////////////////////////////////////////////////////
    //	Pixels for the top of the soccer field (the rectangle not including the
    //	goalie box)
    ////////////////////////////////////////////////////////////////////////////
    public static final int FIELD_WIDTH		= 640;
    public static final int FIELD_HEIGHT	= 480;
    public static final int FIELD_MARGIN	= 40;
    public static final int GOAL_SIZE		= 96;

    ////////////////////////////////////////////////////////////////////////////
    //	GUI control and refresh stuff
    ////////////////////////////////////////////////////////////////////////////
    public static final int REFRESH_RATE	= 100; 
    public static final boolean IFACE_DEBUG	= false;

    ////////////////////////////////////////////////////////////////////////////
    //	Dead players will be dropped off the map
    ////////////////////////////////////////////////////////////////////////////
    public static final boolean ENABLE_DISAPPEARING	= false;
    /**
     * A player with this many missed polls in a row is stopped in place by updateField.
     */
    public static final int DEAD_COUNT	    		= 3;

    ////////////////////////////////////////////////////////////////////////////
    //	Interface stuff
    ////////////////////////////////////////////////////////////////////////////
    private Team[] teams;
    private BufferedImage image, fieldImage;
    private JPanel panel;
    private Graphics2D g;

    public GameInterface (Team[] _teams) {
	super("CSE 466 Soccer Field");

	// The image is 640 + 2*40 = 720 by 480 + 2*40 = 560 pixels, with the field inset by the margin
	// on every side.
	int width	= FIELD_WIDTH  + FIELD_MARGIN * 2;
	int height	= FIELD_HEIGHT + FIELD_MARGIN * 2;

	setSize(width, height + 124);
	teams = _teams;

	// Make it so that when the GUI is closed the app closes
	addWindowListener(
	    new WindowAdapter() {
	    	public void windowClosing (WindowEvent e) {
		    setVisible(false);
		    dispose();
		    System.exit(0);
	    	}
	    }
	);

	// Setup the background panels
	panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
	// Every frame is drawn into this single image through g. The label shows it, and panel.repaint
	// pushes each update.
	image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	panel.setPreferredSize(new Dimension(width, height));
	panel.setBackground(Color.GRAY);
	panel.add(new JLabel(new ImageIcon(image)));
	g = (Graphics2D) image.getGraphics();
	g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
	    RenderingHints.VALUE_ANTIALIAS_ON);
	getContentPane().add(panel);

	// Other GUI details
	setResizable(false);

	pack();

	// Read in the background image
	try {
	    // The image is loaded from the classpath beside GameMain, and an unreadable file ends the
	    // program.
	    fieldImage = ImageIO.read(GameMain.class.getResource("field.png"));
	} catch (IOException e) {
	    System.err.println("Cannot load field background field.png");
	    System.exit(1);
	}

	// Position the window
	setLocation(0, 150);

	// Done, so show!
	setVisible(true);

	// Start the refresh timer
	new Timer(REFRESH_RATE, this).start();

	// The field is drawn once now. After that, the Swing timer redraws it every REFRESH_RATE ms on
	// the event thread.
	updateField();
    }

    /**
     * Redraws the field and all of the players on it
     */
    private void updateField () {

	Player player;

	// Draw the background
	g.drawImage(fieldImage, null, 0, 0);

	// Draw all players (players that have not responded in a while are
	// stopped)
	for (int tm = 0; tm < 2; tm++) {
	    for (int pl = 0; pl < teams[tm].getNumPlayers(); pl++) {
	    	player = teams[tm].getPlayerAtIndex(pl);

		if (GameMain.inPlay) {
		    // Positions advance only while in play, by one refresh interval of 100 ms per frame.
		    player.updatePosition(REFRESH_RATE);
		}

		// This allows for the server to "not receive data" and still
		// display the player on the field
		if (player.timesNotResponded >= DEAD_COUNT) {
		    // Players at 3 or more missed polls are stopped but still drawn when enabled, even if
		    // dead. Below that count, dead players are hidden.
		    player.setVelocity(0, 0);
		    if (player.enabled) {
			drawPlayer(player);
		    }
		} else if (player.enabled && !player.dead) {
		    drawPlayer(player);
		}
	    }
	}

	// Detect collisions amonst the players
	if (GameMain.inPlay) {
	    // Collisions are tested only in play, after every position has moved for this frame.
	    detectCollisions();
	}

	// Finish off the paused stuff if it is paused
	if (!GameMain.inPlay) {
	    g.setFont(new Font("Verdana", Font.PLAIN, 24));
	    g.setColor(Color.BLUE);
	    g.drawString("Paused", 12, 28);
	}

	// Show the connection status, then display the image
	if (GameMain.motes != null && GameMain.motes.isConnected()) {
	    g.setFont(new Font("Verdana", Font.PLAIN, 12));
	    g.setColor(Color.BLUE);
	    g.drawString("Connected", 12, GameInterface.FIELD_HEIGHT +
		GameInterface.FIELD_MARGIN * 2 - 18);
	}

	panel.repaint();
    }

    /**
     * Checks every pair of live players for overlap and reports each
     * collision to the controller.
     */
    private void detectCollisions () {
	Player[] curWave;
	double distance;
	int sumOfRadiuses;
	int innerLoop;

	// This holds both teams in one array, with team 0 first.
	curWave = new Player[teams[0].getNumPlayers() + teams[1].getNumPlayers()];

	// Load in the player queue
	int idx = 0;
	for (int tm = 0; tm < 2; tm++) {
	    for (int pl = 0; pl < teams[tm].getNumPlayers(); pl++) {
		curWave[idx++] = teams[tm].getPlayerAtIndex(pl);
	    }
	}

	// Now that we have the queue loaded in, go through and test for
	// collisions
	for (int outLoop = -1; ++outLoop != curWave.length; ) {

	    // If they are dead, then we shouldn't worry about them
	    if (!curWave[outLoop].enabled || curWave[outLoop].dead) {
		continue;
	    }

	    // Starting at outLoop + 1 tests each pair once and never tests a player against itself.
	    for (innerLoop = outLoop + 1; innerLoop != curWave.length; ++innerLoop) {
		
		// If they are dead, then we shouldn't worry about them
		if (!curWave[innerLoop].enabled || curWave[innerLoop].dead) {
		    continue;
		}

		// Radii use integer halves, e.g. diameters 15 and 15 give 7 + 7 = 14. A pair that stays
		// within reach is reported again on every refresh.
		sumOfRadiuses = curWave[outLoop].getDiameter() / 2 + 
		    curWave[innerLoop].getDiameter() / 2;
		distance = curWave[innerLoop].distanceTo(curWave[outLoop]);

		// If we found a hit
		if (distance <= sumOfRadiuses) {
		    GameMain.controller.playerCollision(curWave[outLoop],
			curWave[innerLoop]);
		}
	    }
	}
    }

    /**
     * Draws the player on the field based on its team, position and ID
     */
    private void drawPlayer (Player player) {
	int diameter = player.getDiameter();
	// Field y grows upward and screen y grows downward. For example, getY 0 with diameter 20 gives
	// a top edge of 480 - 10 + 40 = 510, centred on the bottom field line at 520.
	int x = player.getX() - diameter / 2 + FIELD_MARGIN;
	int y = FIELD_HEIGHT - (player.getY() + diameter / 2) + FIELD_MARGIN;
	int offset = 4;

	// The players
	if (player.team == 0) {
	    g.setColor(new Color(0x1B7FE9));
	} else {
	    g.setColor(new Color(0xC70046));
	}
	g.fillOval(x, y, diameter, diameter);

	// now draw the outlines
	g.setColor(Color.BLACK);
	g.drawOval(x, y, diameter, diameter);

	// And finally the ID
	if (player.getID() > 9) {
	    // Two-digit IDs are shifted further left so the number stays centred in the circle.
	    offset = 9;
	}
	g.setColor(Color.WHITE);
	g.setFont(new Font("Verdana", Font.BOLD, 12));
	g.drawString(Integer.toString(player.getID()), 
	    x + diameter / 2 - offset, y + diameter / 2 + 5);
    }

    @Override
    /**
     * Refresh the field automatically
     */
    public void actionPerformed (ActionEvent e) {
	// Only the refresh timer triggers a redraw.
	if (e.getSource() instanceof Timer) {
	    updateField();
	}
    }
}
