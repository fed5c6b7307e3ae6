/*
 * Runs the game as a MIDlet. The first start builds the Game canvas once and links it back to this
 * MIDlet. Every start clears the pause flag, shows the canvas and resumes it, while a pause sets
 * the flag and halts it.
 */
package engine.midlet.nokia7650;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Game;
import unnamed.GameCanvasBase;

public class Start extends MIDlet {

    private GameCanvasBase canvas;

    public void startApp() {
        // startApp runs again after every pause, so the canvas is created only once and keeps its
        // state.
        if (canvas == null) {
            canvas = new Game();
            canvas.midlet = this;
        }
        canvas.paused = false;
        canvas.attachDisplay(Display.getDisplay(this));
        canvas.resume();
    }

    public void pauseApp() {
        canvas.paused = true;
        canvas.halt();
    }

    public void destroyApp(boolean unconditional) {
    }
}
