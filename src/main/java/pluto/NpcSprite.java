/*
 * Loads one shared set of NPC images from a single resource and draws map NPCs by kind, where a
 * kind of 3 or more uses image kind - 2. loadNpcImages has to run before either paint method,
 * since both index the static npcImages array.
 */
package pluto;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class NpcSprite extends Sprite {
	static final int NPC_KIND_1 = 1;
	static final int NPC_KIND_2 = 2;
	static final int NPC_KIND_3 = 3;
	static final int NPC_KIND_4 = 4;
	static final int NPC_KIND_5 = 5;
	static final int NPC_KIND_6 = 6;
	static final int NPC_KIND_7 = 7;
	static final int NPC_KIND_8 = 8;
	static final int NPC_KIND_9 = 9;
	static final int NPC_KIND_10 = 10;
	static final int NPC_KIND_11 = 11;
	static final int NPC_KIND_12 = 12;
	static final int NPC_KIND_13 = 13;
	static final int NPC_KIND_14 = 14;
	static final int NPC_KIND_15 = 15;
	static final int[][] npcSizes = {
		{ 1, 1 }, { 32, 16 }, { 22, 38 }, { 15, 33 }, { 15, 27 },
		{ 14, 38 }, { 15, 35 }, { 15, 35 }, { 15, 36 }, { 27, 15 }, { 20, 42 },
		{ 16, 39 }, { 14, 36 }, { 16, 35 }, { 14, 38 }, { 14, 30 }
	};
	static Image[] npcImages = new Image[15];
	/**
	 * Byte length of each PNG packed back to back in npc.png, read in this order; each must fit
	 * the 1000-byte buffer.
	 */
	static final int[] npcDataLengths = {
		581, 375, 349, 468, 445, 474, 368, 279, 860, 494, 398, 501, 468, 367, 428
	};
	int id;
	int cellY;

	public NpcSprite() {
		state = 0;
	}

	public static void loadNpcImages() {
		InputStream is = null;
		try {
			is = Class.forName("java.lang.String").getResourceAsStream("/image/npc.png");
			byte[] buf = new byte[1000];
			for (int i = 0; i < npcImages.length; i++) {
				// Unlike the map tiles, these bytes are decoded as stored, with no swap.
				new DataInputStream(is).readFully(buf, 0, npcDataLengths[i]);
				npcImages[i] = Image.createImage(buf, 0, npcDataLengths[i]);
			}
			buf = null;
		} catch (Exception e) {
		} finally {
			try {
				if (is != null) {
					is.close();
					is = null;
				}
				System.gc();
			} catch (IOException ignored) {
			}
		}
	}

	public void paint(Graphics g) {
		if (visible) {
			switch (kind) {
			case NPC_KIND_2:
				if (EventState.stateFlags[4][0] < 1) {
					// Anchor 33 is HCENTER|BOTTOM, so (x, y) is the image's bottom centre; kind 2
					// switches to the last image once quest 4 has started.
					g.drawImage(npcImages[0], x, y, 33);
				} else {
					g.drawImage(npcImages[NPC_KIND_15 - 1], x, y, 33);
				}
				break;
			default:
				g.drawImage(npcImages[kind - 2], x, y, 33);
				break;
			}
		}
	}

	public static void paintNpc(Graphics g, int kind) {
		// Anchor 20 is TOP|LEFT, placing the image at a fixed point near the bottom left of the
		// 240x320 screen.
		g.drawImage(npcImages[kind - 2], 4, 280, 20);
	}

}
