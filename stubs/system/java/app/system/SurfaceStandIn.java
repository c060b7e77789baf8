package app.system;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the phone's display under a SurfaceView, which Robolectric does not give one: the
 * holder hands out a valid surface whose canvas draws into a bitmap of the view's size, and the
 * view shows the last frame posted, so a screenshot has it. Installed for every run through
 * robolectric.properties (shadows=).
 */
@Implements(SurfaceView.class)
public class SurfaceStandIn extends ShadowSurfaceView {

    /** The display keeps the surface for as long as the view is there. */
    private final Surface surface = new Surface() {
        @Override
        public boolean isValid() {
            return true;
        }
    };
    private Bitmap frame;
    private int posted;

    /** Frames the app has posted to this view's surface. */
    public synchronized int getPostedFrames() {
        return posted;
    }

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    protected void dispatchDraw(Canvas canvas) {
        synchronized (this) {
            if (frame != null) {
                canvas.drawBitmap(frame, 0, 0, null);
            }
        }
    }

    private final SurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        /** Like Android's, the canvas holds the last frame; null until the view has a size. */
        @Override
        public Canvas lockCanvas(Rect dirty) {
            synchronized (SurfaceStandIn.this) {
                int width = realView.getWidth();
                int height = realView.getHeight();
                if (width == 0 || height == 0) {
                    return null;
                }
                if (frame == null || frame.getWidth() != width || frame.getHeight() != height) {
                    frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                }
                return new Canvas(frame);
            }
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            synchronized (SurfaceStandIn.this) {
                posted++;
            }
            realView.postInvalidate();
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, realView.getWidth(), realView.getHeight());
        }
    };
}
