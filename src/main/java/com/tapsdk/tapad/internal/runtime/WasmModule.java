/*
 * One loaded WebAssembly module, instantiated with Chicory. Java arguments are marshalled into
 * wasm parameters (numbers as i32/i64/f32/f64; strings and byte arrays as pointer and length in
 * linear memory, copied in through the module's alloc(len) export and freed through dealloc(ptr,
 * len) when it has one), calls are serialized, and events the module emits during a call through
 * its env.emit_event(handle, type_ptr, type_len, payload_ptr, payload_len) import are delivered
 * to the handle's callback once the call has returned. env.log(ptr, len) logs.
 */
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

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

public final class WasmModule {
    private final DirichletRuntime runtime;
    private final Instance instance;
    /**
     * Holds the names of function exports only, read once from the parsed module; hasFunction
     * answers from this set, so invoke rejects an unknown name before touching the instance.
     */
    private final HashSet<String> functions = new HashSet<>();
    /**
     * Serializes every invoke and guards pendingEvents; deliverEvents runs the callbacks after
     * releasing it, so callback code never runs while the lock is held.
     */
    private final Object callLock = new Object();
    /** Events emitted during the running call: handle, type, payload. */
    private final ArrayList<Object[]> pendingEvents = new ArrayList<>();

    WasmModule(DirichletRuntime runtime, byte[] bytes) {
        this.runtime = runtime;
        com.dylibso.chicory.wasm.WasmModule parsed = Parser.parse(bytes);
        ExportSection exports = parsed.exportSection();
        for (int i = 0; i < exports.exportCount(); i++) {
            Export export = exports.getExport(i);
            if (export.exportType() == ExternalType.FUNCTION) {
                functions.add(export.name());
            }
        }
        // Runs inside a wasm call on the thread that holds callLock; it only queues the event,
        // copying both strings out of linear memory at once so later delivery does not read module
        // memory.
        HostFunction emitEvent = new HostFunction("env", "emit_event",
                FunctionType.of(Arrays.asList(ValType.I32, ValType.I32, ValType.I32, ValType.I32, ValType.I32),
                        Collections.<ValType>emptyList()),
                (inst, args) -> {
                    Memory memory = inst.memory();
                    pendingEvents.add(new Object[] {
                            (int) args[0],
                            memory.readString((int) args[1], (int) args[2], StandardCharsets.UTF_8),
                            memory.readString((int) args[3], (int) args[4], StandardCharsets.UTF_8)});
                    return null;
                });
        HostFunction log = new HostFunction("env", "log",
                FunctionType.of(Arrays.asList(ValType.I32, ValType.I32), Collections.<ValType>emptyList()),
                (inst, args) -> {
                    Log.d("WasmRuntime", inst.memory().readString((int) args[0], (int) args[1], StandardCharsets.UTF_8));
                    return null;
                });
        instance = Instance.builder(parsed)
                .withImportValues(ImportValues.builder().addFunction(emitEvent, log).build())
                .build();
    }

    public boolean hasFunction(String export) {
        return functions.contains(export);
    }

    public void callVoidSync(String fn, Object... args) {
        call(fn, args);
    }

    /** Queued on the runtime queue; a failure there is logged, not thrown. */
    public void callVoid(final String fn, final Object... args) {
        // A false return means the task was not queued, and the caller gets an exception right
        // away; once queued, a failing call is only logged.
        if (!runtime.runOnRuntimeQueue(() -> {
            try {
                call(fn, args);
            } catch (Throwable t) {
                Log.w("WasmRuntime", "call " + fn + " failed", t);
            }
        })) {
            throw new IllegalStateException("wasm runtime queue unavailable");
        }
    }

    public int callIntSync(String fn, Object... args) {
        long[] result = call(fn, args);
        // Keeps the low 32 bits of the first result, so 0x1_00000005 gives 5; a function with no
        // result gives 0.
        return result == null || result.length == 0 ? 0 : (int) result[0];
    }

    /** security_exec(op, ptr, len) -> i64 (ptr << 32 | len); 0 means an empty answer. */
    public byte[] callSecurityExecSync(int op, byte[] payload) {
        // The call and the read of its answer share one lock hold, so no other call can change
        // linear memory in between.
        long packed;
        byte[] out;
        synchronized (callLock) {
            // A null payload goes as an empty array, which invoke passes as pointer 0 and length 0
            // without calling alloc.
            long[] result = invoke("security_exec", new Object[] {op, payload != null ? payload : new byte[0]});
            packed = result == null || result.length == 0 ? 0L : result[0];
            // The low 32 bits are the length and the high bits the pointer: 0x00001000_00000020
            // reads 32 bytes at 4096. A low word with its top bit set casts negative and yields an
            // empty answer.
            int len = (int) packed;
            out = len <= 0 ? new byte[0] : instance.memory().readBytes((int) (packed >>> 32), len);
        }
        // Events emitted by security_exec reach their callbacks only after the answer is copied
        // and the lock released.
        deliverEvents();
        return out;
    }

    /** False when the module has no security_record_motion export. */
    public boolean recordSecurityMotionEvent(MotionEvent event) {
        if (event == null || !hasFunction("security_record_motion")) {
            return false;
        }
        // Marshals as i32 action, f32 bits for x and y, and i64 event time (a long takes the Long
        // branch); any nonzero answer counts as recorded.
        return callIntSync("security_record_motion", event.getActionMasked(), event.getX(), event.getY(), event.getEventTime()) != 0;
    }

    private long[] call(String fn, Object[] args) {
        long[] result;
        synchronized (callLock) {
            result = invoke(fn, args);
        }
        deliverEvents();
        return result;
    }

    // Caller holds callLock.
    private long[] invoke(String fn, Object[] args) {
        if (!hasFunction(fn)) {
            throw new IllegalStateException("wasm export not found: " + fn);
        }
        ArrayList<Long> params = new ArrayList<>();
        ArrayList<int[]> allocations = new ArrayList<>();
        for (Object arg : args != null ? args : new Object[0]) {
            // A string is sent as its UTF-8 bytes; an empty one passes pointer 0 and length 0 and
            // allocates nothing. For "hi", alloc(2) returns p and the params become p, 2.
            if (arg instanceof String || arg instanceof byte[]) {
                byte[] bytes = arg instanceof String ? ((String) arg).getBytes(StandardCharsets.UTF_8) : (byte[]) arg;
                int ptr = 0;
                if (bytes.length > 0) {
                    ptr = (int) instance.export("alloc").apply(bytes.length)[0];
                    instance.memory().write(ptr, bytes);
                    allocations.add(new int[] {ptr, bytes.length});
                }
                params.add((long) ptr);
                params.add((long) bytes.length);
            } else if (arg instanceof Long || arg == null) {
                params.add(arg == null ? 0L : (Long) arg);
            } else if (arg instanceof Boolean) {
                params.add((Boolean) arg ? 1L : 0L);
            } else if (arg instanceof Float) {
                // The float's raw bits go in the low word, so 1.0f is passed as 0x3F800000.
                params.add((long) Float.floatToRawIntBits((Float) arg));
            } else if (arg instanceof Double) {
                params.add(Double.doubleToRawLongBits((Double) arg));
            } else {
                // Integer, Short and Byte are widened from their int value; an argument that is no
                // Number throws ClassCastException.
                params.add((long) ((Number) arg).intValue());
            }
        }
        long[] values = new long[params.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = params.get(i);
        }
        long[] result = instance.export(fn).apply(values);
        // The buffers are freed only after the call returns, so the module can read them
        // throughout; without a dealloc export they stay allocated.
        if (hasFunction("dealloc")) {
            ExportFunction dealloc = instance.export("dealloc");
            for (int[] allocation : allocations) {
                dealloc.apply(allocation[0], allocation[1]);
            }
        }
        return result;
    }

    private void deliverEvents() {
        ArrayList<Object[]> events;
        // Takes the queued events and clears the queue under the lock, then delivers them outside
        // it in emission order.
        synchronized (callLock) {
            if (pendingEvents.isEmpty()) {
                return;
            }
            events = new ArrayList<>(pendingEvents);
            pendingEvents.clear();
        }
        for (Object[] event : events) {
            // The callback is looked up when the event is delivered, so an event for a handle with
            // no registered callback is dropped.
            EventCallback callback = runtime.callbackFor((Integer) event[0]);
            if (callback != null) {
                callback.onEvent((String) event[1], (String) event[2]);
            }
        }
    }
}
