package com.tapsdk.tapad.internal.runtime;

import android.util.Log;
import android.view.MotionEvent;

import com.dylibso.chicory.runtime.ExportFunction;
import com.dylibso.chicory.runtime.HostFunction;
import com.dylibso.chicory.runtime.ImportValues;
import com.dylibso.chicory.runtime.Instance;
import com.dylibso.chicory.runtime.Memory;
import com.dylibso.chicory.wasm.Parser;
import com.dylibso.chicory.wasm.types.Export;
import com.dylibso.chicory.wasm.types.ExportSection;
import com.dylibso.chicory.wasm.types.ExternalType;
import com.dylibso.chicory.wasm.types.FunctionType;
import com.dylibso.chicory.wasm.types.ValType;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A loaded module instance (Chicory interpreter). Calls are serialized on the module; a call made
 * from inside an event callback of the same thread re-enters. Arguments: Integer/Short/Byte and
 * Boolean become one i32, Long one i64, String (UTF-8) and byte[] a (ptr, len) i32 pair copied
 * into memory obtained from the module's alloc(len) export.
 */
public final class WasmModule {
    public final String name;
    private final Instance instance;
    private final Set<String> functions = new HashSet<>();

    WasmModule(String name, InputStream in) {
        this.name = name;
        com.dylibso.chicory.wasm.WasmModule parsed = Parser.parse(in);
        ExportSection exports = parsed.exportSection();
        for (int i = 0; i < exports.exportCount(); i++) {
            Export export = exports.getExport(i);
            if (export.exportType() == ExternalType.FUNCTION) {
                functions.add(export.name());
            }
        }
        final DirichletRuntime runtime = DirichletRuntime.getInstance();
        ImportValues imports = ImportValues.builder().addFunction(
                new HostFunction("env", "emit_event", FunctionType.of(
                        Collections.nCopies(5, ValType.I32), Collections.<ValType>emptyList()),
                        (inst, args) -> {
                            Memory memory = inst.memory();
                            runtime.dispatch((int) args[0],
                                    memory.readString((int) args[1], (int) args[2]),
                                    memory.readString((int) args[3], (int) args[4]));
                            return null;
                        }),
                new HostFunction("env", "log", FunctionType.of(
                        Collections.nCopies(2, ValType.I32), Collections.<ValType>emptyList()),
                        (inst, args) -> {
                            Log.d("WasmRuntime", inst.memory().readString((int) args[0], (int) args[1]));
                            return null;
                        }),
                new HostFunction("env", "now_ms", FunctionType.returning(ValType.I64),
                        (inst, args) -> new long[] {System.currentTimeMillis()})
        ).build();
        instance = Instance.builder(parsed).withImportValues(imports).build();
    }

    public boolean hasFunction(String exportName) {
        return functions.contains(exportName);
    }

    public synchronized void callVoidSync(String fn, Object... args) {
        instance.export(fn).apply(marshal(args));
    }

    public synchronized int callIntSync(String fn, Object... args) {
        return (int) instance.export(fn).apply(marshal(args))[0];
    }

    /**
     * Runs the call on the runtime queue; a failing call is logged.
     */
    public void callVoid(final String fn, final Object... args) {
        if (!DirichletRuntime.getInstance().runOnRuntimeQueue(() -> {
            try {
                callVoidSync(fn, args);
            } catch (Throwable t) {
                Log.w("WasmRuntime", "call " + fn + " failed", t);
            }
        })) {
            throw new IllegalStateException("wasm runtime queue unavailable");
        }
    }

    /**
     * security_exec(op, ptr, len) returns (out_ptr << 32) | out_len.
     */
    public synchronized byte[] callSecurityExecSync(int op, byte[] payload) {
        long[] args = marshal(new Object[] {op, payload != null ? payload : new byte[0]});
        long packed = instance.export("security_exec").apply(args)[0];
        int len = (int) packed;
        return len <= 0 ? new byte[0] : instance.memory().readBytes((int) (packed >>> 32), len);
    }

    /**
     * False when the module has no security_record_motion export or refuses the event.
     */
    public synchronized boolean recordSecurityMotionEvent(MotionEvent event) {
        if (!hasFunction("security_record_motion")) return false;
        return instance.export("security_record_motion").apply(event.getActionMasked(),
                (int) event.getX(), (int) event.getY(), event.getEventTime())[0] != 0;
    }

    private long[] marshal(Object[] args) {
        long[] out = new long[args.length * 2];
        int n = 0;
        for (Object arg : args) {
            if (arg instanceof String || arg instanceof byte[]) {
                byte[] bytes = arg instanceof String ? ((String) arg).getBytes(StandardCharsets.UTF_8) : (byte[]) arg;
                ExportFunction alloc = instance.export("alloc");
                int ptr = (int) alloc.apply(bytes.length)[0];
                instance.memory().write(ptr, bytes);
                out[n++] = ptr;
                out[n++] = bytes.length;
            } else if (arg instanceof Long) {
                out[n++] = (Long) arg;
            } else if (arg instanceof Boolean) {
                out[n++] = ((Boolean) arg) ? 1 : 0;
            } else {
                out[n++] = ((Number) arg).intValue();
            }
        }
        return Arrays.copyOf(out, n);
    }
}
