import javax.microedition.lcdui.Graphics;

/**
 * A straight rope that grows up to a set length, moves with its speed
 * and can be redirected toward a target point.
 */
public final class Rope {
    private byte type;
    private byte direction;
    private short[][] points;
    private short damage; 
    private boolean active = false;
    private int frames;
    private int color;
    private byte segmentCount;
    private int traveled;
    private byte length;

    /**
     * Create and set up a rope
     * <br>Parameters:
     * <i>homeX</i>,<i>homeY</i> - not used<br>
     * <i>type</i> - the type of the used rope<br>
     * <i>direction</i> - 0 shifts by the horizontal camera offset, otherwise by the vertical one<br>
     * <i>step</i> - not used<br>
     * <i>posX</i>,<i>posY</i> - coordinate of the start position<br>
     * <i>speedX</i>,<i>speedY</i> - speed of the rope per frame<br>
     * <i>length</i> - full length of the rope<br>
     * <i>color</i> - color of the rope<br>
     */
    public final void setup(short homeX, short homeY,
	byte type, byte direction, short step,
        short posX, short posY, short speedX, short speedY,
        byte length, int color)
    {
	this.type = type;
	this.direction = direction;
	this.length = length;
	this.color = color;
	points = new short[2][6];
	segmentCount = 1;    
	points[0][0] = posX;
	points[0][1] = posY;
	points[0][4] = speedX;
	points[0][5] = speedY;
	// The first step already counts, so with speed (3,4) traveled starts at 5 and the end is one
	// speed step ahead of the start.
	traveled = sqrt(points[0][4] * points[0][4] + points[0][5] * points[0][5]);
	points[0][2] = (short) (points[0][0] + points[0][4]);
	points[0][3] = (short) (points[0][1] + points[0][5]);
        damage = 20;
	active = true;
	frames = 0;
    }

    /**
     * <b>Call off a rope</b>
     */
    public final void reset() {
	active = false;
	points = null;
    }

    /**
     * This method paints a rope and corrects its points
     * <br>Parameters:
     * <i>camX</i>,<i>camY</i> - the coordinate of a mapping<br>
     * <i>g</i> - graphics that one is used to a drawing<br>
     */
    public final void draw(Graphics g, short camX, short camY) {
	g.setColor(color);
	int dist;
	// The first segment has shrunk to within one step of the bend, so the rope folds back into one
	// segment of full length along the second segment's direction.
	if (segmentCount > 1
	    && Math.abs(points[0][2] - points[0][0]) <= Math.abs(points[0][4]) 
	    && Math.abs(points[0][3] - points[0][1]) <= Math.abs(points[0][5])
	   )
	{
	    segmentCount = 1;
	    
	    points[0][0] = (short) (points[1][0] - points[1][4]);
	    points[0][1] = (short) (points[1][1] - points[1][5]);
	    points[0][4] = points[1][4];
	    points[0][5] = points[1][5];
	    dist = sqrt(points[0][4] * points[0][4] + points[0][5] * points[0][5]);
	    points[0][2] = (short) (points[0][0] + length * points[0][4] / dist);
	    points[0][3] = (short) (points[0][1] + length * points[0][5] / dist);
	}
        if (segmentCount == 1) {
	    // Growing phase: the end extends by the speed magnitude each frame, capped at length; with
	    // length 20 and speed (3,4), traveled goes 5, 10, 15, 20.
	    if (traveled < length) {
		dist = sqrt(points[0][4] * points[0][4] + points[0][5] * points[0][5]);
		traveled += dist;
		if (traveled > length) traveled = length;
		points[0][2] = (short) (points[0][0] + traveled * points[0][4] / dist);
		points[0][3] = (short) (points[0][1] + traveled * points[0][5] / dist);
	    } else {
		points[0][0] += points[0][4];
		points[0][1] += points[0][5];
		points[0][2] += points[0][4];
		points[0][3] += points[0][5];
	    }
	}
	else {
	    // The tail moves toward the fixed bend while the second segment's head moves on, so the
	    // rope turns at the bend.
	    points[0][0] += points[0][4];
	    points[0][1] += points[0][5];
	    points[1][2] += points[1][4];
  	    points[1][3] += points[1][5];
	}
	for (int i = 0; i < segmentCount; i++) {
            // Only one camera axis is subtracted, chosen by the direction given to setup.
            g.drawLine(points[i][0] - (direction == 0 ? camX : 0),
                       points[i][1] - (direction == 0 ? 0 : camY),
                       points[i][2] - (direction == 0 ? camX : 0),
                       points[i][3] - (direction == 0 ? 0 : camY));
	}
	frames++;
    }

    /**
     * Starts a second segment from the rope's end that heads toward the target point
     */
    public final void setTarget(short targetX, short targetY) {
	segmentCount = 2;
	// Both ends of the second segment start at the first segment's end, also when a later target
	// in the same frame replaces the first.
	points[1][0] = points[0][2];
	points[1][1] = points[0][3];
	points[1][2] = points[0][2];
	points[1][3] = points[0][3];
	int dist = sqrt(points[0][4] * points[0][4] + points[0][5] * points[0][5]);
	int x = targetX - points[1][2];
	int y = targetY - points[1][3];
	if (x == 0) {
	    points[1][4] = 0;
	    points[1][5] = (short) (y < 0 ? -dist : dist);
	} else if (y == 0) {
	    points[1][4] = (short) (x < 0 ? -dist : dist);
	    points[1][5] = 0;
	} else {
	    // Keeps the same speed magnitude; with dist 5 and offset (6,8), value is 10 and the speed
	    // becomes (3,4).
	    int value = sqrt(x * x + y * y);
	    points[1][4] = (short) (x * dist / value);
	    points[1][5] = (short) (y * dist / value);
	}
    }
    public final byte getSegmentCount() { return segmentCount; }
    public final short[][] getPoints() { return points; }
    public final boolean isActive() { return active; }
    public final byte getType() { return type; }
    public final int getFrames() { return frames; }
    public final short getDamage() { return damage; }
    /** Integer square root. */
    private static int sqrt(int a) {
	int c = 0x40000000; //Highest power of four in an int
  	int d = 0;
  	while (c > 0) {
    	    if (a >= d + c) {
      	        a -= d + c;
	        d = (d >> 1) + c;
    	    } else {
              d >>= 1;
    	    }
            c >>= 2;
  	}
  	return d;
    }
}
