/*
 * Ends a surface session: marks it released and drops it from the runtime.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

public final class SurfaceSessionUtil {
    private SurfaceSessionUtil() {
    }

    public static void release(SurfaceSession session) {
        if (session == null || session.released) {
            return;
        }
        session.released = true;
        DirichletRuntime.getInstance().surfaceSessions().remove(session.handle, session);
    }
}
