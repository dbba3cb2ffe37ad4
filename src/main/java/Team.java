import java.util.Random;

/*
 * Team class:
 * represents a team of players, players' positions, their score
 */
public class Team {

    //players
    private Player[] players;

    //team number
    private int id;

    //score of this team
    public int score;

    //randomizer, used for player positions
    private Random r;

    //constructor
    public Team(int tid, int numPlayers) {
        // Slots stay empty until reset fills them, so players must not be read before reset is
        // called.
        players = new Player[numPlayers];
        id = tid;
        r = new Random();
    }

    //reset score and player information
    public void reset() {
        score = 0;
        for (int i = 0; i < players.length; i++) {
            players[i] = new Player(id, i);
        }
    }

    //get reference to a player
    public Player getPlayer(int i) {
        // Takes a global 1-based ID and maps it to an index, subtracting team A's size for team 1;
        // out of range returns null.
        i--;
        if (id == 1) {
            i -= GameMain.numPlayersA;
        }
        if (i >= players.length || i < 0) {
            return null;
        }
        return players[i];
    }

    //get reference to a player at given index (0 start)
    public Player getPlayerAtIndex(int i) {
        // Takes a 0-based index with no range check.
        return players[i];
    }

    //get number of players
    public int getNumPlayers() {
        return players.length;
    }

    //randomize player positions
    public void randomizePlayerPositions(int minX, int minY, int w, int h) {
        // The bounds arguments are not used; each player picks a spot on its own half.
        for (int i = 0; i < players.length; i++) {
            players[i].gotoRandomOnMySide(r);
        }
    }

    //set score
    public void setScore(int score) {
        this.score = score;
    }

    //get score
    public int getScore() {
        return score;
    }
}
