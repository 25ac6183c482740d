package b1;

import com.pelbedor.app.TunnelManager;
import com.wireguard.android.backend.GoBackend;

// Always-on callbacks, selected by index (4 = TunnelManager.autoConnect).
public final class g_2 implements GoBackend.AlwaysOnCallback {
	public final int index;

	public g_2(int index) {
		this.index = index;
	}

	@Override
	public final void alwaysOnTriggered() {
		if (index == 4) TunnelManager.autoConnect();
	}

	/** Fails with the message, as a broken precondition. */
	public static void d(String message) {
		throw new IllegalStateException(message);
	}
}
