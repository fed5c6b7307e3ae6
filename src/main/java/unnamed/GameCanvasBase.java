/*
 * Runs a full-screen game canvas whose worker thread repeatedly paces itself to 15 frames per
 * second, calls the subclass step() once ready is set, and then repaints synchronously. Key events
 * from the UI thread set and clear shared boolean flags that step() can read. attachDisplay() must
 * come first. halt() stops the loop by clearing the thread reference, and resume() starts a fresh
 * thread. Subclasses supply init, update, step and drawFrame, and also get image loading, a small
 * random generator and quitting through midlet.
 */
package unnamed;

import com.alcatelonetouchx.JavaMagicGameCanvas;

import engine.midlet.nokia7650.Start;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvasBase extends JavaMagicGameCanvas implements Runnable {

    /**
     * Must be assigned before quit() is called, since quit dereferences it.
     */
    public Start midlet;

    /**
     * The loop runs only while this still refers to the thread running it. Nulling or replacing it
     * ends that loop after its current frame.
     */
    private volatile Thread thread;

    public int status;

    // Game flags
    public boolean ready;
    public boolean paused;
    public boolean softKeyDown;
    public boolean clearKeyDown;
    public boolean upKeyDown, rightKeyDown, leftKeyDown, downKeyDown;
    public boolean softKeyHeld;
    public boolean starKeyDown;

    private int randomSeed;
    private Display display;

    // Frame limiter
    private long lastTickTime, tickTime;

    public GameCanvasBase() {
        super(false);
        setFullScreenMode(true);
        status = 0;

        randomSeed = 12345;

        leftKeyDown = rightKeyDown = upKeyDown = downKeyDown = softKeyHeld = starKeyDown = false;
        paused = false;
        // The time-based seed replaces the fixed 12345, so sequences differ between runs.
        randomSeed = (int) System.currentTimeMillis();
        // Runs before any subclass constructor body or field initializer, so init() must not rely
        // on them.
        init();
    }

    // === Lifecycle methods ===

    /**
     * Shows this canvas on the display and starts the game thread, once only
     */
    public final void attachDisplay(Display disp) {
        // A null display means the canvas is not attached yet, so later calls neither re-show it
        // nor start a second thread.
        if (display == null) {
            display = disp;
            display.setCurrent(this);

            thread = new Thread(this);
            thread.start();
        }
    }

    public final void resume() {
        // halt() ends the loop, so a resume after it starts a new one
        if (display != null && thread == null) {
            thread = new Thread(this);
            thread.start();
        }
        update();
    }

    public final void halt() {
        thread = null;
        update();
    }

    // === Key handling (device key codes and game actions) ===
    public void keyPressed(int key) {
        // Keys -6 and -5 both count as the soft key and set softKeyDown and softKeyHeld together.
        if (key == -6 || key == -5) {
            softKeyDown = true;
            softKeyHeld = true;
            return;
        }
        if (key == -7) {
            clearKeyDown = true;
            return;
        }

        // The star key does not return, so it still goes through the direction checks below.
        if (key == Canvas.KEY_STAR) {
            starKeyDown = true;
        }

        // getGameAction throws IllegalArgumentException for a code that is not a valid key, and
        // the catch leaves all flags unchanged for such keys.
        try {
            if (getGameAction(key) == Canvas.LEFT || key == -3 || key == Canvas.KEY_NUM4) {
                leftKeyDown = true;
                return;
            }
            if (getGameAction(key) == Canvas.RIGHT || key == -4 || key == Canvas.KEY_NUM6) {
                rightKeyDown = true;
                return;
            }
            if (getGameAction(key) == Canvas.UP || key == -1 || key == Canvas.KEY_NUM2) {
                upKeyDown = true;
                return;
            }
            if (getGameAction(key) == Canvas.DOWN || key == -2 || key == Canvas.KEY_NUM8) {
                downKeyDown = true;
                return;
            }
        } catch (IllegalArgumentException e) {
            // ignore unsupported key
        }
    }

    public void keyReleased(int key) {
        // Mirrors keyPressed, so release clears exactly the flag that press set.
        if (key == -6 || key == -5) {
            softKeyDown = false;
            softKeyHeld = false;
            return;
        }
        if (key == -7) {
            clearKeyDown = false;
            return;
        }
        if (key == Canvas.KEY_STAR) {
            starKeyDown = false;
        }
        try {
            if (getGameAction(key) == Canvas.LEFT || key == -3 || key == Canvas.KEY_NUM4) {
                leftKeyDown = false;
                return;
            }
            if (getGameAction(key) == Canvas.RIGHT || key == -4 || key == Canvas.KEY_NUM6) {
                rightKeyDown = false;
                return;
            }
            if (getGameAction(key) == Canvas.UP || key == -1 || key == Canvas.KEY_NUM2) {
                upKeyDown = false;
                return;
            }
            if (getGameAction(key) == Canvas.DOWN || key == -2 || key == Canvas.KEY_NUM8) {
                downKeyDown = false;
                return;
            }
        } catch (IllegalArgumentException e) {
        }
    }

    // === Main loop ===
    public void run() {
        try {
            while (thread == Thread.currentThread()) {
                limitFrameRate(15);
                // Until ready is set, frames still repaint, but the game state does not advance.
                if (ready) {
                    step();
                }
                repaint();
                // Waiting for the paint to finish keeps step() and drawFrame() from overlapping.
                serviceRepaints();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            quit();
        }
    }

    /**
     * Cap at a target FPS
     */
    public final void limitFrameRate(int frameRate) {
        lastTickTime = tickTime;
        tickTime = System.currentTimeMillis();
        long delta = tickTime - lastTickTime;
        // For 15 fps the target is 1000/15 = 66 ms. A 20 ms frame sleeps 46 ms.
        long target = 1000L / frameRate;
        // An unchanged clock gives a delta of 0, which is treated as 10 ms.
        if (delta <= 0) {
            delta = 10L;
        }
        if (delta < target) {
            sleepMillis((int) (target - delta));
            // The next frame's delta starts after this sleep
            tickTime = System.currentTimeMillis();
        }
    }

    public static void sleepMillis(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // === Drawing ===
    public void paint(Graphics g) {
        // Status -2 is set by setError, and in that state nothing is drawn.
        if (status == -2) {
            return;
        }
        if (ready) {
            drawFrame(g);
        }
    }

    // === Errors / resources ===
    public final void setError(String msg) {
        ready = false;
        status = -2;
        ready = true;
    }

    public final Image loadImage(String name) {
        Image image = null;
        try {
            // For example, "hero" resolves to "/hero.png" at the root of the jar.
            String path = "/" + name + ".png";
            image = Image.createImage(path);
        } catch (IOException e) {
            e.printStackTrace();
            setError("load failed: " + name);
        }
        // This is null when loading failed.
        return image;
    }

    // === Randomness ===
    public final int nextRandom(int limit) {
        if (limit == 0) {
            return 0;
        }
        // Only the low 15 bits are kept, so overflow does not matter. From seed 1, 12345 +
        // (0x41c64e6d & 0x7fff = 20077) = 32422, and 32422 % 10 = 2.
        randomSeed = randomSeed * 0x3039 + 0x41c64e6d;
        // This keeps the seed in 0..32767, so a positive limit yields 0..limit-1.
        randomSeed &= 0x7fff;
        return randomSeed % limit;
    }

    // === System ===
    public final void quit() {
        midlet.notifyDestroyed();
    }

    abstract public void init();

    abstract public void update();

    abstract public void step();

    abstract public void drawFrame(Graphics g);
}
