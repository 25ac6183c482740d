/* Plain stand-in for Flutter's method call handler. */
package t0;

import android.content.pm.PackageManager;

import channel.MethodCall;

import java.io.IOException;

import plugin.ChannelResult;

public interface n_2 {
    void p(MethodCall call, ChannelResult result) throws PackageManager.NameNotFoundException, IOException;
}
