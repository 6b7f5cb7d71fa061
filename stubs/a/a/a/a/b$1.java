// Stand-in for the barcode scanner's camera-start task (obfuscated b$1): records the camera as on, opens none.
package a.a.a.a;

public class b$1 implements Runnable {
    private final b thread;

    public b$1(b thread, int cameraId) {
        this.thread = thread;
    }

    @Override
    public void run() {
        thread.a.cameraOn = true;
    }
}
