/*
 * Checks the main menu reached after the logo: its five entries, and 2 and 8 moving the selection
 * with wrap-around. It also checks that the sound entry switches its label and the saved record,
 * and that help and about show their text and go back. All cases share one launch, and JUnit fixes
 * no order here, so each case leaves the selection on entry 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest extends GameTestSupport {
	private static int logoPixel;
	private static long menuAfterMs;

	/**
	 * Launches once, samples the logo while it is up and measures how long the main menu takes to
	 * appear.
	 */
	@BeforeClass
	public static void start() {
		long started = System.currentTimeMillis();
		launch();
		await("logo", 3000, () -> GameCanvas.logo_img != null && GameCanvas.menu_state == 0);
		// Index 160 × 240 + 120 is row 160, column 120: the centre pixel of the 240 × 320 screen.
		logoPixel = screen()[160 * 240 + 120] & 0xFFFFFF;
		await("main menu", 10000, () -> GameCanvas.menu_state == 10);
		menuAfterMs = System.currentTimeMillis() - started;
	}

	@Test
	public void startShowsLogoThenMainMenu() {
		assertEquals(0x203060, logoPixel);
		assertTrue("the logo stays up for its time", menuAfterMs >= 4000);
		assertArrayEquals(new String[] {"Играть", "Звук включен", "Помощь", "Об авторах", "Выход"}, GameCanvas.menu);
		int[] screen = screen();
		for (int i = 0; i < 5; i++) {
			// The entries sit on 15 px rows starting at y 190.
			assertTrue("entry " + i + " is drawn", textPixels(screen, 70, 190 + i * 15, 100, 15) > 20);
		}
	}

	@Test
	public void keys2And8MoveTheSelectionAndWrap() {
		assertEquals(0, GameCanvas.selectedMenuItem);
		press(KEY_2);
		// 2 from the first entry wraps to the last, index 4.
		assertEquals(4, GameCanvas.selectedMenuItem);
		press(KEY_8);
		assertEquals(0, GameCanvas.selectedMenuItem);
		press(KEY_8);
		assertEquals(1, GameCanvas.selectedMenuItem);
		// Back to entry 0 for the other cases.
		press(KEY_2);
	}

	@Test
	public void soundEntryTogglesAndIsSaved() throws Exception {
		choose("Звук включен");
		assertEquals("Звук выключен", GameCanvas.menu[1]);
		assertTrue(!GameCanvas.Sound);
		// The record's first value is the sound flag, written as soon as the entry is chosen.
		assertEquals(0, savedSettings()[0]);
		press(KEY_5);
		assertEquals("Звук включен", GameCanvas.menu[1]);
		assertTrue(GameCanvas.Sound);
		assertEquals(1, savedSettings()[0]);
		// Moves from Звук back to entry 0, where the other cases expect the selection.
		press(KEY_2);
	}

	@Test
	public void helpShowsControlsAndAnyKeyReturns() {
		choose("Помощь");
		assertEquals(13, GameCanvas.menu_state);
		assertTrue("controls are drawn", textPixels(screen(), 60, 50, 120, 80) > 100);
		press(KEY_4);
		// Any key, here 4, leaves help.
		assertEquals(10, GameCanvas.menu_state);
	}

	@Test
	public void aboutShowsCreditsAnd5Returns() {
		choose("Об авторах");
		assertEquals(12, GameCanvas.menu_state);
		assertTrue("credits are drawn", textPixels(screen(), 40, 30, 160, 100) > 100);
		press(KEY_5);
		assertEquals(10, GameCanvas.menu_state);
		// Leaving about puts the selection back on entry 0.
		assertEquals(0, GameCanvas.selectedMenuItem);
	}
}
