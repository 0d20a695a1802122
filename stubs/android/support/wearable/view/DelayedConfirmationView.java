// Stand-in for the wearable support library (not served by any registry reachable here): a circle
// that counts down on the main looper, then tells its listener the time is up; a tap on it tells
// the listener it was selected.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class DelayedConfirmationView extends View {

    public interface DelayedConfirmationListener {
        void onTimerFinished(View view);

        void onTimerSelected(View view);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DelayedConfirmationListener listener;
    private long totalTimeMs;

    private final Runnable fin = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onTimerFinished(DelayedConfirmationView.this);
            }
        }
    };

    public DelayedConfirmationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xff4bd9bf);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacks(fin);
                if (listener != null) {
                    listener.onTimerSelected(v);
                }
            }
        });
    }

    public void setTotalTimeMs(long totalTimeMs) {
        this.totalTimeMs = totalTimeMs;
    }

    public void setListener(DelayedConfirmationListener listener) {
        this.listener = listener;
    }

    public void start() {
        handler.postDelayed(fin, totalTimeMs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
    }
}
