/*
 * Starts the program with Boot.start, then checks that the main menu has seven rows and a title
 * image, and that one down key leaves row 1 selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void loaderAndSoundQuestionLeadToTheMainMenu() throws Exception {
        Boot.start();
        TextListScreen menu = TextListScreen.game.mainMenu;
        assertEquals(7, menu.lineCount);
        assertNotNull(menu.titleImg);
        Boot.key(Boot.DOWN);
        assertEquals(1, menu.selectedIndex);
    }
}
