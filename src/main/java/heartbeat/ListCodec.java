/*
 * Gathers several callback roles with fixed behaviour: create throws UnsupportedOperationException
 * for any class, createWithExtras returns a new F_2, failures are rethrown as they are, every
 * channel call succeeds with null, and scroll events are ignored. encodeToBase64 turns a list into
 * Base64 text through Java object serialization.
 */
package heartbeat;

import android.util.Base64;

import androidx.lifecycle.F_2;

import channel.MethodResult;

import channel.ChannelCall;
import channel.ChannelCallHandler;

import creation.CreationParams;

import recovery.FailureException;
import recovery.FailureHandler;

import scroll.ScrollCallbacks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.List;

public final class ListCodec implements ScrollCallbacks, FailureHandler, ChannelCallHandler {
    public F_2 create(Class modelClass) {
        throw new UnsupportedOperationException("`Factory.create(String, CreationExtras)` is not implemented. You may need to override the method and provide a custom implementation. Note that using `Factory.create(String)` is not supported and considered an error.");
    }

    @Override
    public Object handleFailure(FailureException exc) {
        // The failure is passed on unchanged.
        throw sneakyThrow(exc);
    }

    public F_2 createWithExtras(Class modelClass, CreationParams extras) {
        return new F_2();
    }

    @Override
    public void onMethodCall(ChannelCall method, MethodResult result) {
        // Every method name gets the same null success reply, so no call is ever reported as not
        // implemented.
        result.success(null);
    }

    /**
     * This uses Java serialization, so every element must be Serializable or writeObject throws
     * NotSerializableException. The default flags give padded Base64 with line breaks.
     */
    public String encodeToBase64(List<? extends Object> list) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        // The list object itself is written, so its own class must be serializable too, not just
        // its elements.
        objectOutputStream.writeObject(list);
        // Flushing pushes any buffered block data into the byte array before it is read.
        objectOutputStream.flush();
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
    }

    @Override
    public void onScrollProgress(int deviceId, int source, int axis, int delta) {
    }

    @Override
    public void onScrollLimit(int deviceId, int source, int axis, boolean atStart) {
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
