/*
 * Runs the app's screens on one full-screen canvas: two splash logos, a one-line main menu,
 * scrollable help and about text, and the game, which is delegated to GameView. A background
 * thread asks for a repaint about every 150 ms. Each paint draws the current screen, then calls
 * updateState to take at most one queued key and route it by screenState, then shows or dequeues a
 * popup message. The key events only append codes to keyQueue, so every state change happens on
 * the paint path. The static images and helpers let other classes draw framed boxes and digit
 * strips.
 */
package pluto;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends FullCanvas implements Runnable {
	/**
	 * Negative key codes for the arrows, soft keys and select on this handset family; number keys
	 * use the Canvas KEY_NUM constants instead.
	 */
	static final int keyUp = -1;
	static final int keyDown = -2;
	static final int keyLeft = -3;
	static final int keyRight = -4;
	static final int keySoftLeft = -6;
	static final int keyBack = -7;
	static final int keySelect = -5;
	/**
	 * showSplash advances by incrementing screenState, so stateMobileLogo, stateSpLogo and
	 * stateMenu must stay consecutive.
	 */
	static final int stateMobileLogo = 1;
	static final int stateSpLogo = 2;
	static final int stateMenu = 3;
	static final int stateHelp = 10;
	static final int stateAbout = 11;
	static final int stateGame = 12;
	static final int stateExit = 13;
	static final int screenWidth = 240;
	static final int screenHeight = 320;
	static final int centerX = screenWidth / 2;
	static final int centerY = screenHeight / 2;
	static final int anchorTopLeft = Graphics.TOP | Graphics.LEFT;
	static final int menuSpacing = 36;
	static final int fontSize = 24;
	static final int bottomMargin = 40;
	static final int anchorTopCenter = Graphics.TOP | Graphics.HCENTER;
	static final int anchorBottomCenter = Graphics.BOTTOM | Graphics.HCENTER;
	static final int anchorCenter = Graphics.VCENTER | Graphics.HCENTER;
	static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL);
	/**
	 * Static but set in the constructor: 290 / 24 gives 12 visible text lines.
	 */
	static int lineHeight;
	static int visibleLines;
	static final int textLeft = 32;
	static final int textTop = 10;
	/**
	 * handleMenuKey acts on these positions by index (0 start, 1 continue, 2 sound, 3 help, 4
	 * about, 5 exit), so reordering the array changes what each choice does.
	 */
	static final String[] menuItems = { "开始游戏", "继续游戏", "音效", "游戏帮助", "游戏关于", "退出游戏" };
	/**
	 * 27 lines exceed the 12 visible, so help scrolls; the largest offset is 27 - 12 = 15.
	 */
	static final String[] helpLines = { "故事背景", "晚清末年，民不聊", "生。因黑道纷争导", "致父亲惨死，黄飞", "鸿报官讨公道，怎", "奈官匪勾结，天理", "难行。黄飞鸿究竟", "能否报仇雪恨，黑", "道组织究竟怎样被", "铲除，贪官将受到", "怎样的惩罚？一切", "尽在《黄飞鸿传之", "天惩龙虎斗》", "", "玩法介绍", "左软键：", "确认/选择", "右软键：返回", "方向键：", "翻动选项", "左软键：在游戏中", "当玩家靠近游戏中", "人物时点击会进行", "对话", "左软键：", "对话时翻页", "*键:调出副菜单" };
	static final String[] aboutLines = { "应用名称：", "黄飞鸿传之天惩", "龙虎斗", "版本号：v1.0", "发行商：", "样例娱乐", "发行部", "mobile.publisher.example", "客服电话:", "000-00000000", "客户信箱:", "support@publisher.example", "开发商：", "样例开发", "工作室", "联系电话:", "000-00000001" };
	int screenState;
	/**
	 * Screen to return to when Back leaves help or about.
	 */
	int previousState;
	boolean soundOn;
	private boolean exitRequested;
	int menuIndex;
	int scrollOffset;
	/**
	 * Counts paints on the current splash; reset to 0 whenever a splash starts or ends.
	 */
	private int frameCounter;
	Image backgroundImage;
	static Image popImage;
	static Image numberImage;
	private String messageText;
	private int messageTimer;
	private boolean messageShowing;
	private int lastKey;
	private GameView gameScreen;
	/**
	 * Shared across threads through static queueMessage, so every access locks the vector itself.
	 */
	private static Vector pendingMessages = new Vector();
	/**
	 * Side length in pixels of each corner ornament drawFrame cuts from popImage.
	 */
	private static int iconSize = 7;
	/**
	 * Scratch buffer for drawNumber; it must be empty at each call because the number is inserted
	 * at index 0.
	 */
	private static StringBuffer digitBuffer = new StringBuffer();
	Vector keyQueue;

	/**
	 * The thread is started last, so state, line metrics and images are set before the first
	 * frame. A failed image load is swallowed and leaves that image null.
	 */
	public MainCanvas() {
		this.keyQueue = new Vector();
		this.soundOn = true;
		this.screenState = stateMobileLogo;
		lineHeight = fontSize;
		visibleLines = 290 / lineHeight;
		try {
			MainCanvas.popImage = Image.createImage("/image/pop.png");
			MainCanvas.numberImage = Image.createImage("/image/number.png");
		} catch (IOException ex) {
		}
		new Thread(this).start();
	}

	/**
	 * Frame 0 frees the old image and loads the new one, frames 1 to 9 draw it, and frame 10 moves
	 * to the next state, about 1.5 s at 150 ms per frame. If the load fails the image stays null,
	 * nothing is drawn, but the counter still advances.
	 */
	public final void showSplash(final Graphics g, final String filename) {
		try {
			switch (this.frameCounter++) {
			case 0: {
				this.backgroundImage = null;
				System.gc();
				this.backgroundImage = Image.createImage(filename);
				break;
			}
			case 10: {
				// splash finished: advance to the next screen
				this.frameCounter = 0;
				++this.screenState;
				// Only the step from the second splash reaches the menu, which needs the logo as
				// its background.
				if (this.screenState == stateMenu) {
					try {
						this.backgroundImage = Image.createImage("/image/logo.png");
					} catch (IOException ex) {
					}
				}
				break;
			}
			default: {
				if (this.backgroundImage != null) {
					g.drawImage(this.backgroundImage, centerX, centerY, anchorCenter);
					// 255 is RGB 0x0000FF, so the prompt is blue.
					g.setColor(255);
					g.drawString("按任意键进入", centerX, screenHeight - 4, anchorBottomCenter);
					break;
				}
				break;
			}
			}
		} catch (IOException ex2) {
		}
	}

	/**
	 * Only the selected item is shown, centered with its top at 320 - 24 - 28 = 268; the sound
	 * item gets an on or off suffix taken from soundOn.
	 */
	public final void drawMenu(final Graphics g) {
		g.drawImage(this.backgroundImage, centerX, centerY, anchorCenter);
		g.setColor(16777215);
		if (this.menuIndex == 2) {
			if (this.soundOn) {
				g.drawString(MainCanvas.menuItems[this.menuIndex] + "  开", centerX, screenHeight - fontSize - 28, anchorTopCenter);
			} else {
				g.drawString(MainCanvas.menuItems[this.menuIndex] + "  关", centerX, screenHeight - fontSize - 28, anchorTopCenter);
			}
		} else {
			g.drawString(MainCanvas.menuItems[this.menuIndex], centerX, screenHeight - fontSize - 28, anchorTopCenter);
		}
	}

	public final void handleMenuKey(final int keyCode) {
		switch (keyCode) {
		// The 5 key, the left soft key and select confirm; 2/4 and 8/6 step the menu backward and forward,
		// wrapping at each end.
		case KEY_NUM5:
		case keySoftLeft:
		case keySelect: {
			switch (this.menuIndex) {
			case 0: {
				// The menu background is dropped and collected before GameView is built, freeing
				// memory for the game.
				this.backgroundImage = null;
				System.gc();
				this.screenState = stateGame;
				this.gameScreen = new GameView(this);
				break;
			}
			case 1: {
				// Without a save a message is queued and the menu stays active.
				if (!GameView.hasSave()) {
					queueMessage("暂无游戏记录！");
					break;
				}
				this.backgroundImage = null;
				System.gc();
				this.screenState = stateGame;
				(this.gameScreen = new GameView(this)).state = GameView.STATE_LOAD_GAME;
				break;
			}
			case 2: {
				this.soundOn = !this.soundOn;
				break;
			}
			case 3: {
				this.previousState = this.screenState;
				this.screenState = stateHelp;
				break;
			}
			case 4: {
				this.previousState = this.screenState;
				this.screenState = stateAbout;
				break;
			}
			case 5: {
				// The run loop, not paint, acts on stateExit.
				this.screenState = stateExit;
				break;
			}
			}
			break;
		}
		case KEY_NUM6:
		case KEY_NUM8:
		case keyDown:
		case keyRight: {
			// Wraps forward: from index 5 the next step gives 0.
			this.menuIndex = ((this.menuIndex < MainCanvas.menuItems.length - 1) ? (this.menuIndex + 1) : 0);
			break;
		}
		case KEY_NUM2:
		case KEY_NUM4:
		case keyUp:
		case keyLeft: {
			this.menuIndex = ((this.menuIndex > 0) ? (this.menuIndex - 1) : (MainCanvas.menuItems.length - 1));
			break;
		}
		}
	}

	/**
	 * With more lines than fit, only visibleLines rows from scrollOffset are drawn at y = 10 + row
	 * * 24, so row 11 starts at y 274.
	 */
	public final void drawHelp(final Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(16777215);
		if (MainCanvas.helpLines.length > MainCanvas.visibleLines) {
			for (int i = this.scrollOffset; i < this.scrollOffset + MainCanvas.visibleLines; ++i) {
				g.drawString(MainCanvas.helpLines[i], textLeft, textTop + (i - this.scrollOffset) * lineHeight, anchorTopLeft);
			}
		} else {
			for (int i = 0; i < MainCanvas.helpLines.length; ++i) {
				g.drawString(MainCanvas.helpLines[i], textLeft, textTop + i * lineHeight, anchorTopLeft);
			}
		}
	}

	public final void handleHelpKey(final int keyCode) {
		switch (keyCode) {
		case KEY_NUM8:
		case keyDown: {
			if (MainCanvas.helpLines.length > MainCanvas.visibleLines) {
				this.scrollOffset = ((this.scrollOffset < MainCanvas.helpLines.length - MainCanvas.visibleLines) ? (this.scrollOffset + 1) : (MainCanvas.helpLines.length - MainCanvas.visibleLines));
				break;
			}
			this.scrollOffset = 0;
			break;
		}
		case KEY_NUM2:
		case keyUp: {
			this.scrollOffset = ((this.scrollOffset > 0) ? (this.scrollOffset - 1) : 0);
			break;
		}
		case keyBack: {
			this.scrollOffset = 0;
			// A previousState equal to GameView.STATE_PAUSE means help was opened from the game's
			// pause, so control returns to the game in its pause state instead of a canvas screen.
			if (this.previousState == GameView.STATE_PAUSE) {
				this.screenState = stateGame;
				this.gameScreen.state = GameView.STATE_PAUSE;
				break;
			}
			this.screenState = this.previousState;
			break;
		}
		}
	}

	/**
	 * Same windowed drawing as drawHelp, over aboutLines.
	 */
	public final void drawAbout(final Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(16777215);
		if (MainCanvas.aboutLines.length > MainCanvas.visibleLines) {
			for (int i = this.scrollOffset; i < this.scrollOffset + MainCanvas.visibleLines; ++i) {
				g.drawString(MainCanvas.aboutLines[i], textLeft, textTop + (i - this.scrollOffset) * lineHeight, anchorTopLeft);
			}
		} else {
			for (int i = 0; i < MainCanvas.aboutLines.length; ++i) {
				g.drawString(MainCanvas.aboutLines[i], textLeft, textTop + i * lineHeight, anchorTopLeft);
			}
		}
	}

	public final void handleAboutKey(final int keyCode) {
		switch (keyCode) {
		case KEY_NUM8:
		case keyDown: {
			if (MainCanvas.aboutLines.length > MainCanvas.visibleLines) {
				// 17 about lines minus 12 visible gives a largest offset of 5.
				this.scrollOffset = ((this.scrollOffset < MainCanvas.aboutLines.length - MainCanvas.visibleLines) ? (this.scrollOffset + 1)
						: (MainCanvas.aboutLines.length - MainCanvas.visibleLines));
				break;
			}
			this.scrollOffset = 0;
			break;
		}
		case KEY_NUM2:
		case keyUp: {
			this.scrollOffset = ((this.scrollOffset > 0) ? (this.scrollOffset - 1) : 0);
			break;
		}
		case keyBack: {
			this.scrollOffset = 0;
			this.screenState = this.previousState;
			break;
		}
		}
	}

	/**
	 * Static, so callers need no canvas instance; messages are shown first in, first out.
	 */
	public static void queueMessage(final String message) {
		synchronized (MainCanvas.pendingMessages) {
			MainCanvas.pendingMessages.addElement(message);
		}
	}

	/**
	 * Resetting messageTimer restarts the open animation for each new message.
	 */
	public void showNextMessage() {
		synchronized (MainCanvas.pendingMessages) {
			if (MainCanvas.pendingMessages.size() > 0) {
				this.messageText = (String) MainCanvas.pendingMessages.firstElement();
				this.messageShowing = true;
				this.messageTimer = 0;
				MainCanvas.pendingMessages.removeElementAt(0);
			}
		}
	}

	/**
	 * The timer steps once per frame from 0 to 9: a short line, a full-width line, seven frames of
	 * the boxed text, a full-width line, then the popup hides.
	 */
	public final void drawMessage(final Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(16777215);
		// opening/closing animation: a line grows into the message box and back
		switch (this.messageTimer) {
		case 0:
		case 10: {
			g.drawLine(screenWidth / 4, centerY, screenWidth - screenWidth / 4, centerY);
			break;
		}
		case 1:
		case 9: {
			g.drawLine(0, centerY, screenWidth, centerY);
			break;
		}
		default: {
			// The box spans y 160 - 28 = 132 to 188, room for two text rows.
			drawFrame(g, 0, screenWidth, centerY - lineHeight - 4, centerY + lineHeight + 4);
			g.setColor(16777215);
			// Text longer than eight characters is split into the first eight and the rest; a
			// seven-character message stays on one row with its top at 160 - (28 >> 1) = 146.
			if (this.messageText.length() > 8) {
				g.drawString(this.messageText.substring(0, 8), centerX, centerY - lineHeight, anchorTopCenter);
				g.drawString(this.messageText.substring(8), centerX, centerY + 2, anchorTopCenter);
				break;
			}
			g.drawString(this.messageText, centerX, centerY - (lineHeight + 4 >> 1), anchorTopCenter);
			break;
		}
		}
		if (++this.messageTimer == 10) {
			this.messageTimer = 0;
			this.messageShowing = false;
		}
	}

	/**
	 * Fills a dark red box with a white border inset one pixel, then clips four iconSize squares
	 * at the corners. popImage is offset so each clip shows a different 7-pixel quadrant; the
	 * right corners draw it at x2 - 14, exposing its columns 7 to 13. The clip is reset to full
	 * screen at the end for later drawing.
	 */
	public static final void drawFrame(final Graphics g, final int x1, final int x2, final int y1, final int y2) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(179, 15, 0);
		g.fillRect(x1, y1, x2 - x1, y2 - y1);
		g.setColor(255, 255, 255);
		g.drawRect(x1 + 1, y1 + 1, x2 - x1 - 3, y2 - y1 - 3);
		// corner ornaments cut from the pop image
		g.setClip(x1, y1, MainCanvas.iconSize, MainCanvas.iconSize);
		g.drawImage(MainCanvas.popImage, x1, y1, Graphics.LEFT | Graphics.TOP);
		g.setClip(x2 - MainCanvas.iconSize, y1, MainCanvas.iconSize, MainCanvas.iconSize);
		g.drawImage(MainCanvas.popImage, x2 - (MainCanvas.iconSize << 1), y1, Graphics.LEFT | Graphics.TOP);
		g.setClip(x1, y2 - MainCanvas.iconSize, MainCanvas.iconSize, MainCanvas.iconSize);
		g.drawImage(MainCanvas.popImage, x1, y2 - (MainCanvas.iconSize << 1), Graphics.LEFT | Graphics.TOP);
		g.setClip(x2 - MainCanvas.iconSize, y2 - MainCanvas.iconSize, MainCanvas.iconSize, MainCanvas.iconSize);
		g.drawImage(MainCanvas.popImage, x2 - (MainCanvas.iconSize << 1), y2 - (MainCanvas.iconSize << 1), Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * insert(0, number) on the empty buffer gives the decimal text; digit i sits at x = startX +
	 * 7i, since (i << 3) - i is 7i. The strip is shifted left by 7 * digit so the clip exposes
	 * that digit's cell: for 42, the '4' is drawn with the strip at startX - 28. showAbove draws
	 * the strip 10 px higher, exposing its second 10-pixel row.
	 */
	public static void drawNumber(final Graphics g, final int number, final int startX, final int startY, final boolean showAbove) {
		MainCanvas.digitBuffer.insert(0, number);
		int digitIndex = 0;
		final int digitCount = MainCanvas.digitBuffer.length();
		for (int i = 0; i < digitCount; ++i) {
			digitIndex = MainCanvas.digitBuffer.charAt(i) - '0';
			// each digit is a 7px wide cell of the number strip
			g.setClip(startX + (i << 3) - i, startY, 7, 10);
			if (showAbove) {
				g.drawImage(MainCanvas.numberImage, startX + (i - digitIndex << 3) - (i - digitIndex), startY - 10, Graphics.LEFT | Graphics.TOP);
			} else {
				g.drawImage(MainCanvas.numberImage, startX + (i - digitIndex << 3) - (i - digitIndex), startY, Graphics.LEFT | Graphics.TOP);
			}
		}
		// Emptied so the shared buffer is ready for the next call.
		MainCanvas.digitBuffer.delete(0, digitCount);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Four black copies offset by one pixel form an outline, then the text is drawn on top in
	 * yellow 0xFFFF00.
	 */
	public void drawOutlinedText(final Graphics g, final String text, final int x, final int y, final int anchor) {
		g.setColor(0);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(16776960);
		g.drawString(text, x, y, anchor);
	}

	protected void paint(final Graphics graphics) {
		graphics.setFont(MainCanvas.smallFont);
		switch (this.screenState) {
		case stateMobileLogo: {
			this.showSplash(graphics, "/image/mobile.png");
			break;
		}
		case stateSpLogo: {
			this.showSplash(graphics, "/image/sp.png");
			break;
		}
		case stateMenu: {
			this.drawMenu(graphics);
			break;
		}
		case stateHelp: {
			this.drawHelp(graphics);
			break;
		}
		case stateAbout: {
			this.drawAbout(graphics);
			break;
		}
		case stateGame: {
			this.gameScreen.paint(graphics);
			break;
		}
		}
		// Input is applied after drawing, so a state change appears on the next frame.
		this.updateState();
		if (this.messageShowing) {
			this.drawMessage(graphics);
		} else {
			// A new message is taken only once the current one has closed, so popups appear one at
			// a time; while one shows, updateState takes keys but the screens ignore them.
			this.showNextMessage();
		}
	}

	public void updateState() {
		// Only one queued key is taken per frame, and lastKey keeps its value until the next one
		// arrives, so a held key repeats each frame until keyReleased queues a 0. A splash clears
		// the key it takes, so a held key passes only that one screen.
		synchronized (this.keyQueue) {
			if (this.keyQueue.size() > 0) {
				this.lastKey = ((Integer) this.keyQueue.firstElement()).intValue();
				this.keyQueue.removeElementAt(0);
			}
		}
		if (this.messageShowing) {
			return;
		}
		switch (this.screenState) {
		case stateMobileLogo: {
			switch (this.lastKey) {
			case KEY_NUM5:
			case keySoftLeft:
			case keySelect: {
				this.screenState = stateSpLogo;
				this.frameCounter = 0;
				this.lastKey = 0;
				break;
			}
			}
			break;
		}
		case stateSpLogo: {
			switch (this.lastKey) {
			case KEY_NUM5:
			case keySoftLeft:
			case keySelect: {
				this.screenState = stateMenu;
				this.frameCounter = 0;
				this.lastKey = 0;
				try {
					// Loaded here because skipping the splash bypasses the frame-10 load in
					// showSplash.
					this.backgroundImage = Image.createImage("/image/logo.png");
				} catch (IOException ex) {
				}
				break;
			}
			}
			break;
		}
		case stateGame: {
			// The game receives lastKey every frame, including 0 after a release.
			this.gameScreen.keyPress(this.lastKey);
			break;
		}
		case stateMenu: {
			this.handleMenuKey(this.lastKey);
			break;
		}
		case stateHelp: {
			this.handleHelpKey(this.lastKey);
			break;
		}
		case stateAbout: {
			this.handleAboutKey(this.lastKey);
			break;
		}
		}
	}

	/**
	 * Called on the event thread; only queues the code, under the same lock updateState uses to
	 * drain it.
	 */
	public void keyPressed(final int keyCode) {
		synchronized (this.keyQueue) {
			this.keyQueue.addElement(new Integer(keyCode));
		}
	}

	public void keyReleased(final int keyCode) {
		synchronized (this.keyQueue) {
			this.keyQueue.addElement(new Integer(0));
		}
	}

	public void showNotify() {
		// During a game the scene's music resumes with the current sound setting.
		if (this.screenState == stateGame) {
			this.gameScreen.music.playSceneMusic(this.soundOn);
		}
	}

	/**
	 * Stops the music while the canvas is hidden during a game; showNotify restarts it.
	 */
	public void hideNotify() {
		if (this.screenState == stateGame) {
			this.gameScreen.music.stop();
		}
	}

	/**
	 * Each pass repaints and waits for the paint to finish, then sleeps out the rest of 150 ms: a
	 * 40 ms frame sleeps 110 ms, and a frame of 150 ms or more still sleeps 20 ms. Entering
	 * stateExit sets the flag, so the loop ends after that pass; an interrupt also ends it
	 * silently.
	 */
	public void run() {
		try {
			while (!this.exitRequested) {
				final long startTime = System.currentTimeMillis();
				System.gc();
				switch (this.screenState) {
				default: {
					this.repaint();
					this.serviceRepaints();
					break;
				}
				case stateExit: {
					this.exitRequested = true;
					AppMIDlet.quit();
					break;
				}
				}
				final long elapsed = System.currentTimeMillis() - startTime;
				if (elapsed < 150L) {
					Thread.sleep(150L - elapsed);
				} else {
					Thread.sleep(20L);
				}
			}
		} catch (InterruptedException ex) {
		}
	}
}
