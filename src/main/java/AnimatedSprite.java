/*
 * Moves and draws one short-lived sprite or effect: start() loads its position, step, images and
 * frame table, and each draw() call moves it by its kind, draws a frame through drawFrame and
 * advances tick. Each frame row holds source x, y, width, height and the anchor offsets that are
 * subtracted from the position. start() must run before draw() or getBounds(), since both index
 * frames. stop(), or the kind 10 burst ending itself, clears active.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite
{
	// 리소스 관련 변수
	private short		clipWidth;
	private short		clipHeight;
	
	private short		cameraX;
	private short		cameraY;
	
	private byte		kind;
	private byte		direction;
	
	private short		x;
	private short		y;
	private byte		stepX;
	private byte		stepY;
	
	private short		damage;
	
	private boolean		active		= false;
	private Image		spriteImage;
	private Image		effectImage;
	
	private short[][]	frames;
	
	private byte		frameCount;
	private byte		frameIndex;
	
	private int			tick;
	
	public final void start(short p_clipWidth, short p_clipHeight, byte k,
			byte p_direction, short base, short p_x, short p_y, byte vx,
			byte vy, Image img, Image img2, short[][] f)
	{
		clipWidth = p_clipWidth;
		clipHeight = p_clipHeight;
		
		kind = k;
		direction = p_direction;
		
		x = p_x;
		y = p_y;
		stepX = vx;
		stepY = vy;
		
		// k must be a valid index into GameData.effectDamage.
		damage = GameData.effectDamage[k];
		active = true;
		
		spriteImage = img;
		effectImage = img2;
		frames = f;
		frameCount = (byte) f.length;
		frameIndex = 0;
		tick = 0;
	}
	
	public final void stop()
	{
		active = false;
		spriteImage = null;
		frames = null;
	}
	
	public final void draw(Graphics g, short cx, short cy)
	{
		cameraX = cx;
		cameraY = cy;
		
		// Kinds 2-9 fly straight for 4 × groupIndex ticks and then curve: kind 3 gives groupIndex
		// 2, so it moves 5 pixels per call for 8 ticks before the curve begins.
		if ((kind >= 2) && (kind <= 9))
		{
			int groupIndex = (kind <= 5)
					? (kind - 1)
					: (kind - 5);
			
			if (tick < (2 * (2 * groupIndex)))
			{
				if (direction == 0)
				{
					stepX = (byte) ((kind < 6)
							? -5
							: 5);
					
					x += stepX;
					stepY = -5;
				}
				else
				{
					stepY = (byte) ((kind < 6)
							? -5
							: 5);
					
					y += stepY;
					stepX = 5;
				}
			}
			else if (direction == 0)
			{
				// From tick 8 the step grows by one each call, so the path bends harder: starting
				// from -5, stepY goes to -6, then -7, and so on.
				if (tick >= 8)
					stepY--;
				
				y += stepY;
			}
			else
			{
				if (tick >= 8)
					stepX++;
				
				x += (stepX + 2);
			}
		}
		else if (kind == 10)
		{
			// Kind 10 lasts 24 ticks. The base alternates frames 0 and 1 every two ticks, and an
			// overlay walks frames 2-6 during the first 10 of every 12 ticks, so at tick 7 it
			// draws frames 1 and 5. It returns early and never uses frameIndex.
			if (tick < 24)
			{
				drawFrame(g, effectImage, frames[(tick % 4) / 2][0],
						frames[(tick % 4) / 2][1], frames[(tick % 4) / 2][2],
						frames[(tick % 4) / 2][3],
						(x - frames[(tick % 4) / 2][4]),
						(y - frames[(tick % 4) / 2][5]));
				
				if ((tick % 12) < 10)
				{
					drawFrame(g, effectImage, frames[2 + (tick % 12) / 2][0],
							frames[2 + (tick % 12) / 2][1],
							frames[2 + (tick % 12) / 2][2],
							frames[2 + (tick % 12) / 2][3],
							(x - frames[2 + (tick % 12) / 2][4]),
							(y - frames[2 + (tick % 12) / 2][5]));
				}
			}
			else
				stop();
			
			tick++;
			return;
		}
		else
		{
			x += stepX;
			y += stepY;
		}
		
		drawFrame(g, spriteImage, frames[frameIndex][0], frames[frameIndex][1],
				frames[frameIndex][2], frames[frameIndex][3],
				(x - frames[frameIndex][4]), (y - frames[frameIndex][5]));
		
		// After this step, frameIndex already names the next frame, and that is the frame
		// getBounds measures.
		frameIndex++;
		
		if (frameIndex >= frameCount)
			frameIndex = 0;
		
		tick++;
	}
	
	public final void setPosition(short p_x, short p_y)
	{
		x = p_x;
		y = p_y;
	}
	
	// 현재 프레임의 바운딩 박스를 반환한다 (4개 요소: x, y, w, h)
	public final short[] getBounds()
	{
        return new short[] {
            (short)(x - frames[frameIndex][4]), 
            (short)(y - frames[frameIndex][5]), 
            frames[frameIndex][2], 
            frames[frameIndex][3]
        };
	}
	
	public final short getDamage()
	{
		return damage;
	}
	
	public final boolean isActive()
	{
		return active;
	}
	
	public final boolean isPiercing()
	{
		if ((kind == 1) || (kind == 10) || (kind == 21))
			return true;
		
		return false;
	}
	
	public final boolean isBurst()
	{
		if (kind == 10)
			return true;
		
		return false;
	}
	
	private void drawFrame(Graphics g, Image img, int sx, int sy, int sw,
			int sh, int dx, int dy)
	{
		// Only the axis chosen by direction is shifted by the camera. The clip limits drawing to
		// one sw×sh cell, and the image is offset by -sx, -sy so that this cell lands on the
		// target.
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
}
