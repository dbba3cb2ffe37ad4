/*
 * Shows the game's score window: each refresh paints a background image, both team names, both
 * scores and a minutes:seconds clock onto an offscreen image held by a label, then repaints the
 * panel. A Swing Timer and every menu item send events to the same actionPerformed, which tells
 * them apart by source or by the item's label text. The clock counts down only while
 * GameMain.inPlay is set, and update stops the game whenever the clock reads zero. Game, clock,
 * statistics, unmerge and packet-timing commands are handed on to GameMain.controller.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.Timer;

/*
 * Scoreboard class:
 * represents and manages the GUI for the game.  Displays score, the game clock,
 * and input menus.
 */
public class Scoreboard extends JFrame implements ActionListener {

    //team information
    private Team[] teams;

    //display elements
    private JPanel panel;
    /**
     * Draws into image; the on-screen label shows image through an ImageIcon, so changes appear
     * only after panel.repaint.
     */
    private Graphics2D g;
    private BufferedImage image;
    /**
     * Background loaded from scoreboard.png; update paints it first each time, which covers the
     * text from the previous refresh.
     */
    private BufferedImage bimg;

    //lax timing checkbox
    private JCheckBoxMenuItem allowLaxTimingItem;

    //game clock (seconds remaining, decremented once per refresh)
    public int gameClock;

    //constants
    public static final String TEAM_A_NAME = "Tuesday";
    public static final String TEAM_B_NAME = "Thursday";
    /**
     * Timer delay in milliseconds.
     */
    public static final int REFRESH_RATE = 1000;

    //constructor
    public Scoreboard(Team[] ts) {
        super("Scoreboard");

        // Size of the offscreen image; the panel is made 20 pixels taller than this.
        int w = 720;
        int h = 64;

        teams = ts;

        // Starts at 300 seconds, shown as 05:00.
        gameClock = 5 * 60;

        // Closing this window ends the whole program, not just the scoreboard.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                setVisible(false);
                dispose();
                System.exit(0);
            }
        });

        panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        panel.setPreferredSize(new Dimension(w, h + 20));
        panel.setBackground(Color.BLACK);
        panel.add(new JLabel(new ImageIcon(image)));
        g = (Graphics2D)image.getGraphics();

        // The image is looked up next to the GameMain class; if reading it throws, the program
        // exits with status 1.
        try {
            bimg = ImageIO.read(GameMain.class.getResource("scoreboard.png"));
        }
        catch (IOException ie) {
            System.err.println("Cannot load field background scoreboard.png");
            System.exit(1);
        }

        getContentPane().add(panel);
        setResizable(false);        
        pack();
        // Must run before anything calls allowsLaxTiming, because the checkbox it reads is created
        // here.
        initMenuBar();
        setVisible(true);
        // Paints the first frame at once rather than waiting a full second for the first timer
        // tick.
        update();
        // Fires once per second, which is what makes gameClock count in seconds.
        new Timer(REFRESH_RATE, this).start();
    }

    //updates the GUI
    public void update() {
        //team names
        g.drawImage(bimg, null, 0, 0);
        g.setColor(Color.WHITE);
        g.setFont(new Font("Verdana", Font.PLAIN, 9));
        g.drawString(TEAM_A_NAME, 82, 50);
        g.drawString(TEAM_B_NAME, 596, 50);

        //scores
        Font scoreFont = new Font("Verdana", Font.PLAIN, 24);
        g.setFont(scoreFont);
        FontMetrics fm = g.getFontMetrics(scoreFont);
        String st = Integer.toString(teams[0].getScore());
        // Centres the score on x = 100; for a string 20 pixels wide it is drawn from x = 90. The
        // second score is centred the same way on x = 617.
        g.drawString(st, 100 - fm.stringWidth(st) / 2, 36);
        st = Integer.toString(teams[1].getScore());
        g.drawString(st, 617 - fm.stringWidth(st) / 2, 36);

        //game clock
        if (gameClock == 0) {
            // Runs on every refresh while the clock is zero, not just when it first reaches zero,
            // so choosing Resume Game with the clock at zero lets play go on only until the next
            // tick.
            stopGame();
        }
        // Minutes and seconds from whole seconds, e.g. 75 gives "01:15" and 300 gives "05:00"; 100
        // minutes or more prints three minute digits.
        st = String.format("%02d:%02d", gameClock / 60, gameClock % 60);
        g.drawString(st, 324, 36);
        
        // Needed because drawing into image does not by itself redraw the label.
        panel.repaint();
    }

    //starts game
    public void startGame() {
        // This flag is what lets timer ticks decrement gameClock.
        GameMain.inPlay = true;
        GameMain.controller.startAllPlayers(false);
    }

    //stops game
    public void stopGame() {
        GameMain.inPlay = false;
        GameMain.controller.stopAllPlayers();
    }

    //handle events
    public void actionPerformed(ActionEvent ae) {
        // Menu items are matched by their exact label text below, so renaming an item needs the
        // matching string changed here too. The lax-timing checkbox also reaches this method but
        // matches no branch; its state is read through allowsLaxTiming instead.
        if (ae.getSource() instanceof Timer) {
            // Ticks stop at zero, so ticks alone never make the clock negative.
            if (GameMain.inPlay && gameClock > 0) {
                gameClock--;
            }
            update();
        }
        else if (ae.getActionCommand().equals("Reset Game")) {
            // The packet counter is cleared before the game is reset.
            GameMain.controller.packetCount = 0;
            GameMain.resetGame();
        }
        else if (ae.getActionCommand().equals("Resume Game")) {
            startGame();
        }
        else if (ae.getActionCommand().equals("Pause Game")) {
            stopGame();
        }
        else if (ae.getActionCommand().equals("Reset Game Clock to 1 Minute")) {
            // Each clock reset redraws at once instead of waiting for the next tick.
            gameClock = 60;
            update();
        }
        else if (ae.getActionCommand().equals("Reset Game Clock to 5 Minutes")) {
            gameClock = 5 * 60;
            update();
        }
        else if (ae.getActionCommand().equals("Reset Game Clock to 10 Minutes")) {
            gameClock = 10 * 60;
            update();
        }
        else if (ae.getActionCommand().equals("Reset Game Clock to 15 Minutes")) {
            gameClock = 15 * 60;
            update();
        }
        else if (ae.getActionCommand().equals("Reset Game Clock to 20 Minutes")) {
            gameClock = 20 * 60;
            update();
        }
        else if (ae.getActionCommand().equals("Add Minute")) {
            // No upper limit is applied.
            gameClock += 60;
            update();
        }
        else if (ae.getActionCommand().equals("Subtract Minute")) {
            // Clamped at zero, e.g. 30 becomes -30 and then 0; the update that follows then stops
            // the game.
            gameClock -= 60;
            if (gameClock < 0) {
                gameClock = 0;
            }
            update();
        }
        else if (ae.getActionCommand().equals("Display Player Stats")) {
            GameMain.controller.displayHealth();
        }
        else if (ae.getActionCommand().equals("Increase Time Between Packets")) {
            GameMain.controller.increaseSendTime();
        }
        else if (ae.getActionCommand().equals("Decrease Time Between Packets")) {
            GameMain.controller.decreaseSendTime();
        }
        else if (ae.getActionCommand().equals("Unmerge All")) {
            GameMain.controller.unmergeAll();
        }
        else if (ae.getActionCommand().equals("Unmerge Merged")) {
            GameMain.controller.unmergeMerged();
        }
    }

    //whether or not lax timing is allowed
    public boolean allowsLaxTiming() {
        // Reads the checkbox each call, so a change applies at once without any event handling.
        return allowLaxTimingItem.getState();
    }

    //initialize the menu bar
    private void initMenuBar() {
        // Each menu's mnemonic letter opens it from the keyboard.
        JMenu gameMenu = new JMenu("Game");
        gameMenu.setMnemonic('G');
        JMenu clockMenu = new JMenu("Clock");
        clockMenu.setMnemonic('C');
        JMenu utilityMenu = new JMenu("Utility");
        utilityMenu.setMnemonic('U');
        JMenu parametersMenu = new JMenu("Parameters");
        parametersMenu.setMnemonic('P');

        JMenuItem resetGameItem = new JMenuItem("Reset Game");
        // Ctrl shortcuts exist only for reset, resume, pause, add or subtract minute, and the two
        // packet-timing items.
        resetGameItem.setAccelerator(KeyStroke.getKeyStroke("ctrl R"));
        resetGameItem.addActionListener(this);

        JMenuItem startGameItem = new JMenuItem("Resume Game");
        startGameItem.setAccelerator(KeyStroke.getKeyStroke("ctrl S"));
        startGameItem.addActionListener(this);

        JMenuItem stopGameItem = new JMenuItem("Pause Game");
        stopGameItem.setAccelerator(KeyStroke.getKeyStroke("ctrl P"));
        stopGameItem.addActionListener(this);

        JMenuItem addMinuteItem = new JMenuItem("Add Minute");
        addMinuteItem.setAccelerator(KeyStroke.getKeyStroke("ctrl M"));
        addMinuteItem.addActionListener(this);

        JMenuItem subtractMinuteItem = new JMenuItem("Subtract Minute");
        subtractMinuteItem.setAccelerator(KeyStroke.getKeyStroke("ctrl N"));
        subtractMinuteItem.addActionListener(this);

        JMenuItem oneMinuteItem = new JMenuItem("Reset Game Clock to 1 Minute");
        oneMinuteItem.addActionListener(this);
        JMenuItem fiveMinutesItem = new JMenuItem("Reset Game Clock to 5 Minutes");
        fiveMinutesItem.addActionListener(this);

        JMenuItem tenMinutesItem = new JMenuItem("Reset Game Clock to 10 Minutes");
        tenMinutesItem.addActionListener(this);

        JMenuItem fifteenMinutesItem = new JMenuItem("Reset Game Clock to 15 Minutes");
        fifteenMinutesItem.addActionListener(this);

        JMenuItem twentyMinutesItem = new JMenuItem("Reset Game Clock to 20 Minutes");
        twentyMinutesItem.addActionListener(this);

        JMenuItem playerStatsItem = new JMenuItem("Display Player Stats");
        playerStatsItem.addActionListener(this);

        JMenuItem unmergeAllItem = new JMenuItem("Unmerge All");
        unmergeAllItem.addActionListener(this);

        JMenuItem unmergeMergedItem = new JMenuItem("Unmerge Merged");
        unmergeMergedItem.addActionListener(this);

        // A JCheckBoxMenuItem starts unchecked, so late packets are not tolerated until the user
        // ticks it.
        allowLaxTimingItem = new JCheckBoxMenuItem("Tolerate late packets");
        allowLaxTimingItem.addActionListener(this);

        JMenuItem increaseSendTimeItem = new JMenuItem("Increase Time Between Packets");
        increaseSendTimeItem.setAccelerator(KeyStroke.getKeyStroke("ctrl L"));
        increaseSendTimeItem.addActionListener(this);

        JMenuItem decreaseSendTimeItem = new JMenuItem("Decrease Time Between Packets");
        decreaseSendTimeItem.setAccelerator(KeyStroke.getKeyStroke("ctrl K"));
        decreaseSendTimeItem.addActionListener(this);

        // Items appear in each menu in the order they are added, and the menus appear left to
        // right in the order they are added to the bar.
        gameMenu.add(startGameItem);
        gameMenu.add(stopGameItem);
        gameMenu.add(resetGameItem);
        clockMenu.add(addMinuteItem);
        clockMenu.add(subtractMinuteItem);
        clockMenu.add(oneMinuteItem);
        clockMenu.add(fiveMinutesItem);
        clockMenu.add(tenMinutesItem);
        clockMenu.add(fifteenMinutesItem);
        clockMenu.add(twentyMinutesItem);
        utilityMenu.add(playerStatsItem);
        utilityMenu.add(unmergeMergedItem);
        utilityMenu.add(unmergeAllItem);
        parametersMenu.add(allowLaxTimingItem);
        parametersMenu.add(increaseSendTimeItem);
        parametersMenu.add(decreaseSendTimeItem);
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(gameMenu);
        menuBar.add(clockMenu);
        menuBar.add(utilityMenu);
        menuBar.add(parametersMenu);
        setJMenuBar(menuBar);
    }
}
