/*
 * Runs in the background and, every two seconds, requests garbage collection whenever free memory
 * is below four fifths of the total heap; it stops only when interrupted.
 */
package Pribeza;

final class MemoryMonitor extends Thread {

    public final void run() {
        try {
            while (true) {
                if (Runtime.getRuntime().freeMemory() < Runtime.getRuntime().totalMemory() / 5 * 4) {
                    Runtime.getRuntime().gc();
                }
                java.lang.Thread.sleep(2000);
            }
        } catch (InterruptedException e) {}
    }

}
