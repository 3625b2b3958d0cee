/*
 * Holds the position, frame size, visibility, kind and state shared by sprites.
 */
package pluto;

public class Sprite {
	int x;
	int y;
	int frameWidth;
	int frameHeight;
	boolean visible;
	int kind;
	int state;

	public Sprite() {
	}

	public int getState() {
		return this.state;
	}

}
