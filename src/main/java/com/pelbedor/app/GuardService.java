/*
 * Watches window changes through accessibility and enforces the policy from GuardPolicy: a blocked
 * app sends the user home, and a blocked screen goes back. Each window event builds a text from
 * the window class and the visible node text, then asks GuardPolicy.check for a verdict, which is
 * mapped through WhenMappings. A self-rescheduling GuardRefresher pulls the policy from the
 * server, first after 20 s and then every REFRESH_MS; onDestroy cancels it and stops the I/O
 * thread.
 */
package com.pelbedor.app;

import kotlin.NoWhenBranchMatchedException;

import android.accessibilityservice.AccessibilityService;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class GuardService extends AccessibilityService {
    @Deprecated
    public static final long FIRST_REFRESH_MS = 20000;
    @Deprecated
    public static final long REFRESH_MS = 1800000;
    private static final Companion Companion = new Companion(null);
    /**
     * Elapsed-realtime timestamps that block uses to debounce repeated actions and toasts.
     */
    private long lastBlockAt;
    private long lastToastAt;
    /**
     * The refresher posts to this main handler and hands server work to io, so network calls stay
     * off the main thread.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    final ExecutorService io = Executors.newSingleThreadExecutor();
    private final GuardRefresher refresher = new GuardRefresher(this);
    private String lastBlockPkg = "";

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Performs the global action and shows the message. Repeat events for the same package
     * within 400 ms are ignored, and a toast shows at most once every 3 s.
     */
    private final void block(String pkg, int action, int message) {
        // Example: a block for package p runs at 1000 ms. Another event for p at 1300 ms is
        // dropped because 300 < 400. At 1500 ms the action runs again, but a toast shows only if
        // more than 3000 ms have passed since the last one.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        if (Intrinsics.areEqual(pkg, this.lastBlockPkg) && elapsedRealtime - this.lastBlockAt < 400) {
            return;
        }
        this.lastBlockPkg = pkg;
        this.lastBlockAt = elapsedRealtime;
        performGlobalAction(action);
        if (elapsedRealtime - this.lastToastAt > 3000) {
            this.lastToastAt = elapsedRealtime;
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override // android.accessibilityservice.AccessibilityService
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        CharSequence packageName;
        // Only window changes are checked.
        if (accessibilityEvent == null || accessibilityEvent.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || (packageName = accessibilityEvent.getPackageName()) == null) {
            return;
        }
        String pkg = packageName.toString();
        GuardPolicy guardPolicy = GuardPolicy.INSTANCE;
        // An empty policy skips the node walk, so no screen text is collected when nothing is
        // blocked.
        GuardPolicy.Policy policy = guardPolicy.get(this);
        if (!policy.isEmpty()) {
            // The screen text is the window's class name and the text that the window shows.
            CharSequence className = accessibilityEvent.getClassName();
            StringBuilder screenText = new StringBuilder(className == null ? "" : className);
            appendText(accessibilityEvent.getSource(), screenText);
            // A null verdict maps to -1 and means allowed; APP maps to 1 and SCREEN to 2 through
            // the WhenMappings table.
            GuardPolicy.Block check = guardPolicy.check(this, policy, pkg, screenText.toString());
            int i = check == null ? -1 : WhenMappings.$EnumSwitchMapping$0[check.ordinal()];
            if (i == -1) {
                return;
            }
            if (i != 1) {
                if (i == 2) {
                    // Going back leaves only the blocked screen.
                    block(pkg, GLOBAL_ACTION_BACK, R.string.guard_screen_blocked);
                    return;
                }
                throw new NoWhenBranchMatchedException();
            }
            // Going home leaves the whole app.
            block(pkg, GLOBAL_ACTION_HOME, R.string.guard_app_blocked);
        }
    }

    /** Appends, one per line, the text of the node and of its descendants. */
    private static void appendText(AccessibilityNodeInfo node, StringBuilder out) {
        // getSource can return null, and so can getChild for a node that has gone away, so null
        // ends that branch.
        if (node == null) {
            return;
        }
        if (node.getText() != null) {
            out.append('\n').append(node.getText());
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            appendText(node.getChild(i), out);
        }
    }

    @Override // android.app.Service
    public void onDestroy() {
        // Cancelling the refresher before shutting io down stops it from queueing work on a
        // stopped executor.
        this.main.removeCallbacks(this.refresher);
        this.io.shutdownNow();
        super.onDestroy();
    }

    @Override // android.accessibilityservice.AccessibilityService
    public void onInterrupt() {
    }

    @Override // android.accessibilityservice.AccessibilityService
    public void onServiceConnected() {
        super.onServiceConnected();
        // Removing first keeps a repeated connect from starting a second refresh loop.
        this.main.removeCallbacks(this.refresher);
        this.main.postDelayed(this.refresher, FIRST_REFRESH_MS);
    }

    /**
     * Maps GuardPolicy.Block ordinals to the case numbers used in onAccessibilityEvent, so
     * reordering the enum does not change which action runs.
     */
    public static final class WhenMappings {
        public static final int[] $EnumSwitchMapping$0;

        static {
            // Any enum constant not set here stays 0 and reaches NoWhenBranchMatchedException.
            int[] mapping = new int[GuardPolicy.Block.values().length];
            // A constant missing at run time is skipped instead of failing class initialization.
            try {
                mapping[GuardPolicy.Block.APP.ordinal()] = 1;
            } catch (NoSuchFieldError e) {
            }
            try {
                mapping[GuardPolicy.Block.SCREEN.ordinal()] = 2;
            } catch (NoSuchFieldError e) {
            }
            $EnumSwitchMapping$0 = mapping;
        }
    }
}
