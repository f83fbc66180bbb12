/*
 * Stand-in for the device's screen-capture service: the android.media.projection.IMediaProjection that
 * backs a MediaProjection, which Robolectric lacks. It keeps the callback that start() is given and tells
 * it when stop() is called, as the system does when a projection ends. Other members are not called here.
 */
package stubs;

import android.app.ActivityOptions;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.IBinder;
import android.os.RemoteException;

public class ScreenCaptureService implements IMediaProjection {

    private IMediaProjectionCallback callback;

    @Override
    public void start(IMediaProjectionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void stop() throws RemoteException {
        IMediaProjectionCallback started = callback;
        callback = null;
        if (started != null) {
            started.onStop();
        }
    }

    @Override public boolean isValid() { throw new UnsupportedOperationException(); }
    @Override public boolean canProjectAudio() { throw new UnsupportedOperationException(); }
    @Override public boolean canProjectVideo() { throw new UnsupportedOperationException(); }
    @Override public boolean canProjectSecureVideo() { throw new UnsupportedOperationException(); }
    @Override public int applyVirtualDisplayFlags(int flags) { throw new UnsupportedOperationException(); }
    @Override public void registerCallback(IMediaProjectionCallback c) { throw new UnsupportedOperationException(); }
    @Override public void unregisterCallback(IMediaProjectionCallback c) { throw new UnsupportedOperationException(); }
    @Override public ActivityOptions.LaunchCookie getLaunchCookie() { throw new UnsupportedOperationException(); }
    @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) { throw new UnsupportedOperationException(); }
    @Override public int getTaskId() { throw new UnsupportedOperationException(); }
    @Override public void setTaskId(int taskId) { throw new UnsupportedOperationException(); }
    @Override public void notifyVirtualDisplayCreated(int displayId) { throw new UnsupportedOperationException(); }
    @Override public IBinder asBinder() { throw new UnsupportedOperationException(); }
}
