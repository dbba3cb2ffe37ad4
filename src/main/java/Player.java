import java.util.ArrayList;
import java.util.Random;

/*
 * Player class:
 * represents a player on the field and stores player parameters
 */
public class Player {

    //action constants
    /**
     * Action constants are distinct powers of two so several can be OR-ed into nextAction in one
     * update and tested independently.
     */
    public static final int ACT_SCORED = 1;
    public static final int ACT_MERGED = 2;
    public static final int ACT_UNMERGED = 4;
    public static final int ACT_TELEPORT = 8;
    public static final int ACT_OUT_OF_BOUNDS = 16;

    //toggle constants
    public static final int TOGGLE_ON = 1;
    public static final int TOGGLE_OFF = 2;
    
    //field specifications
    public static final int MIN_PLAYER_SPACE = 10;

    //ID within team
    private int id;

    //size of player
    public int size;
    
    //position
    private double x = 0;
    private double y = 0;

    //velocity
    public int velX = 0;
    public int velY = 0;

    //enabled
    public boolean enabled;

    //"alive"
    public boolean dead;

    //team number (0 or 1 = A or B)
    public int team;

    //merged into what player (= player ID; 0 if not)
    public int merged;

    //nextAction for controller GUI
    public int nextAction;

    //number of times controller has not gotten a response
    public int timesNotResponded;

    //number of times this player has dropped packets
    public int packetsDropped = 0;
    
    //number of times this player has sent out-of-turn packets
    public int packetsOutOfTurn = 0;
    
    //expecting a response packet?
    public boolean expectingPacket;
    
    //number of extra packets the controller has sent this player
    public int extraPackets;
    
    //number of times this player has scored
    public int timesScored = 0;
    
    //number of times this player has merged with another player
    public int timesMerged = 0;
    
    //list of players merged into this one
    private ArrayList<Player> mergedPlayers;

    //constructor, parameters: team number, player number
    public Player(int tid, int id) {
        expectingPacket = false;
        extraPackets = 0;
        timesNotResponded = 0;
        dead = false;
        size = 1;
        mergedPlayers = new ArrayList<Player>();
        this.id = id;
        team = tid;
        enabled = true;
        merged = 0;
        nextAction = 0;
    }

    //get this player's ID
    public int getID() {
        // Global ID is 1-based and team B follows team A, e.g. with 3 players on A, index 0 of
        // team 1 gets ID 4.
        int pid = id + 1;
        if (team == 1) {
            pid += GameMain.numPlayersA;
        }
        return pid;
    }

    //get size
    public int getSize() {
        return size;
    }

    //get diameter given current size
    public int getDiameter() {
        // Area grows linearly with size, so diameter grows with its square root: size 1 gives 20,
        // size 4 gives 40.
        return (int)(2 * Math.sqrt(100 * size));
    }
    
    //get max speed given current size
    public int getSpeedLimit() {
        // The square root is truncated before scaling, so sizes 1 to 3 share a limit of 20 and
        // size 4 is the first to reach 40.
        return ((int)Math.sqrt(size)) * 20;
    }
    
    //set velocity (respecting the speed limit)
    public void setVelocity(int nvx, int nvy) {
        // Each axis is clamped separately, so a diagonal speed can reach about 1.41 times the
        // limit.
        int mvel = getSpeedLimit();
        if (nvx > mvel) {
            velX = mvel;
        }
        else if (nvx < -mvel) {
            velX = -mvel;
        }
        else {
            velX = nvx;
        }
        if (nvy > mvel) {
            velY = mvel;
        }
        else if (nvy < -mvel) {
            velY = -mvel;
        }
        else {
            velY = nvy;
        }
    }
    
    //set X coordinate
    public void setX(int nx) {
        x = nx;
    }
    
    //set Y coordinate
    public void setY(int ny) {
        y = ny;
    }
    
    //get X coordinate
    public int getX() {
        // Position is kept as a double so small per-tick steps accumulate; only the reported value
        // is rounded.
        return Math.round((float)x);
    }
    
    //get Y coordinate
    public int getY() {
        return Math.round((float)y);
    }
    
    //get string describing this player
    public String toString() {
        String st = "Player {\n";
        st += "\tteam: " + team + "\n";
        st += "\tid: " + id + "\n";
        st += "\tsize: " + size + "\n";
        st += "\tmerged: " + merged + "\n";
        st += "}";
        return st;
    }
    
    //reset actions
    public void resetActions() {
        nextAction = 0;
    }
    
    //set action
    public void setAction(int action) {
        // Actions accumulate until resetActions clears them.
        nextAction |= action;
    }
    
    //get distance from current position to another position
    public int distanceTo(Player another) {
        return Math.round((float)Math.sqrt(Math.pow(x - another.x, 2) + Math.pow(y - another.y, 2)));
    }
    
    //get whether or not this player is merged
    public boolean isMerged() {
        return merged > 0;
    }
    
    //merges given player into this one
    public void mergeWith(Player p) {
        //put each merged player into the battery of merged players
        Player mp;
        // Members of p's own group are moved over first so a merged group never nests inside
        // another.
        while (p.mergedPlayers.size() > 0) {
            mp = p.mergedPlayers.remove(0);
            mp.merged = getID();
            mp.velX = 0;
            mp.velY = 0;
            mp.setAction(ACT_MERGED);
            size++;
            mergedPlayers.add(mp);
            mp.timesMerged++;
        }
        //put the player p into the battery
        p.merged = getID();
        p.enabled = false;
        p.setAction(ACT_MERGED);
        p.timesMerged++;
        mergedPlayers.add(p);
        size++;
        timesMerged++;
        merged = getID();
        setAction(ACT_MERGED);
    }
    
    //unmerges number of players from the group
    public void unmergeSome(int num) {
        //unmerge everyone if appropriate
        if (num >= size) {
            unmerge();
            return;
        }
        Player up;
        Random r = new Random();
        for (int i = 0; i < num; i++) {
            up = mergedPlayers.remove(0);
            up.merged = 0;
            up.setAction(ACT_UNMERGED);
            up.size = 1;
            up.enabled = true;
            up.gotoRandomOnMySide(r);
            size--;
        }
        setAction(ACT_UNMERGED);
        // Once only the head's own unit remains, the player no longer counts as merged.
        if (size == 1) {
            merged = 0;
        }
    }
    
    //unmerges this player from the group on the field
    public void unmerge() {
        //empty player battery
        Player up;
        Random r = new Random();
        while (mergedPlayers.size() > 0) {
            up = mergedPlayers.remove(0);
            up.merged = 0;
            up.setAction(ACT_UNMERGED);
            up.size = 1;
            up.enabled = true;
            up.gotoRandomOnMySide(r);
        }
        merged = 0;
        // A player that was not carrying others reports a teleport instead of an unmerge.
        if (size > 1) {
            setAction(ACT_UNMERGED);
        }
        else {
            setAction(ACT_TELEPORT);
        }
        size = 1;
        enabled = true;
        gotoRandomOnMySide(r);
    }
    
    //check for a collision on the field
    public boolean isColliding(int margin) {
        // Sized for every player on both teams except this one, so this player must be on one of
        // the two teams or the array overflows.
        Player[] players = new Player[GameMain.teams[0].getNumPlayers() + GameMain.teams[1].getNumPlayers() - 1];
        int cur = 0;
        int dTo;
        Player cp;
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < GameMain.teams[i].getNumPlayers(); j++) {
                cp = GameMain.teams[i].getPlayerAtIndex(j);
                if (cp != this) {
                    players[cur++] = cp;
                }
            }
        }
        for (int i = 0; i < players.length; i++) {
            if (!players[i].enabled) {
                continue;
            }
            // Two circles touch when the centre distance is at most the sum of their radii plus
            // the requested gap.
            dTo = getDiameter() / 2 + (players[i].getDiameter() / 2 + margin);
            if (players[i].distanceTo(this) <= dTo) {
                return true;
            }
        }
        return false;
    }
    
    //sends the player to a random safe spot on its field
    public void gotoRandomOnMySide(Random r) {
        int minX, minY, maxX, maxY;
        minY = 0;
        maxY = GameInterface.FIELD_HEIGHT;
        if (team == 0) {
            minX = 0;
            maxX = GameInterface.FIELD_WIDTH / 2;
        }
        else {
            minX = GameInterface.FIELD_WIDTH / 2;
            maxX = GameInterface.FIELD_WIDTH;
        }
        // Resamples until a spot clears every enabled player by MIN_PLAYER_SPACE; this loops
        // forever if no such spot exists.
        do {
            x = r.nextInt(maxX - minX) + minX;
            y = r.nextInt(maxY - minY) + minY;
        } while (isColliding(MIN_PLAYER_SPACE));
    }
    
    //update position
    public void updatePosition(int dtms) {
        //do not update if not the head of the battery
        if (merged > 0 && merged != getID()) {
            return;
        }
        // Velocity is in units per second, so dtms is converted from milliseconds.
        x += (double)(velX * dtms) / 1000;
        y += (double)(velY * dtms) / 1000;

        //keep within borders

            //x
            if (x < 0) {
                x = 0;
         
                //check to see if ball is in goal
                if (team == 1 && y > 192 && y < 288) {
                    GameMain.controller.playerScored(this);
                    setAction(ACT_SCORED);
                }
                else {
                    setAction(ACT_OUT_OF_BOUNDS);
                }       
            }      
            else if (x > GameInterface.FIELD_WIDTH) {
                x = GameInterface.FIELD_WIDTH;         
                if (team == 0 && y > 192 && y < 288) {
                    setAction(ACT_SCORED);
                    GameMain.controller.playerScored(this);
                }
                else {
                    setAction(ACT_OUT_OF_BOUNDS);
                }
            }
            
            //y
            if (y < 0) {
                y = 0;
                setAction(ACT_OUT_OF_BOUNDS);
            }
            else if (y > GameInterface.FIELD_HEIGHT) {
                y = GameInterface.FIELD_HEIGHT;
                setAction(ACT_OUT_OF_BOUNDS);
            }
    }
}
