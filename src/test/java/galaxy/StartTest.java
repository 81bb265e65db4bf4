package galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.ScreenManager2;

/** Job 1 and 2: start-up reaches the main menu. */
public class StartTest {
    @Test
    public void startUpShowsTheMainMenu() throws Exception {
        Client.start();
        assertEquals(3, Client.canvas.state);
        assertTrue(ScreenManager2.getCurrent() == Client.canvas.mainMenu);
    }
}
