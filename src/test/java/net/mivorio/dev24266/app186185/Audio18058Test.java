package net.mivorio.dev24266.app186185;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio18058Test {
    private final AudioScreens screens = new AudioScreens();

    @Test
    public void theListShowsTheArraysTracks() {
        Audio18058 screen = screens.start(Audio18058.class);
        assertEquals(4, AudioScreens.list(screen).getAdapter().getItemCount());
        assertEquals("Chime||", AudioScreens.row(screen, 0));
        assertEquals("Mivorio Live||", AudioScreens.row(screen, 3));
    }
}
