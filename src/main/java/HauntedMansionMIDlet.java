/*
 * Application entry point: the constructor puts a SplashCanvas on screen, and the lifecycle
 * callbacks only flip static flags on MansionCanvas. startApp just counts its first call; on later
 * calls it sets running again and wakes a thread waiting on this MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class HauntedMansionMIDlet extends MIDlet {
    public static byte startCount = 0;

    public HauntedMansionMIDlet() {
        System.out.println("HauntedMansionMIDlet start. .");
        SplashCanvas splash = new SplashCanvas(this);
        Display.getDisplay(this).setCurrent(splash);
        System.out.println("HauntedMansionMIDlet end. .");
    }

    public void startApp() {
        System.out.println("startApp start..");
        // The first call only counts; later calls resume the paused game.
        if (HauntedMansionMIDlet.startCount != 0) {
            MansionCanvas.setRunning(true);
            synchronized (this) {
                this.notify();
            }
        }
        else {
            ++HauntedMansionMIDlet.startCount;
        }
    }

    public void pauseApp() {
        MansionCanvas.setRunning(false);
    }

    public void destroyApp(final boolean unconditional) {
        MansionCanvas.setStopRequested(true);
    }

    public void quit() {
        this.destroyApp(false);
        // notifyDestroyed does not call destroyApp, so quit calls it first to set the stop flag.
        this.notifyDestroyed();
    }
}
