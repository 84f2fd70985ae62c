// The MIDlet that starts the game: it creates GameScreen, shows it and sets its loop going.
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	private GameScreen screen;

	protected void startApp() {
		// startApp runs again when the app resumes, so the null check keeps a single screen and a
		// single loop thread.
		if (screen == null) {
			Display display = Display.getDisplay(this);
			screen = new GameScreen(this, display);
			display.setCurrent(screen);
			screen.start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
