/**
 * Daemon thread that sleeps delaySeconds between passes and sends a no-op through display.net
 * whenever the display is connected, its link is ready and keepAlive is set.
 */
class alive extends Thread {
    private tn3270 display;

    private int delaySeconds;

    public alive(tn3270 display, int sec) {
        this.display = display;
        delaySeconds = sec;
        setDaemon(true);
    }

    public void run() {
        while (true) {
            try {
                Thread.sleep(1000 * delaySeconds);
            } catch (InterruptedException e) {
            }
            if (display.connected && display.net.ready && display.keepAlive)
                display.net.sendNop();
        }
    }
}
