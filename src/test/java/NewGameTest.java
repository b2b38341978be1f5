/*
 * Checks that Играть shows the story, that 5 loads level 1 onto a loading screen with its name,
 * hint and prompt, and that another 5 starts play with the squirrel, three lives and the kill
 * counter. The second case checks that CMidlet's private readImage reads whole images from a set
 * even when the stream returns few bytes per read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The second case decodes images on the phone that the first one started. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest extends GameTestSupport {
	@Test
	public void playShowsTheStoryThenLoadsLevel1AndStartsOn5() {
		startGame();
		choose("Играть");
		assertEquals(15, GameCanvas.menu_state);
		assertTrue("the story is drawn in lines", textPixels(screen(), 60, 8, 120, 120) > 300);

		press(KEY_5);
		await("level loaded", 10000, () -> GameEngine.levelReady);
		assertEquals(5, GameEngine.gameState);
		assertEquals(1, GameEngine.levelNumber);
		// 163 is the bar's value when full.
		assertEquals("the bar is full", 163, GameEngine.loadProgress);
		int[] loading = screen();
		// Rectangles for the level name at the top, the hint under it and the prompt near the
		// bottom.
		assertTrue("level name", textPixels(loading, 60, 12, 120, 20) > 20);
		assertTrue("hint", textPixels(loading, 50, 37, 136, 30) > 50);
		assertTrue("Нажмите 5", textPixels(loading, 60, 288, 120, 20) > 20);

		press(KEY_5);
		await("play", 5000, () -> GameEngine.gameState == 1 && GameEngine.isRunning);
		assertEquals(0, GameEngine.player.heroType);
		assertEquals(3, GameEngine.player.lives);
		assertEquals("0/5", GameEngine.progressText);
		assertTrue("kill counter", textPixels(screen(), 21, 285, 40, 15) > 10);
	}

	/**
	 * A resource stream may give fewer bytes than a read asks for; each entry is still read whole.
	 * A partly read image can keep the emulator waiting on its size, so the case has a time limit.
	 */
	@Test(timeout = 10000)
	public void setEntriesReadWholeFromAStreamThatGivesFewBytesAtATime() throws Exception {
		// Two image resources joined end to end make a two-entry set.
		byte[] pointer = Files.readAllBytes(Paths.get(CMidlet.class.getResource("/240/ptr").toURI()));
		byte[] cursor = Files.readAllBytes(Paths.get(CMidlet.class.getResource("/240/c240").toURI()));
		ByteArrayOutputStream set = new ByteArrayOutputStream();
		set.write(pointer);
		set.write(cursor);
		// Each read returns at most 16 bytes, so an image entry arrives in many short reads.
		DataInputStream in = new DataInputStream(new FilterInputStream(new ByteArrayInputStream(set.toByteArray())) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 16));
			}
		});
		// readImage is private, so it is called by reflection, with each entry's byte length.
		Method readImage = CMidlet.class.getDeclaredMethod("readImage", DataInputStream.class, int.class);
		readImage.setAccessible(true);
		assertEquals(12, ((Image) readImage.invoke(null, in, pointer.length)).getWidth());
		// A width of 10 for the second image shows that the first read used up exactly its own
		// entry.
		assertEquals(10, ((Image) readImage.invoke(null, in, cursor.length)).getWidth());
	}
}
