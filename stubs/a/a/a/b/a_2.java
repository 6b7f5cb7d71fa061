// Stand-in for the barcode scanner view (obfuscated a_2): keeps the result handler a run calls with a zxing Result.
package a.a.a.b;

import android.content.Context;
import com.google.zxing.Result;

public class a_2 extends a.a.a.a.a_2 {
    public a_3 resultHandler;

    public a_2(Context context) {
        super(context);
    }

    public void setResultHandler(a_3 handler) {
        resultHandler = handler;
    }

    public void a(a_3 handler) {
        resultHandler = handler;
    }

    public interface a_3 {
        void a(Result result);
    }
}
