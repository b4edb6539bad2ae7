/*
 * Holds the server's lua ranking script compiled once, runs its entry function in a fresh
 * sandbox (base, package, table, string, math and bit32 libraries only) under an
 * instruction-count hook that aborts it at the timeout, and re-requests the script from the
 * server after each period.
 */
package com.tapsdk.tapad.group.utils;

import com.tapsdk.tapad.group.config.ConfigHelper;
import com.tapsdk.tapad.group.config.LuaConfigCallback;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaClosure;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Prototype;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.Bit32Lib;
import org.luaj.vm2.lib.DebugLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JseBaseLib;
import org.luaj.vm2.lib.jse.JseMathLib;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class LuaScriptManager {
  private static volatile LuaScriptManager instance;
  private static final long DEFAULT_TIMEOUT_MS = 200;

  private volatile Prototype prototype;
  private volatile String functionName = "";
  private volatile String compileError = "";
  private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "dirichlet_lua_refresh");
    t.setDaemon(true);
    return t;
  });
  private ScheduledFuture<?> refresh;

  public static LuaScriptManager getInstance() {
    if (instance == null) {
      synchronized (LuaScriptManager.class) {
        if (instance == null) {
          instance = new LuaScriptManager();
        }
      }
    }
    return instance;
  }

  private LuaScriptManager() {
  }

  private static Globals sandbox() {
    Globals g = new Globals();
    g.load(new JseBaseLib());
    g.load(new PackageLib());
    g.load(new Bit32Lib());
    g.load(new TableLib());
    g.load(new StringLib());
    g.load(new JseMathLib());
    org.luaj.vm2.LoadState.install(g);
    LuaC.install(g);
    // No file or module access from the script.
    g.set("dofile", LuaValue.NIL);
    g.set("loadfile", LuaValue.NIL);
    g.set("require", LuaValue.NIL);
    return g;
  }

  /** Compiles a new script and schedules the next fetch of it after periodSeconds (if positive). */
  public synchronized void onScriptUpdated(String name, String text, long periodSeconds) {
    functionName = name == null ? "" : name;
    prototype = null;
    compileError = "";
    if (text != null && !text.isEmpty()) {
      try {
        prototype = sandbox().compilePrototype(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "=" + functionName);
      } catch (Exception e) {
        compileError = String.valueOf(e.getMessage());
      }
    }
    if (refresh != null) {
      refresh.cancel(false);
      refresh = null;
    }
    if (periodSeconds > 0) {
      refresh = scheduler.schedule(() -> {
        ConfigHelper helper = ConfigHelper.getInstance();
        if (helper.config != null) {
          helper.request.makeLuaConfigRequest(helper.config.mMediaId, new LuaConfigCallback());
        }
      }, periodSeconds, TimeUnit.SECONDS);
    }
  }

  public boolean hasScript() {
    return prototype != null && !functionName.isEmpty();
  }

  /**
   * Runs the script's entry function with the given arguments and returns its first result.
   * Throws LuaError on a script error, on a missing function, or when it runs past timeoutMs.
   */
  public LuaValue call(long timeoutMs, LuaValue... args) {
    Prototype p = prototype;
    if (p == null || functionName.isEmpty()) {
      throw new LuaError("no lua script" + (compileError.isEmpty() ? "" : ": " + compileError));
    }
    Globals g = sandbox();
    g.load(new DebugLib());
    final long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs > 0 ? timeoutMs : DEFAULT_TIMEOUT_MS);
    LuaValue hook = new VarArgFunction() {
      @Override
      public Varargs invoke(Varargs a) {
        if (System.nanoTime() > deadline) {
          throw new LuaError("lua script timeout");
        }
        return NONE;
      }
    };
    g.get("debug").get("sethook").invoke(LuaValue.varargsOf(new LuaValue[]{hook, LuaValue.valueOf(""), LuaValue.valueOf(1000)}));
    // The script must not be able to remove the hook.
    g.set("debug", LuaValue.NIL);
    g.get("package").get("loaded").set("debug", LuaValue.NIL);
    new LuaClosure(p, g).call();
    LuaValue fn = g.get(functionName);
    if (!fn.isfunction()) {
      throw new LuaError("lua function not found: " + functionName);
    }
    return fn.invoke(LuaValue.varargsOf(args)).arg1();
  }
}
