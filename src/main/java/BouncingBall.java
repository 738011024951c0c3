/*
 * Moves and draws a ball that bounces inside the play area: launch() picks a random diagonal
 * velocity, and each draw() call reflects it off the edges, moves it and draws a 16×10 cell from
 * row kind of the image. Bouncing applies only for the first 200 ticks. After that the ball keeps
 * its last velocity and can leave the area.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BouncingBall
{
	// 리소스 관련 변수
	private short	clipWidth;
	private short	clipHeight;
	
	private short	cameraX;
	private short	cameraY;
	
	private byte	kind;
	private byte	direction;
	private short	extent;
	private boolean	active	= false;
	private short	x;
	private short	y;
	private byte	dx;
	private byte	dy;
	private Image	image;
	private int		tick;
	
	private Random	random;
	
	public BouncingBall()
	{
		active = false;
		random = new Random();
	}
	
	public final void launch(short p_clipWidth, short p_clipHeight, byte k,
			byte p_direction, short p_extent, short p_x, short p_y, Image img)
	{
		clipWidth = p_clipWidth;
		clipHeight = p_clipHeight;
		
		kind = k;
		direction = p_direction;
		extent = p_extent;
		x = p_x;
		y = p_y;
		image = img;
		active = true;
		
		// Each sum of two nextRandom(0, 50) draws falls in 0-98, so each branch is taken about
		// half the time. The chosen sizes are (2,1), (1,2) or (2,2), and the < 70 test makes each
		// sign positive more often than negative.
		if ((nextRandom(0, 50) + nextRandom(0, 50))
				< 50)
		{
			dx = (byte) ((nextRandom(0, 50) + nextRandom(0, 50))
					< 70
							? 2
							: -2);
			dy = (byte) ((nextRandom(0, 50) + nextRandom(0, 50))
					< 70
							? 1
							: -1);
		}
		else if ((nextRandom(50, 100) + nextRandom(50, 100))
				< 150)
		{
			dx = (byte) ((nextRandom(0, 50) + nextRandom(0, 50))
					< 70
							? 1
							: -1);
			dy = (byte) ((nextRandom(0, 50) + nextRandom(0, 50))
					< 70
							? 2
							: -2);
		}
		else
		{
			dx = (byte) ((nextRandom(0, 50) + nextRandom(0, 50))
					< 70
							? 2
							: -2);
			dy = (byte) ((nextRandom(0, 50) + nextRandom(0, 50))
					< 70
							? 2
							: -2);
		}
		
		tick = 0;
	}
	
	public final void stop()
	{
		active = false;
		image = null;
	}
	
	public final void draw(Graphics g, short cx, short cy)
	{
		cameraX = cx;
		cameraY = cy;
		
		if (tick < 200)
		{
			// Forcing the sign instead of flipping it stops a ball that overshoots the margin from
			// reversing again on the next call: at x 15 with dx -2, dx becomes 2 and x moves to
			// 17.
			if ((x) < 16)
				dx = (byte) Math.abs(dx);
			else if ((x) > (direction == 0
					? extent - 16
					: clipWidth - 16))
				dx = (byte) (-1 * Math.abs(dx));
			
			if ((y) < 10)
				dy = (byte) Math.abs(dy);
			else if ((y) > (direction == 0
					? clipHeight - 10
					: extent - 10))
				dy = (byte) (-1 * Math.abs(dy));
		}
		
		x += dx;
		y += dy;
		
		drawFrame(g, image, 0, (10 * kind), 16, 10, x - 8, y - 5);
		
		tick++;
	}
	
	public final boolean isActive()
	{
		return active;
	}
	
	// 공의 바운딩 박스를 반환한다 (4개 요소: 좌, 우, 상, 하)
	public final short[] getBounds()
	{
        return new short[] { 
        	(short) (x - 8), (short) (x + 8), 
        	(short) (y - 5), (short) (y + 5) 
        };
	}
	
	public final byte getKind()
	{
		return kind;
	}
	
	private void drawFrame(Graphics g, Image img, int sx, int sy, int sw,
			int sh, int dx, int dy)
	{
		g.setClip(dx - (direction == 0
				? cameraX
				: 0), dy - (direction == 0
				? 0
				: cameraY), sw, sh);
		
		g.drawImage(img, dx - (direction == 0
				? cameraX
				: 0) - sx, dy - (direction == 0
				? 0
				: cameraY) - sy, Graphics.TOP | Graphics.LEFT);
		
		g.setClip(0, 0, clipWidth, clipHeight);
	}
	
	private short nextRandom(int a, int b)
	{
		// Returns a value in [a, b), so b must be greater than a.
		return (short) ((Math.abs(random.nextInt()) % (b - a)) + a);
	}
}
