/*
 * Application entry point. startApp starts the memory monitor thread and shows the splash canvas
 * in mode 1 for about half a second. It then builds the Navigator at the canvas size, switches the
 * canvas to mode 2 for 1.5 seconds and shows the main screen in state 0. Any exception replaces
 * the display with a form holding the exception's message and text. destroyApp disposes of the
 * navigator and then notifies the platform.
 */
package Pribeza;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Pribeza_2 extends MIDlet {

    public Navigator engine;

    public Pribeza_2() {
    }

    protected void startApp() throws MIDletStateChangeException {
        try {
            // Start low-memory gc thread
            MemoryMonitor gc = new MemoryMonitor();
            gc.start();

            SplashCanvas sc = new SplashCanvas();

            // Show splash image
            sc.mode = 1;
            Display.getDisplay(this).setCurrent(sc);
            
            // Ensure that splash screen will be shown for sometimes
            long s = System.currentTimeMillis() + 500;
            long e = System.currentTimeMillis();
            long delta = s - e;
            if (delta > 0) {
                try { Thread.sleep(delta); } catch (Exception ie) {}
            }

            // Create the navigator for the current screen size
            engine = new Navigator(this, sc.getWidth(), sc.getHeight());

            // Show logo image
            sc.mode = 2;
            sc.repaint();
            try { Thread.sleep(1500); } catch (Exception ie) {}
            
            // Show the main screen
            engine.state = 0;
            engine.showScreen(null);
            
            // Release splash screen memory
            sc.splashImage = null;
        } catch (Exception e) {
            Form excpForm = new Form("Excption");
            excpForm.append("Reinstall this application.");
            excpForm.append(e.getMessage());
            excpForm.append(e.toString());
            Display.getDisplay(this).setCurrent(excpForm);
        }
     }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        engine.dispose();
        notifyDestroyed();
     }

}
