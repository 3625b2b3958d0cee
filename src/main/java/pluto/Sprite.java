package pluto;

public class Sprite {
	int x;
	int y;
	int frameWidth;
	/**
	 * Not read by any code shown here.
	 */
	int unusedSlot;
	boolean visible;
	int kind;
	int state;

	public Sprite() {
	}

	public int getState() {
		return this.state;
	}

}
