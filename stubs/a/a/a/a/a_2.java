// Stand-in for the barcode scanner's base camera view (obfuscated a_2): no camera is opened, only state is kept.
package a.a.a.a;

import android.content.Context;
import android.hardware.Camera;
import android.widget.FrameLayout;

public class a_2 extends FrameLayout {
    public CameraWrapper a_5;
    public final Preview b_3 = new Preview();
    public b c;
    public volatile boolean cameraOn;
    public boolean flash;

    public a_2(Context context) {
        super(context);
    }

    public void setFlash(boolean on) {
        flash = on;
    }

    public static class CameraWrapper {
        public Camera a;
    }

    public static class Preview {
        public void c() {}

        public void a(CameraWrapper camera, Camera.PreviewCallback callback) {}
    }
}
