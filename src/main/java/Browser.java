/*
 * MIDlet lifecycle entry point. On start it stores the midlet and display in StreamCloser and
 * creates the single Engine. On destroy it saves state, cancels the timer and shuts down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Browser extends MIDlet {
    private boolean paused;

    public void startApp() {
        StreamCloser.midlet = this;

        StreamCloser.display = Display.getDisplay(this);
        // Resuming after pauseApp only clears the flag, so a second Engine is never created on
        // resume.
        if (this.paused) {
            this.paused = false;
        } else if (!Engine.running) {
            Engine.running = true;
            new Engine();
        }
    }

    public void destroyApp(boolean unconditional) {
        StreamCloser.destroyed = true;
        if (Engine.instance != null) {
            StreamCloser.saveValue("h1", StreamCloser.savedValue);
            if (!StreamCloser.timerCancelled) {
                Engine.instance.timer.cancel();
            }

            if (StreamCloser.online) {
                StreamCloser.sessionId = -1;
            }

            StreamCloser.shutdown();
        }

        Engine.running = false;
    }

    public void pauseApp() {
        this.paused = true;
    }
}
