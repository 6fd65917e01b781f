import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    @Test
    public void startShowsSplashThenMenu() {
        Midlet.toMainMenu();
        assertEquals(12, Midlet.rowText());
        Midlet.choose(12);
        Midlet.choose(26);
        Midlet.press(Midlet.LSK);
        Midlet.ticks(5);
        assertEquals(3, Engine.displayMode);
        assertTrue(SpriteEngine.isRunning());
    }
}
