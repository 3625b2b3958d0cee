/*
 * Loads tile images and one stage's map, then draws a staggered grid of 32-pixel-wide cells spaced
 * 8 pixels apart vertically, with odd rows shifted 16 pixels right. loadMap reads the stage's text
 * block, and parseMapRow fills tileGrid, the map size and the GameView's exits and NPCs.
 * buildMapImage bakes layers 0 and 1 into mapImage from the images decoded by loadImages.
 * centerView places the window from the player, and paintView draws mapImage, the sprites and then
 * layer 2.
 */
package pluto;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapRenderer {
	static final String[] placeNames = {
		"\u5b9d\u829d\u6797", "\u5148\u70c8\u8def", "\u5929\u5b9d\u8def", "\u7ea2\u8d4c\u574a", "\u957f\u8679\u4e1c\u8def",
		"\u706b\u8f66\u7ad9", "\u5317\u5927\u8857", "\u674e\u5e9c\u8859\u95e8", "\u540e\u82b1\u56ed", "\u534e\u5b9d\u5357\u8def", "\u90ca\u5916", "\u8d75\u5bb6\u5e84", "\u8d75\u5e9c"
	};
	static final int TILE_EMPTY = 0;
	static final int TILE_WALL = 1;
	static final int TILE_ROAD = 2;
	static final int TILE_SHOP = 3;
	static final int TILE_GATE = 4;
	static final int TILE_BRIDGE = 5;
	static final int TILE_GARDEN = 6;
	static final int TILE_PALACE = 7;
	static final int TILE_STATION = 8;
	static final int TILE_FIELD = 9;
	static final int TILE_RIVER = 10;
	static final int TILE_TEMPLE = 11;
	static final int TILE_CORNER = 12;
	/**
	 * Byte lengths of the images packed back to back in s0.png, d0.png and e0.png, in file order;
	 * each must fit the 2048-byte buffer in loadImages.
	 */
	static final int[][][] imageSizes = {
		{
			{ 187, 267, 238, 241, 242, 237, 269, 233, 223, 231, 255, 212, 236, 277, 282, 279, 276, 221, 282, 282, 285, 282, 193, 325, 319, 330, 766, 619, 185, 241, 225, 250 },
			{ 194, 195, 219, 219, 219, 217, 291, 190, 435, 390, 583, 315, 789, 1360, 504, 412, 709, 191, 225, 649, 514, 547 },
			{ 462, 452, 406, 295, 315, 468, 314, 296, 425, 545, 889, 926 }
		}
	};
	/**
	 * One array per layer: layers 0 and 1 are baked into mapImage, and layer 2 is drawn over the
	 * sprites.
	 */
	private Image[][] tileImages = new Image[3][];
	private final int maxFrames = 50;
	/**
	 * Maps a tile number to an image slot; loadImages fills it with the identity, so tile n draws
	 * image n.
	 */
	private int[][] imageIndices = new int[3][maxFrames];
	static final int GRID_ROWS = 30;
	static final int GRID_COLS = 16;
	// Each cell packs three tile layers (bits 24, 16 and 8) and a flag bit 0x80
	static int[][] tileGrid = new int[GRID_ROWS][GRID_COLS];
	static int canvasWidth;
	static int canvasHeight;
	static int viewX;
	static int viewY;
	private int rowCount;
	private int colCount;
	/**
	 * Byte length of each stage's block in /map/new.map, CR and LF bytes included; loadMap sums
	 * the earlier entries, so stage 2 starts at 1079 + 1142 = 2221.
	 */
	static final int[] mapOffsets = {
		1079, 1142, 1431, 1106, 1440, 1061, 1070, 1079, 1070, 1097, 1079, 1070, 1061
	};
	Image mapImage;

	public MapRenderer() {
	}

	public final void loadImages(int stage) {
		InputStream is = null;
		// Any read or decode error ends loading silently, leaving the current layer partly filled
		// and the later layers not reloaded.
		try {
			for (int i = 0; i < 3; i++) {
				switch (i) {
				case 0:
					is = Class.forName("java.lang.String").getResourceAsStream("/image/s0.png");
					break;
				case 1:
					is = Class.forName("java.lang.String").getResourceAsStream("/image/d0.png");
					break;
				case 2:
					is = Class.forName("java.lang.String").getResourceAsStream("/image/e0.png");
					break;
				}
				byte[] buf = new byte[2048];
				switch (i) {
				case 0:
					tileImages[0] = new Image[imageSizes[0][0].length];
					for (int j = 0; j < tileImages[0].length; j++) {
						// readFully fills the requested length, so no stale bytes are left and
						// the next image stays aligned.
						new DataInputStream(is).readFully(buf, 0, imageSizes[0][0][j]);
						reverseBytes(buf, imageSizes[0][0][j]);
						tileImages[0][j] = Image.createImage(buf, 0, imageSizes[0][0][j]);
						imageIndices[0][j] = j;
					}
					break;
				case 1:
					tileImages[1] = new Image[imageSizes[0][1].length];
					for (int j = 0; j < tileImages[1].length; j++) {
						new DataInputStream(is).readFully(buf, 0, imageSizes[0][1][j]);
						reverseBytes(buf, imageSizes[0][1][j]);
						tileImages[1][j] = Image.createImage(buf, 0, imageSizes[0][1][j]);
						imageIndices[1][j] = j;
					}
					break;
				case 2:
					tileImages[2] = new Image[imageSizes[0][2].length];
					for (int j = 0; j < tileImages[2].length; j++) {
						new DataInputStream(is).readFully(buf, 0, imageSizes[0][2][j]);
						reverseBytes(buf, imageSizes[0][2][j]);
						tileImages[2][j] = Image.createImage(buf, 0, imageSizes[0][2][j]);
						imageIndices[2][j] = j;
					}
					break;
				}
				buf = null;
				is.close();
				System.gc();
			}
		} catch (Exception e) {
		} finally {
			try {
				if (is != null) {
					is.close();
					is = null;
				}
			} catch (IOException ignored) {
			}
		}
	}

	// Stored image data has its first and last ten bytes swapped; this restores them
	public final void reverseBytes(byte[] buf, int len) {
		// With len 187, buf[0] trades with buf[186] and buf[9] with buf[177]; a len below 20 makes
		// the two ranges overlap.
		byte tmp = 0;
		for (int i = 0; i < 10; i++) {
			tmp = buf[i];
			buf[i] = buf[len - i - 1];
			buf[len - i - 1] = tmp;
		}
	}

	public final void releaseImages() {
		// Going down from layer 2, this stops at the first null layer; only the entries are
		// cleared, and the arrays themselves stay allocated.
		for (int t = 2; t >= 0 && tileImages[t] != null; t--) {
			for (int i = tileImages[t].length - 1; i >= 0; i--) {
				tileImages[t][i] = null;
			}
		}
		System.gc();
	}

	public final void loadMap(GameView view) {
		// parseMapRow ORs bits into cells, so the previous stage's tiles are cleared first.
		for (int i = GRID_ROWS - 1; i >= 0; i--) {
			for (int j = GRID_COLS - 1; j >= 0; j--) {
				tileGrid[i][j] = 0;
			}
		}
		byte[] buf = new byte[512];
		int row = 1;
		int col = 0;
		InputStream is = null;
		try {
			is = getClass().getResourceAsStream("/map/new.map");
			int skip = 0;
			for (int i = 0; i < view.stage; i++) {
				skip += mapOffsets[i];
			}
			new DataInputStream(is).skipBytes(skip);
			// Counts down the stage's bytes: a CR (13) ends a line, and the byte after it is read
			// and counted without being stored.
			for (int b = mapOffsets[view.stage]; b > 0; b--) {
				int ch = is.read();
				if (ch == 13) {
					// col, the number of bytes before the CR, becomes the line length; text after
					// the block's last CR is never parsed.
					parseMapRow(buf, row++, col, view);
					is.read();
					col = 0;
					b--;
				} else {
					buf[col++] = (byte) ch;
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				if (is != null) {
					is.close();
					is = null;
				}
				buf = null;
			} catch (IOException ignored) {
			}
		}
	}

	public final void parseMapRow(byte[] buf, int rowNum, int len, GameView view) {
		int count = 0;
		int tmp = 0;
		int gridRow = 0;
		if (rowNum == 1) {
			// The first four characters are two two-digit numbers, rows then columns: "2012" gives
			// rowCount 20 and colCount 12, so canvasWidth = 12*32 + 16 = 400 and canvasHeight =
			// 20*8 + 8 = 168.
			tmp = buf[0] - 48;
			rowCount = tmp * 10 + buf[1] - 48;
			tmp = buf[2] - 48;
			colCount = tmp * 10 + buf[3] - 48;
			canvasWidth = (colCount << 5) + 16;
			canvasHeight = (rowCount << 3) + 8;
		} else {
			if (rowNum >= 3 && rowNum < 3 + rowCount) {
				gridRow = rowNum - 3;
				for (int c = 0; c < len; c++) {
					// A character above '/' (47) stores its code minus 47, so '0' stores 1;
					// buildMapImage subtracts 1, so '0' draws image 0 and a stored 0 means no
					// tile.
					if (buf[c] > 47) {
						tileGrid[gridRow][c] |= (buf[c] - 47) << 24;
					}
				}
			} else {
				if (rowNum >= 4 + rowCount && rowNum < 4 + (rowCount << 1)) {
					gridRow = rowNum - 4 - rowCount;
					for (int c = 0; c < len; c++) {
						if (buf[c] > 47) {
							tileGrid[gridRow][c] |= (buf[c] - 47) << 16;
						}
					}
				} else {
					if (rowNum >= 5 + (rowCount << 1) && rowNum < 5 + (rowCount << 1) + rowCount) {
						gridRow = rowNum - 5 - (rowCount << 1);
						for (int c = 0; c < len; c++) {
							if (buf[c] > 47) {
								tileGrid[gridRow][c] |= (buf[c] - 47) << 8;
							}
						}
					} else {
						if (rowNum >= 6 + (rowCount << 1) + rowCount && rowNum < 6 + (rowCount << 2)) {
							gridRow = rowNum - 6 - (rowCount << 1) - rowCount;
							for (int c = 0; c < len; c++) {
								// Only the character '0' sets the 0x80 flag; any other character
								// leaves the cell unflagged.
								switch (buf[c]) {
								case 48:
									tileGrid[gridRow][c] |= 0x80;
									break;
								}
							}
						} else {
							if (rowNum == 7 + (rowCount << 2)) {
								// Sprite records are nine digits each: x(3) y(3) kind(2) id(1)
								count = len / 9;
								// len / 9 drops a trailing partial record; records are split by
								// kind into view.exits and view.mapNpc, each filled from index 0.
								int exitCount = 0;
								int npcCount = 0;
								for (int i = 0; i < count; i++) {
									// Record i starts at 9*i; kind 01 is an exit and every
									// other kind an NPC.
									tmp = buf[6 + (i << 3) + i] - 48;
									if ((tmp * 10 + buf[7 + (i << 3) + i] - 48) == 1) {
										view.exits[exitCount].x = ((buf[0 + (i << 3) + i] - 48) * 10 + buf[1 + (i << 3) + i] - 48) * 10
											+ buf[2 + (i << 3) + i] - 48;
										view.exits[exitCount].y = ((buf[3 + (i << 3) + i] - 48) * 10 + buf[4 + (i << 3) + i] - 48) * 10
											+ buf[5 + (i << 3) + i] - 48;
										view.exits[exitCount].kind = (buf[6 + (i << 3) + i] - 48) * 10 + buf[7 + (i << 3) + i] - 48;
										view.exits[exitCount].id = buf[8 + (i << 3) + i] - 48;
										view.exits[exitCount].cellY = 0;
										view.exits[exitCount].visible = true;
										exitCount++;
									} else {
										view.mapNpc[npcCount].x = ((buf[0 + (i << 3) + i] - 48) * 10 + buf[1 + (i << 3) + i] - 48) * 10
											+ buf[2 + (i << 3) + i] - 48;
										view.mapNpc[npcCount].y = ((buf[3 + (i << 3) + i] - 48) * 10 + buf[4 + (i << 3) + i] - 48) * 10
											+ buf[5 + (i << 3) + i] - 48;
										view.mapNpc[npcCount].kind = (buf[6 + (i << 3) + i] - 48) * 10 + buf[7 + (i << 3) + i] - 48;
										view.mapNpc[npcCount].id = buf[8 + (i << 3) + i] - 48;
										view.mapNpc[npcCount].cellY = 0;
										view.mapNpc[npcCount].visible = true;
										npcCount++;
									}
								}
								view.exitNum = exitCount;
								view.mapNpcNum = npcCount;
								switch (view.stage) {
								case 0:
									// Stage 0 hides the kind 3, id 2 NPC until quest 2 has
									// started, and hides every kind 2 NPC once quest 5 has
									// started.
									if (EventState.stateFlags[2][0] < 1) {
										for (int i = 0; i < view.mapNpcNum; i++) {
											if (view.mapNpc[i].kind == 3 && view.mapNpc[i].id == 2) {
												view.mapNpc[i].visible = false;
											}
										}
									}
									if (EventState.stateFlags[5][0] >= 1) {
										for (int i = 0; i < view.mapNpcNum; i++) {
											if (view.mapNpc[i].kind == 2) {
												view.mapNpc[i].visible = false;
											}
										}
									}
									break;
								case 3:
									// Stage 3 hides every kind 3 NPC once quest 1 is finished.
									if (EventState.stateFlags[1][0] == 3) {
										for (int i = 0; i < view.mapNpcNum; i++) {
											if (view.mapNpc[i].kind == 3) {
												view.mapNpc[i].visible = false;
											}
										}
									}
									break;
								case 5:
									// Stage 5 shows its first NPC record only while quest 3 is
									// active, and it needs at least one NPC record on the line.
									if (EventState.stateFlags[3][0] == 1) {
										view.mapNpc[0].visible = true;
									} else {
										view.mapNpc[0].visible = false;
									}
									break;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Drops the old image and collects before allocating the new canvas-sized one, so paintView
	 * draws both lower layers with one drawImage.
	 */
	public final void buildMapImage() {
		mapImage = null;
		System.gc();
		mapImage = Image.createImage(canvasWidth, canvasHeight);
		Graphics g = mapImage.getGraphics();
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
		int tile = 0;
		for (int i = 0; i < rowCount; i++) {
			// Cell (i, j) is drawn with anchor 20 (TOP|LEFT) at x = 32j, plus 16 on odd rows, and
			// y = 8i, so row 3, column 2 lands at (80, 24).
			if (i % 2 == 0) {
				for (int j = 0; j < colCount; j++) {
					tile = (tileGrid[i][j] >> 24 & 0xff) - 1;
					if (tile >= 0) {
						g.drawImage(tileImages[0][imageIndices[0][tile]], j << 5, i << 3, 20);
					}
				}
			} else {
				for (int j = 0; j < colCount; j++) {
					tile = (tileGrid[i][j] >> 24 & 0xff) - 1;
					if (tile >= 0) {
						g.drawImage(tileImages[0][imageIndices[0][tile]], (j << 5) + 16, i << 3, 20);
					}
				}
			}
		}
		for (int i = 0; i < rowCount; i++) {
			if (i % 2 == 0) {
				for (int j = 0; j < colCount; j++) {
					tile = (tileGrid[i][j] >> 16 & 0xff) - 1;
					if (tile >= 0) {
						g.drawImage(tileImages[1][imageIndices[1][tile]], j << 5, i << 3, 20);
					}
				}
			} else {
				for (int j = 0; j < colCount; j++) {
					tile = (tileGrid[i][j] >> 16 & 0xff) - 1;
					if (tile >= 0) {
						g.drawImage(tileImages[1][imageIndices[1][tile]], (j << 5) + 16, i << 3, 20);
					}
				}
			}
		}
		g = null;
	}

	public final void paintView(Graphics g, GameView view) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 240, 320);
		g.translate(0, 32);
		int startCol = viewX >> 5;
		int startRow = viewY >> 3;
		int endCol = viewX + 240 >> 5;
		int endRow = viewY + 320 - 96 >> 3;
		if (endCol >= colCount) {
			endCol = colCount - 1;
		}
		if (endRow >= rowCount) {
			endRow = rowCount - 1;
		}
		// The window widens one column left and, with the repeat below, two rows up, clamped at 0,
		// so overlay tiles reaching in from above or left still draw.
		if (startCol - 1 > 0) {
			startCol--;
		} else {
			startCol = 0;
		}
		if (startRow - 1 > 0) {
			startRow--;
		} else {
			startRow = 0;
		}
		startRow = (startRow - 1 > 0) ? startRow - 1 : 0;
		// Together with the first translate, this shifts by (-viewX, 64 - viewY), so map point
		// (viewX, viewY) reaches screen (0, 64); the two calls at the end undo both.
		g.translate(-viewX, -viewY + 32);
		int tile = 0;
		g.drawImage(mapImage, 0, 0, 20);
		view.drawSprites(g);
		for (int i = startRow; i <= endRow; i++) {
			if (i % 2 == 0) {
				for (int j = startCol; j <= endCol; j++) {
					tile = (tileGrid[i][j] >> 8 & 0xff) - 1;
					if (tile >= 0) {
						g.drawImage(tileImages[2][imageIndices[2][tile]], j << 5, i << 3, 20);
					}
				}
			} else {
				for (int j = startCol; j <= endCol; j++) {
					tile = (tileGrid[i][j] >> 8 & 0xff) - 1;
					if (tile >= 0) {
						g.drawImage(tileImages[2][imageIndices[2][tile]], (j << 5) + 16, i << 3, 20);
					}
				}
			}
		}
		g.translate(viewX, viewY - 32);
		g.translate(0, -32);
	}

	/**
	 * Centres a 240x224 window on the point (x + 8, y + 18), clamped to the map, and pins an axis
	 * to 16 or 8 when the map is no larger than the window. For canvasWidth 400 and player x 300,
	 * 308 >= 264, so viewX = 400 - 256 = 144.
	 */
	public void centerView(Player2 player) {
		if (canvasWidth <= 240) {
			viewX = 16;
		} else {
			if (player.x + 8 <= 136) {
				viewX = 16;
			} else {
				if (player.x + 8 >= canvasWidth - 120 - 16) {
					viewX = canvasWidth - 240 - 16;
				} else {
					viewX = player.x + 8 - 120;
				}
			}
		}
		if (canvasHeight <= 224) {
			viewY = 8;
		} else {
			if (player.y + 18 <= 120) {
				viewY = 8;
			} else {
				if (player.y + 18 >= canvasHeight - 112 - 8) {
					viewY = canvasHeight - 224 - 8;
				} else {
					viewY = player.y + 18 - 112;
				}
			}
		}
	}
}
