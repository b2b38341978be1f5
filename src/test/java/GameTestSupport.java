import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the MIDlet in MicroEmulator the way the phone does and presses keys the way the emulator
 * does. Each test class runs in a fresh JVM, so the game's static state starts anew.
 */
public abstract class GameTestSupport {
	public static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;

	public static void launch() {
		org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
				"--resizableDevice", "240", "320", "CMidlet"});
	}

	/** Starts the MIDlet and waits for the main menu. */
	public static void startGame() {
		launch();
		await("main menu", 10000, () -> GameCanvas.menu_state == 10 && GameCanvas.IfMenuOn);
	}

	public static void await(String what, long timeoutMs, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			sleep(10);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Once the game has read the keys as they are, holds a key until the game has read it (at once
	 * in a menu, on a tick in play) and ms longer, then lets it go and waits until that is read too.
	 */
	public static void hold(int keyCode, long ms) {
		await("keys read", 5000, () -> GameCanvas.IfMenuOn || GameCanvas.lastKey == GameCanvas.keyMask);
		int before = GameCanvas.keyMask;
		CMidlet.Menu.keyPressed(keyCode);
		int bits = GameCanvas.keyMask & ~before;
		await("key " + keyCode + " read", 5000, () -> GameCanvas.IfMenuOn || (GameCanvas.lastKey & bits) == bits);
		sleep(ms);
		CMidlet.Menu.keyReleased(keyCode);
		await("key " + keyCode + " let go", 5000, () -> GameCanvas.IfMenuOn || (GameCanvas.lastKey & bits) == 0);
	}

	public static void press(int keyCode) {
		hold(keyCode, 0);
	}

	/** Selects the entry of the current menu that holds label, moving with 8, and presses 5. */
	public static void choose(String label) {
		for (int i = 0; i < GameCanvas.menu.length && !label.equals(GameCanvas.menu[GameCanvas.selectedMenuItem]); i++) {
			press(KEY_8);
		}
		assertTrue(label + " in the menu", label.equals(GameCanvas.menu[GameCanvas.selectedMenuItem]));
		press(KEY_5);
	}

	/**
	 * From the story or a continue: waits for the loading screen to be ready and starts play. The
	 * loading screen reads the keys without pause, so a press that comes between its check and its
	 * storing of the keys goes unseen, as on the phone; 5 is then pressed again.
	 */
	public static void startLevel() {
		await("level loaded", 10000, () -> GameEngine.gameState == 5 && GameEngine.levelReady);
		for (int i = 0; i < 3 && GameEngine.gameState == 5; i++) {
			press(KEY_5);
		}
		await("play", 5000, () -> GameEngine.gameState == 1 && GameEngine.isRunning);
	}

	/** The right soft key in play, then the pause menu. */
	public static void pause() {
		press(GameCanvas.rightSoftKey);
		awaitPauseMenu();
	}

	public static void awaitPauseMenu() {
		await("paused", 5000, () -> GameEngine.gameState == 100 && !GameEngine.isRunning && GameCanvas.IfMenuOn);
		assertEquals(11, GameCanvas.menu_state);
		assertEquals(CMidlet.MenuResume, GameCanvas.menu);
	}

	/** From the main menu: Играть, the story, then level 1. */
	public static void newGame() {
		choose(CMidlet.STR_MENU_PLAY);
		press(KEY_5);
		startLevel();
	}

	/** Waits for enemy slot i to be alive and moves it so that it stands at x, y (bottom-left). */
	public static void placeEnemy(int i, int x, int y) {
		await("enemy " + i, 5000, () -> GameEngine.enemyState[i] > 0);
		GameEngine.enemyX[i] = x;
		GameEngine.enemyY[i] = y;
	}

	/** Moves every living enemy to the far side of the world, away from the hero. */
	public static void parkEnemies() {
		int x = GameEngine.player.x < 308 ? 540 : 10;
		for (int i = 0; i < GameEngine.enemyCount; i++) {
			if (GameEngine.enemyState[i] > 0) {
				GameEngine.enemyX[i] = x;
				GameEngine.enemyY[i] = 100 + 60 * i;
			}
		}
	}

	/** Fills the three pickup slots with charges far from the hero, so no pickup appears by chance. */
	public static void parkPickups() {
		for (int i = 0; i < 3; i++) {
			GameEngine.pickupType[i] = 0;
			GameEngine.pickupX[i] = GameEngine.player.x < 308 ? 590 : 0;
			GameEngine.pickupY[i] = 60 + 30 * i;
			GameEngine.pickupActive[i] = 1;
		}
	}

	/** Puts a pickup of the given type on the hero's spot; the hero takes it when he next moves. */
	public static void placePickup(int type) {
		GameEngine.pickupType[0] = type;
		GameEngine.pickupX[0] = GameEngine.player.x;
		GameEngine.pickupY[0] = GameEngine.player.y;
		GameEngine.pickupActive[0] = 1;
	}

	/** Puts a pickup on the hero's spot and steps onto it; taken is what the pickup does to him. */
	public static void takePickup(int type, BooleanSupplier taken) {
		placePickup(type);
		press(KEY_4);
		await("pickup " + type + " taken", 1000, taken);
	}

	/** Starts level 1 with the pickup slots filled far away, and returns the hero. */
	public static Player2 playLevel1() {
		startGame();
		newGame();
		parkPickups();
		return GameEngine.player;
	}

	/**
	 * Paints the canvas as the phone would into an image and returns its ARGB pixels. The paint
	 * runs on the emulator's event thread, where the game's own paints run, so the two never
	 * share the draw list at once.
	 */
	public static int[] screen() {
		Image image = Image.createImage(240, 320);
		CountDownLatch painted = new CountDownLatch(1);
		Display.getDisplay(CMidlet.Instance).callSerially(() -> {
			CMidlet.Menu.paint(image.getGraphics());
			painted.countDown();
		});
		await("painted", 5000, () -> painted.getCount() == 0);
		int[] rgb = new int[240 * 320];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		return rgb;
	}

	/** Counts the pixels of the text colour inside a rectangle of a screen. */
	public static int textPixels(int[] screen, int x, int y, int w, int h) {
		int count = 0;
		for (int row = y; row < y + h; row++) {
			for (int col = x; col < x + w; col++) {
				if ((screen[row * 240 + col] & 0xFFFFFF) == TextWrapper.TEXT_COLOR) {
					count++;
				}
			}
		}
		return count;
	}

	/** Reads the settings record back: [Sound, lastLevel]. */
	public static int[] savedSettings() throws Exception {
		RecordStore store = RecordStore.openRecordStore("DataSet", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		return new int[] {in.readBoolean() ? 1 : 0, in.readInt()};
	}
}
