/*
 * Runs the Start MIDlet inside a headless MicroEmulator and waits until the Game canvas is
 * current. It then sends key events through the display and polls the game's fields until they
 * change, because input and the frame loop act on other threads. A few tests build fresh Game
 * objects that are never shown and check single methods directly.
 */
package unnamed;

import static org.junit.Assert.*;

import engine.midlet.nokia7650.Start;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game as the phone does, headless, and plays the phone's part
public class GameTest {

    private Game game;

    @Before
    public void startPhone() throws Exception {
        // The emulator is started only once, so later tests reuse the running MIDlet and its
        // sprite position. Once rightSoftKeyEndsTheGame has ended the game, the current MIDlet is
        // no longer Start and the next test starts a new one.
        if (!(MIDletBridge.getCurrentMIDlet() instanceof Start)) {
            // This must be set before Headless.main first touches AWT, or AWT would look for a
            // screen.
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", Start.class.getName()});
        }
        await(() -> display().getCurrent() instanceof Game);
        game = (Game) display().getCurrent();
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // Key events reach the canvas a moment after the call
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polling stops after 5 seconds with a failed "timed out" assertion, so a lost event fails
        // the test instead of hanging it.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private void press(int key, BooleanSupplier flag) throws Exception {
        display().keyPressed(key);
        await(flag);
    }

    private void release(int key, BooleanSupplier flag) throws Exception {
        display().keyReleased(key);
        await(() -> !flag.getAsBoolean());
    }

    private boolean anyDirection() {
        return game.leftKeyDown || game.rightKeyDown || game.upKeyDown || game.downKeyDown;
    }

    @Test
    public void startShowsTheGameAndTheLoopMovesTheSprite() throws Exception {
        assertTrue(game.ready);
        assertNotNull(game.sprite);
        int x = game.spriteX;
        int right = game.getKeyCode(Canvas.RIGHT);
        // A gain of at least 3 pixels means the loop ran at least three frames at one pixel each
        // while the key was held.
        press(right, () -> game.spriteX >= x + 3);
        release(right, () -> game.rightKeyDown);
    }

    @Test
    public void keysSetAndClearTheirFlags() throws Exception {
        // Both codes count as the soft key here: each must set softKeyDown and softKeyHeld and
        // leave every direction clear.
        for (int soft : new int[] {-6, -5}) {
            press(soft, () -> game.softKeyDown && game.softKeyHeld);
            assertFalse(anyDirection());
            release(soft, () -> game.softKeyDown || game.softKeyHeld);
        }
        press(Canvas.KEY_STAR, () -> game.starKeyDown);
        release(Canvas.KEY_STAR, () -> game.starKeyDown);

        int[][] keys = {{Canvas.LEFT, Canvas.KEY_NUM4}, {Canvas.RIGHT, Canvas.KEY_NUM6},
                {Canvas.UP, Canvas.KEY_NUM2}, {Canvas.DOWN, Canvas.KEY_NUM8}};
        BooleanSupplier[] flags = {() -> game.leftKeyDown, () -> game.rightKeyDown,
                () -> game.upKeyDown, () -> game.downKeyDown};
        for (int i = 0; i < 4; i++) {
            // Each direction is tried twice: once with the code the canvas gives for its game
            // action, and once with the number key.
            for (int key : new int[] {game.getKeyCode(keys[i][0]), keys[i][1]}) {
                press(key, flags[i]);
                release(key, flags[i]);
            }
        }

        // A code with no mapping sets nothing; the soft key after it shows it was handled
        display().keyPressed(1234);
        press(-6, () -> game.softKeyDown);
        assertFalse(anyDirection() || game.starKeyDown || game.clearKeyDown);
        release(-6, () -> game.softKeyDown);

        // A phone that maps no game action still sends the raw direction codes
        game = new Game() {
            public int getGameAction(int key) {
                return 0;
            }
        };
        int[] raw = {-3, -4, -1, -2};
        for (int i = 0; i < 4; i++) {
            game.keyPressed(raw[i]);
            assertTrue(flags[i].getAsBoolean());
            game.keyReleased(raw[i]);
            assertFalse(anyDirection());
        }
    }

    @Test
    public void pauseStopsTheSpriteAndResumeMovesItAgain() throws Exception {
        // After a pause, holding down for 300 ms must leave spriteY where it was.
        MIDletBridge.getMIDletAccess().pauseApp();
        int down = game.getKeyCode(Canvas.DOWN);
        press(down, () -> game.downKeyDown);
        int y = game.spriteY;
        Thread.sleep(300);
        assertEquals(y, game.spriteY);

        // Starting again must reuse the same canvas rather than build a new one, which the
        // assertSame below checks.
        MIDletBridge.getMIDletAccess().startApp();
        await(() -> game.spriteY >= y + 3);
        assertSame(game, display().getCurrent());
        release(down, () -> game.downKeyDown);
    }

    @Test
    public void missingImageIsNullAndStopsDrawing() {
        // A fresh Game that is not on screen: a failed load gives null and sets status to -2.
        // paint must then draw nothing, so the new mutable image stays white (the mask drops
        // alpha).
        Game other = new Game();
        assertNull(other.loadImage("missing"));
        assertEquals(-2, other.status);
        Image screen = Image.createImage(8, 8);
        other.paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xffffff, pixel[0] & 0xffffff);
    }

    @Test
    public void randomStaysBelowItsLimit() {
        // A limit of 0 returns 0 instead of failing.
        assertEquals(0, game.nextRandom(0));
        for (int i = 0; i < 1000; i++) {
            int r = game.nextRandom(7);
            assertTrue(r >= 0 && r < 7);
        }
    }

    @Test
    public void rightSoftKeyEndsTheGame() throws Exception {
        // The test only waits until the current MIDlet is no longer Start.
        display().keyPressed(-7);
        await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Start));
    }

    @Test
    public void frameLimiterWaitsOutEachFrame() {
        Game idle = new Game();
        long start = System.currentTimeMillis();
        // Seven calls at 15 must take 300 ms or more in all, so each call has to wait out its
        // frame rather than return at once.
        for (int i = 0; i < 7; i++) {
            idle.limitFrameRate(15);
        }
        assertTrue(System.currentTimeMillis() - start >= 300);
    }
}
