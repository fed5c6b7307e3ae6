/*
 * A one-sprite game on the shared canvas base. Setup loads an image, puts it at a random point on
 * screen and sets ready. step ends the game on the clear key, or, unless paused, moves the sprite
 * by the held direction flags. drawFrame clears the screen to black and draws the sprite over it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game extends GameCanvasBase {

    // Set by init(), which runs from the base constructor, so no initializers here
    public Image sprite;
    public int spriteX, spriteY;

    public void init() {
        sprite = loadImage("sprite");
        // nextRandom(n) gives 0 to n-1, so the sprite's top-left corner always starts on screen.
        spriteX = nextRandom(getWidth());
        spriteY = nextRandom(getHeight());
        ready = true;
    }

    public void update() {
        repaint();
    }

    public void step() {
        if (clearKeyDown) {
            quit();
        } else if (!paused) {
            // One pixel a frame for each direction held
            spriteX += (rightKeyDown ? 1 : 0) - (leftKeyDown ? 1 : 0);
            spriteY += (downKeyDown ? 1 : 0) - (upKeyDown ? 1 : 0);
        }
    }

    public void drawFrame(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(sprite, spriteX, spriteY, Graphics.TOP | Graphics.LEFT);
    }
}
