/*
 * MIDlet lifecycle entry point. On start it stores the midlet and display in Messenger and
 * creates the single Engine. On destroy it saves state, cancels the timer and shuts down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Browser extends MIDlet {
    private boolean paused;

    public void startApp() {
        Messenger.midlet = this;

        Messenger.display = Display.getDisplay(this);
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
        if (Messenger.canvas != null) {
            Page.saveList(Page.history, false);
            if (!Messenger.timerCancelled) {
                Messenger.canvas.timer.cancel();
            }

            if (Messenger.probingServers) {
                Messenger.probeIndex = -1;
            }

            Messenger.shutdown();
        }

        Engine.running = false;
    }

    public void pauseApp() {
        this.paused = true;
    }
}
