// Stand-in for the barcode scanner's camera thread (obfuscated b): a started HandlerThread for its view.
package a.a.a.a;

import android.os.HandlerThread;

public class b extends HandlerThread {
    public final a_2 a;

    public b(a_2 view) {
        super("CameraHandlerThread");
        a = view;
        start();
    }

    @Override
    public boolean quit() {
        a.cameraOn = false;
        return super.quit();
    }
}
