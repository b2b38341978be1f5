import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest extends GameTestSupport {
	@BeforeClass
	public static void start() {
		startGame();
	}

	@Test
	public void savedRecordIsReadBackAtStartAndAShortOneIsReplaced() throws Exception {
		choose("Звук включен");
		assertArrayEquals(new int[] {0, 1}, savedSettings());

		// the values in memory differ from the record; the canvas that startApp creates reads it
		GameCanvas.Sound = true;
		GameEngine.lastLevel = 5;
		new GameCanvas();
		assertFalse(GameCanvas.Sound);
		assertEquals(1, GameEngine.lastLevel);

		// a record too short for lastLevel: defaults are taken and written back whole
		RecordStore.openRecordStore("DataSet", false).setRecord(1, new byte[] {1}, 0, 1);
		GameEngine.lastLevel = 5;
		new GameCanvas();
		assertTrue(GameCanvas.Sound);
		assertArrayEquals(new int[] {1, 1}, savedSettings());
	}
}
