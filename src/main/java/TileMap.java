import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*************************************************************************
 *class TileMap
 *************************************************************************/
public final class TileMap
{
	// 기존 리소스 관련 변수
	private short      viewWidth;
	private short      viewHeight;
	
	private byte       levelId;    // stage ID
	private byte       drawnLayers;
	
	private short      rowCount;
	private short      columnCount;
	
	/**
	 * These are static, so the last map loaded sets them for every TileMap.
	 */
	public static short mapTotalWidth;
	public static short mapTotalHeight;
	
	private byte       layerCount;
	private byte       scrollDirection;
	private byte[][][] tiles;
	private byte[][]   solid;
	
	private short      cameraX;
	private short      cameraY;
	private short      leftX;
	private short      leftTileX;
	private short      viewColumns;
	private short      viewRows;
	private short      currentRow;
	private short      topTileY;
	
	private byte       tilesetColumns;
	
	private Image      tileset;
	private Image      mapCanvas;
	private Graphics   mapGraphics;
	
	private short      gid;
	
	public final void load(short p_viewWidth, short p_viewHeight, byte p_levelId,
			Image p_tileset)
	{
		viewWidth = p_viewWidth;
		viewHeight = p_viewHeight;
		
		levelId = p_levelId;
		tileset = p_tileset;
		
		switch (p_levelId)
		{
		case 0:
			// tilesetColumns is the divisor that places tile ids in the tileset, and drawnLayers is
			// how many layers get drawn. Level ids outside 0-4 keep earlier values.
			tilesetColumns = 11;
			drawnLayers = 3;
			break;
		case 1:
			tilesetColumns = 10;
			drawnLayers = 3;
			break;
		case 2:
			tilesetColumns = 7;
			drawnLayers = 1;
			break;
		case 3:
			tilesetColumns = 8;
			drawnLayers = 1;
			break;
		case 4:
			tilesetColumns = 11;
			drawnLayers = 1;
			break;
		}
		
		try
		{
			// 확장자가 무려 .map이다!
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/game/stage"+p_levelId+".map"));
			dis.skip(43);
			
			//Layer는 지도의 용도 별로 그려지거나 역할이 다르게 부여되는 지도의 종이장
			//1바이트 배열 순차 적재
			layerCount = dis.readByte();
			
			// Both counts are 16-bit little-endian, low byte first: rows, then columns;
			// for example, 20 columns make a 320-pixel-wide map.
			rowCount = (short) ((dis.readByte() & 0xff) | (dis.readByte() << 8));
			columnCount = (short) ((dis.readByte() & 0xff) | (dis.readByte() << 8));
			
			mapTotalWidth = (short) (columnCount * 16);
			mapTotalHeight = (short) (rowCount * 16);
			
			// A map wider than tall scrolls horizontally (1), otherwise vertically (0).
			if (mapTotalWidth > mapTotalHeight)
			{
				scrollDirection = 1;
			}
			else
			{
				scrollDirection = 0;
			}
			
			dis.skip(2);
			
			// The data holds every layer, then the solid grid, each stored row by row.
			tiles = new byte[layerCount][rowCount][columnCount];
			solid = new byte[rowCount][columnCount];
			
			for (int a = 0; a < layerCount; a++)
			{
				for (int i = 0; i < rowCount; i++)
				{
					for (int i2 = 0; i2 < columnCount; i2++)
					{
						tiles[a][i][i2] = dis.readByte();
					}
				}
			}
			
			for (int i = 0; i < rowCount; i++)
			{
				for (int i2 = 0; i2 < columnCount; i2++)
				{
					solid[i][i2] = dis.readByte();
				}
			}
			
			dis.close();
			
			// Vertical maps start at the bottom, centered horizontally. Horizontal maps start at
			// the left, centered vertically.
			cameraX    = (short) ((scrollDirection == 0) ? (mapTotalWidth - p_viewWidth) / 2 : 0);                     // 카메라의 상대좌표 (월드좌표계 기준)
			cameraY    = (short) ((scrollDirection == 0) ? mapTotalHeight - p_viewHeight : (mapTotalHeight - p_viewHeight) / 2);    // 카메라의 상대좌표 (월드좌표계 기준)
			leftX      = (short) (cameraX / 16);             // 카메라의 절대좌표 (타일좌표계 기준)
			currentRow = (short) (cameraY / 16);             // 카메라의 절대좌표 (타일좌표계 기준)
			
			if (mapTotalWidth > p_viewWidth) 
			{
				// Adds one spare column, or two when the view is not a multiple of 16: 176 gives
				// 12 and 180 gives 13.
				viewColumns  = (short) (p_viewWidth % 16 > 0 ? p_viewWidth / 16 + 2 : p_viewWidth / 16 + 1);    // 세로로 띄워놓는 개수 설정 (화면 규격에 타일이 들어맞을 수 있도록)
				leftTileX = (short) (cameraX / 16);
			}
			else 
			{
				viewColumns  = (short) (p_viewWidth / 16);
				leftTileX = (short) (cameraX / 16);
			}
			
			if (mapTotalHeight > p_viewHeight) 
			{
				viewRows  = (short) (p_viewHeight % 16 > 0 ? p_viewHeight / 16 + 2 : p_viewHeight / 16 + 1);   // 가로로 띄워놓는 개수 설정 (화면 규격에 타일이 들어맞을 수 있도록)
				// Vertical maps start at the bottom, so one spare row of the buffer lies above the
				// camera row; horizontal maps keep their spare rows below it, like the columns.
				topTileY = (short) (scrollDirection == 0 ? cameraY / 16-1 : cameraY / 16);
			}
			else 
			{
			
				viewRows  = (short) (p_viewHeight / 16);
				topTileY = (short) (cameraY / 16);
			}
			
			mapCanvas = Image.createImage(viewColumns * 16, viewRows * 16);
			mapGraphics = mapCanvas.getGraphics();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		drawAllTiles(mapGraphics);
	}
	
	public final void unload()
	{
		tiles = null;
		solid = null;
		tileset = null;
		mapCanvas = null;
		mapGraphics = null;
	}
	
	public final void update(Graphics g, short playerX, short playerY,
			byte dx, byte dy)
	{
		// ---------------------------------------------------------------------
		// 레벨 스크롤 방향이 세로 방향인 경우
		// ---------------------------------------------------------------------
		if (scrollDirection == 0)
		{
			// 플레이어가 이동 방향으로 스테이지 중앙을 넘어선 경우,
			// 카메라(전반적인 화면의 위치)가 같은 방향으로 이동
			if ((((playerX > (mapTotalWidth / 2))) && (dx > 0))
					|| ((playerX < (mapTotalWidth / 2))) && (dx < 0))
			{
				// The camera follows only when the player is past the map center and moving
				// further out, and is then clamped to the map.
				cameraX += dx;
				
				if (cameraX < 0)
				{
					cameraX = 0;
				}
				else if (cameraX > (mapTotalWidth - viewWidth))
				{
					cameraX = (short) (mapTotalWidth - viewWidth);
				}
			}
			
			// 카메라(전반적인 화면의 위치)가 천천히 상승
			cameraY -= 1;
			
			if (cameraY < 0)
			{
				cameraY = 0;
			}
		}
		// ---------------------------------------------------------------------
		// 레벨 스크롤 방향이 가로 방향인 경우
		// ---------------------------------------------------------------------
		else
		{
			// 카메라(전반적인 화면의 위치)가 천천히 우측으로 이동
			if (levelId == 3)
			{
				// Level 3 scrolls 4 pixels per update.
				cameraX += 4;
			}
			else
			{
				cameraX += 1;
			}
			
			if (cameraX > (mapTotalWidth - viewWidth))
			{
				cameraX = (short) (mapTotalWidth - viewWidth);
			}
			
			// 플레이어가 이동 방향으로 스테이지 중앙을 넘어선 경우,
			// 카메라(전반적인 화면의 위치)가 같은 방향으로 이동
			if ((((playerY > (mapTotalHeight / 2))) && (dy > 0))
					|| ((playerY < (mapTotalHeight / 2))) && (dy < 0))
			{
				cameraY += dy;
				
				if (cameraY < 0)
				{
					cameraY = 0;
				}
				else if (cameraY > (mapTotalHeight - viewHeight))
				{
					cameraY = (short) (mapTotalHeight - viewHeight);
				}
			}
		}
		
		// Newly exposed tiles must be loaded before render. refreshTiles loads at most one column
		// and one row per call, so the camera must cross at most one tile boundary per axis
		// between calls.
		refreshTiles(mapGraphics);
		
		render(g);
	}
	
	// 타일맵을 화면에 렌더링한다
	public final void render(Graphics g)
	{
		// ---------------------------------------------------------------------
		// Calculate the starting position for drawing to avoid overlap issues.
		// ---------------------------------------------------------------------
		// 현실 좌표계가 아닌 픽셀 좌표계로 좌표그리는 과정
		int tileOffsetX = cameraX % 16;
		int tileOffsetY = cameraY % 16;
		
		// mapCanvas is a ring buffer: tile column x lives in buffer column x % viewColumns, and
		// row y in y % viewRows. The +16 applies when the buffer starts one tile before the
		// camera, as at the far edge where refreshTiles stops loading.
		if (leftX > leftTileX)
			tileOffsetX += 16;
		
		if (currentRow > topTileY)
			tileOffsetY += 16;
		
		// 순환 버퍼 안에서 시작 열/행의 위치
		int offsetX = leftTileX % viewColumns;
		int offsetY = topTileY % viewRows;
		
		// ---------------------------------------------------------------------
		// 화면의 네 곳에서 타일을 그림 (실제 출력 이미지로 렌더링)
		// ---------------------------------------------------------------------
		g.setClip((-tileOffsetX) + (0), (-tileOffsetY) + (0), 16 * (viewColumns - offsetX),
				(16 * (viewRows - offsetY)));
		// Four passes unwrap the ring: buffer columns from offsetX onward go left, earlier ones
		// follow, and the same for rows. For example, with cameraX 37, leftTileX 2 and 12 columns,
		// columns 2-11 start at x -5 and columns 0-1 at x 155.
		g.drawImage(mapCanvas, 0 - tileOffsetX - (16 * offsetX),
				0 - tileOffsetY - (16 * offsetY), Graphics.TOP | Graphics.LEFT);
		
		g.setClip((-tileOffsetX) + (16 * (viewColumns - offsetX)),
				(-tileOffsetY) + (16 * (viewRows - offsetY)), (16 * offsetX),
				(16 * offsetY));
		g.drawImage(mapCanvas, (-tileOffsetX) + (16 * (viewColumns - offsetX)),
				(-tileOffsetY) + (16 * (viewRows - offsetY)), Graphics.TOP | Graphics.LEFT);
		
		g.setClip((-tileOffsetX) + (16 * (viewColumns - offsetX)), (-tileOffsetY) + (0),
				(16 * offsetX), (16 * (viewRows - offsetY)));
		g.drawImage(mapCanvas, (-tileOffsetX) + (16 * (viewColumns - offsetX)),
				0 - tileOffsetY - (16 * offsetY), Graphics.TOP | Graphics.LEFT);
		
		g.setClip((-tileOffsetX) + (0), (-tileOffsetY) + (16 * (viewRows - offsetY)),
				(16 * (viewColumns - offsetX)), (16 * offsetY));
		g.drawImage(mapCanvas, 0 - tileOffsetX - (16 * offsetX),
				(-tileOffsetY) + (16 * (viewRows - offsetY)), Graphics.TOP | Graphics.LEFT);
		// ---------------------------------------------------------------------
		
		g.setClip(0, 0, viewWidth, viewHeight);
	}
	
	public final byte getScrollMode()
	{
		return scrollDirection;
	}
	
	public final short getCameraX()
	{
		return cameraX;
	}
	
	public final short getCameraY()
	{
		return cameraY;
	}
	
	public final short getMapExtent()
	{
		if (scrollDirection == 0)
			return mapTotalWidth;
		
		return mapTotalHeight;
	}
	
	public final boolean isAtGoal()
	{
		// This is an exact match, so the camera must land on the value. Vertical scrolling moves 1
		// pixel per update, but on level 3 mapTotalWidth - viewWidth - 168 must be a multiple of
		// 4. Level 4 never reports a goal.
		switch (levelId)
		{
		case 0:
			if (cameraY == 60)
				return true;
			
			break;
		
		case 1:
			if (cameraX == (mapTotalWidth - viewWidth - 180))
				return true;
			
			break;
		
		case 2:
			if (cameraY == 70)
				return true;
			
			break;
		
		case 3:
			if (cameraX == (mapTotalWidth - viewWidth - 168))
				return true;
			
			break;
		}
		
		return false;
	}
	
	public final boolean isAtFinish()
	{
		// True once the camera is clamped at the end of the scroll; level 4 never finishes here.
		switch (levelId)
		{
		case 0:
		case 2:
			if (cameraY == 0)
				return true;
			
			break;
		
		case 1:
		case 3:
			if (cameraX == (mapTotalWidth - viewWidth))
				return true;
			
			break;
		}
		
		return false;
	}
	
	// 지정한 사각형(left, right, top, bottom)이 화면 안의 충돌 타일과 겹치는지 확인한다
	public final boolean hitsTile(int left, int right, int top, int bottom)
	{
		int startPixelX = cameraX % 16;
		int startPixelY = cameraY % 16;
		
		// Counts the columns touching the view, adding one per partial edge tile. View 176 with
		// cameraX % 16 = 5 gives 171 / 16 = 10, plus 2, for 12.
		int hitColumns = ((viewWidth - startPixelX) % 16 > 0) ? ((viewWidth - startPixelX) / 16 + ((startPixelX > 0) ? 2 : 1)) : ((viewWidth - startPixelX) / 16 + ((startPixelX > 0) ? 1 : 0));
		int hitRows = ((viewHeight - startPixelY) % 16 > 0) ? ((viewHeight - startPixelY) / 16 + ((startPixelY > 0) ? 2 : 1)) : ((viewHeight - startPixelY) / 16 + ((startPixelY > 0) ? 1 : 0));
		
		for (int c = leftX; c < (leftX + hitColumns); c++)
			for (int r = currentRow; r < (currentRow + hitRows); r++)
			{
				// Screen-space rectangle test with inclusive edges, so merely touching a solid
				// tile counts.
				if (solid[r][c] != 0
						&& (((((c - leftX) * 16) - startPixelX) <= right)
								&& ((((r - currentRow) * 16) - startPixelY) <= bottom))
						&& (left <= ((((c + 1) - leftX) * 16) - startPixelX))
						&& (top <= ((((r + 1) - currentRow) * 16) - startPixelY)))
					return true;
			}
		
		return false;
	}
	
	// 주어진 화면 좌표에서 스크롤 방향으로 가장 가까운 충돌 타일을 찾아 그 경계의 화면 좌표를 반환하고,
	// 찾지 못하면 0(세로 스크롤) 또는 화면 너비(가로 스크롤)를 반환한다
	public final short findSurface(short x, short y)
	{
		if (scrollDirection == 0)
		{
			int atX = (x - cameraX) / 16;
			int atY = (y + cameraY) / 16;
			
			// Scans upward to the camera's top row and returns the bottom edge, in screen y, of
			// the first nonzero tile. With cameraY 37, a hit in row 5 gives (5 - 2 + 1) * 16 - 5 =
			// 59.
			for (int r = atY; r >= (cameraY / 16); r--)
			{
				if (solid[r][atX] != 0)
					return (short) ((((r - (cameraY / 16)) + 1) * 16)
							- (cameraY % 16));
			}
		}
		else
		{
			int atY = (y - cameraY) / 16;
			int atX = (x + cameraX) / 16;
			
			// Scans right to the last visible or last map column and returns the hit tile's left
			// edge in screen x.
			for (int c = atX; c <= Math.min((cameraX / 16) + (viewWidth / 16),
					columnCount - 1); c++)
			{
				if (solid[atY][c] != 0)
					return (short) (((c - (cameraX / 16)) * 16)
							- (cameraX % 16));
			}
		}
		
		// Nothing found returns the view's top edge (0) or right edge (viewWidth).
		if (scrollDirection == 0)
			return 0;
		
		return viewWidth;
	}
	
	// 현재 버퍼 영역에 해당하는 모든 레이어의 타일을 오프스크린 버퍼에 그린다
	private void drawAllTiles(Graphics g)
	{
		int h;
		int w = h = 16;
		
		// Fills every ring slot, and later layers paint over earlier ones.
		for (int l = 0; l < drawnLayers; l++)
			for (int x = leftTileX; x < (leftTileX + viewColumns); x++)
				for (int y = topTileY; y < (topTileY + viewRows); y++)
				{
					// Tile bytes are signed, so adding 256 recovers ids 128-255. Id 0 is empty and
					// leaves lower layers visible. Id n is tileset cell n-1: with tilesetColumns
					// 11, id 25 reads from (32, 32).
					gid = tiles[l][y][x];
					
					if (gid != 0)
					{
						gid = (gid < 0) ? (short) (gid + 256) : gid;
						
						drawTile(g, tileset, ((((gid - 1) % tilesetColumns) * w)),
								(((gid - 1) / tilesetColumns) * h), w, h,
								((x % viewColumns) * w), ((y % viewRows) * h));
					}
				}
	}
	
	/*
	 * 카메라 이동으로 새로 드러난 열과 행의 타일만 버퍼에 다시 그린다
	 */
	private void refreshTiles(Graphics g)
	{
		int h;
		int w = h = 16;
		
		leftX = (short) (cameraX / 16);
		currentRow = (short) (cameraY / 16);
		
		// Moving left, the new column overwrites the slot of the column leaving on the right.
		if (leftX < leftTileX)
		{
			for (int l = 0; l < drawnLayers; l++)
				for (int y = topTileY; y < (topTileY + viewRows); y++)
				{
					gid = tiles[l][y][leftX];
					
					if (gid != 0)
					{
						gid = (gid < 0) ? (short) (gid + 256) : gid;
						
						drawTile (g, tileset, ((((gid - 1) % tilesetColumns) * w)),
								(((gid - 1) / tilesetColumns) * h), w, h,
								((leftX % viewColumns) * w), ((y % viewRows) * h));
					}
				}
			
			leftTileX = leftX;
		}
		else if ((leftX > leftTileX)
				&& (leftTileX < (columnCount - viewColumns)))
		{
			// The guard stops loading once the map's last column is buffered, leaving leftTileX
			// one tile behind leftX; render compensates.
			for (int l = 0; l < drawnLayers; l++)
				for (int y = topTileY; y < (topTileY + viewRows); y++)
				{
					gid = tiles[l][y][(leftX + viewColumns) - 1];
					if (gid != 0)
					{
						gid = (gid < 0) ? (short) (gid + 256) : gid;
						
						drawTile (g, tileset, ((((gid - 1) % tilesetColumns) * w)),
								(((gid - 1) / tilesetColumns) * h), w, h,
								((((leftX + viewColumns) - 1) % viewColumns) * w),
								((y % viewRows) * h));
					}
				}
			
			leftTileX = leftX;
		}
		
		// Rows come after columns so a new row spans the updated leftTileX.
		if (currentRow < topTileY)
		{
			for (int l = 0; l < drawnLayers; l++)
				for (int x = leftTileX; x < (leftTileX + viewColumns); x++)
				{
					gid = tiles[l][currentRow][x];
					
					if (gid != 0)
					{
						gid = (gid < 0) ? (short) (gid + 256) : gid;
						
						drawTile (g, tileset, ((((gid - 1) % tilesetColumns) * w)),
								(((gid - 1) / tilesetColumns) * h), w, h,
								((x % viewColumns) * w), ((currentRow % viewRows) * h));
					}
				}
			
			topTileY = currentRow;
		}
		else if ((currentRow > topTileY)
				&& (topTileY < (rowCount - viewRows)))
		{
			for (int l = 0; l < drawnLayers; l++)
				for (int x = leftTileX; x < (leftTileX + viewColumns); x++)
				{
					gid = tiles[l][(currentRow + viewRows) - 1][x];
					
					if (gid != 0)
					{
						gid = (gid < 0) ? (short) (gid + 256) : gid;
						
						drawTile (g, tileset, ((((gid - 1) % tilesetColumns) * w)),
								(((gid - 1) / tilesetColumns) * h), w, h,
								((x % viewColumns) * w),
								(((currentRow + viewRows) - 1) % viewRows) * h);
					}
				}
			
			topTileY = currentRow;
		}
	}
	
	private void drawTile(Graphics g, Image img, int sx, int sy, int sw,
			int sh, int dx, int dy)
	{
		g.setClip(dx, dy, sw, sh);
		g.drawImage(img, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
		// Every call sets its own clip first, so this reset never limits later tiles.
		g.setClip(0, 0, viewWidth, viewHeight);
	}
}/*************************************************************************
 *end class TileMap
 *************************************************************************/
