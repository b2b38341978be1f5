import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameTestSupport {
	@Test
	public void exitEndsTheMidlet() {
		startGame();
		assertNotNull(MIDletBridge.getMIDletContext(CMidlet.Instance));
		choose("Выход");
		// the emulator drops the MIDlet's context and shows its own launcher instead
		await("MIDlet destroyed", 3000, () -> MIDletBridge.getMIDletContext(CMidlet.Instance) == null);
		assertNotSame(CMidlet.Instance, MIDletBridge.getCurrentMIDlet());
	}
}
