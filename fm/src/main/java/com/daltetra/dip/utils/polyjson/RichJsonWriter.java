package com.daltetra.dip.utils.polyjson;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.UnsafeAllocator;
import com.google.gson.internal.bind.JsonTreeWriter;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Arrays;

/**
 * This class extends the default Gson JsonWriter with additional capabilities,
 * especially:
 *   - Ability to flatten objects
 *   - Ability to capture a property as a JSON tree instead of writing it to the output
 */
public class RichJsonWriter extends JsonWriter {
    
    /**
     * A swallowed beginObject() leaves stackLevel unchanged, so the flattened object's properties
     * are written at the level of beginFlatten().
     */
    private static class FlattenContext {
        FlattenContext parent;
        boolean objectStarted; // The flattened beginObject() was swallowed and its endObject() is pending
        int stackLevel;
    }
    
    /**
     * A capture is started with beginCapture() and ended with endCapture().
     * Between those two points, the captured property is stored in-memory, then when the capture is closed,
     * we return the in-memory data as the result of endCapture()
     */
    private static class CaptureContext {
        CaptureContext parent;
        
        CaptureContext activeParent; // The capture context parent that was active when this capture context started 
        JsonTreeWriter writer; // Initially null, a value is assigned when a capture starts
        
        int stackLevel;
        String property; // Name of the property to capture at stackLevel
    }

    /** Writer data commands will be sent to */
    private JsonWriter backingWriter;
    
    /** "Current" stack level - 0 for the root */
    private int stackLevel;
    
    /** Deepest flatten context. Null if there is no flattening pending */
    private FlattenContext flattenContext;
    
    /** Deepest capture context. Null if no capture is happening */
    private CaptureContext captureContext;
    
    /** Deepest capture context where a capture was started. Null if no capture is happening */
    private CaptureContext activeContext;
    
    /** Writer that will receive subsequent data - normally backingWriter unless a capture is active  */
    private JsonWriter currentWriter;

    /** Current path as an array of strings. Element at index i is the current name reached at level i. Arrays are the [*] symbol */
    private String[] currentPath;

    /**
     * Never called: newInstance() allocates without running constructors, so all fields start at
     * defaults and JsonWriter's own state stays unused, every write being delegated.
     */
    private RichJsonWriter() {
        super(null);
    }
    
    /**
     * Wrapping a RichJsonWriter again returns it unchanged, so nested callers share one flatten,
     * capture and path state.
     */
    public static RichJsonWriter fromWriter(JsonWriter backingWriter) {
        if (backingWriter instanceof RichJsonWriter) {
            // Already a rich writer
            return (RichJsonWriter) backingWriter;
        }
        RichJsonWriter richWriter = newInstance();
        richWriter.backingWriter = backingWriter;
        richWriter.currentWriter = backingWriter;
        richWriter.currentPath = new String[16];
        return richWriter;
    }

    /**
     * stackLevel rises one at a time, so one doubling always suffices: reaching level 16 grows 16
     * slots to 32.
     */
    private void updateCurrentPath(String value) {
        if (stackLevel >= currentPath.length) {
            currentPath = Arrays.copyOf(currentPath, currentPath.length * 2);
        }
        currentPath[stackLevel] = value;
    }
    
    private static final UnsafeAllocator UNSAFE_ALLOCATOR = UnsafeAllocator.create();
    
    private static RichJsonWriter newInstance() {
        try {
            return UNSAFE_ALLOCATOR.newInstance(RichJsonWriter.class);
        } catch (Exception e) {
            throw new RuntimeException("Can't allocate " + RichJsonWriter.class, e);
        }
    }
    
    /**
     * beginFlatten() should typically be used just before a beginObject() call.
     * The beginObject() then "disappears"
     * The caller needs to call endFlatten() just after endObject() call
     */
    public void beginFlatten() {
        // One pending flatten per level. A flattened object keeps the outer level, so a
        // beginFlatten() inside it before endFlatten() is rejected too.
        if (flattenContext != null && flattenContext.stackLevel == stackLevel) {
            throw new IllegalStateException("beginFlatten() must be immediately followed by beginObject()");
        }
        
        FlattenContext elt = new FlattenContext();
        elt.parent = flattenContext;
        elt.stackLevel = stackLevel;
        flattenContext = elt;
    }
    
    public void endFlatten() {
        // Call after the flattened object's endObject(); only the level is checked.
        if (flattenContext == null || flattenContext.stackLevel != stackLevel) {
            throw new IllegalStateException("Was not flattening an object");
        }

        flattenContext = flattenContext.parent;
    }
    
    @Override
    public JsonWriter beginArray() throws IOException {
        ++stackLevel;
        updateCurrentPath("[*]");
        currentWriter.beginArray();
        return this;
    }

    @Override
    public JsonWriter endArray() throws IOException {
        updateCurrentPath(null);
        --stackLevel;
        currentWriter.endArray();
        return this;
    }
    
    /**
     * Writes nothing; the capture starts when name() meets propertyName at this same level. Pair
     * with endCapture() at this level.
     */
    public void beginCapture(String propertyName) {
        // Create capture context
        CaptureContext newCaptureContext = new CaptureContext();
        newCaptureContext.parent = captureContext;
        newCaptureContext.stackLevel = stackLevel;
        newCaptureContext.property = propertyName;
        captureContext = newCaptureContext;
    }

    @Override
    public JsonWriter beginObject() throws IOException {
        // Only the first beginObject() is swallowed; objectStarted lets an object nested in the
        // flattened one, which arrives at this same level, be written.
        if (flattenContext != null && flattenContext.stackLevel == stackLevel && !flattenContext.objectStarted) {
            flattenContext.objectStarted = true;
            return this;
        }
        ++stackLevel;
        updateCurrentPath(null);
        currentWriter.beginObject();
        return this;
    }
    
    /**
     * Returns the captured value as a tree, or null if the property never appeared.
     */
    public JsonElement endCapture() {
        // Get pending capture context
        if (captureContext == null || captureContext.stackLevel != stackLevel) {
            throw new IllegalStateException("Not capturing at this level");
        }
        
        // End property in capture if any is active
        endCapturedProperty();
        
        // Get captured value
        JsonElement capturedElement = null;
        if (captureContext.writer != null) {
            capturedElement = captureContext.writer.get();
        }
        
        // Roll-back one level
        captureContext = captureContext.parent;
        
        return capturedElement;
    }

    @Override
    public JsonWriter endObject() throws IOException {
        if (flattenContext != null && flattenContext.stackLevel == stackLevel && flattenContext.objectStarted) {
            flattenContext.objectStarted = false;
            return this;
        }
        // Closes a capture on the object's last property so the closing brace goes to the writer
        // used before the capture.
        endCapturedProperty();
        updateCurrentPath(null);
        --stackLevel;
        currentWriter.endObject();
        return this;
    }
    
    /**
     * Ends a capture whose value ran at this level and restores the writer active before it: an
     * enclosing capture's tree or the backing writer. Fails if a capture begun deeper was never
     * ended.
     */
    private void endCapturedProperty() {
        if (captureContext != null && captureContext.stackLevel > stackLevel) {
            throw new IllegalStateException("A capture was not closed");
        }     
        if (activeContext != null && activeContext.stackLevel == stackLevel) {
            activeContext = activeContext.activeParent;
            if (activeContext == null) {
                currentWriter = backingWriter;
            } else {
                currentWriter = activeContext.writer;
            }
        }
    }
    
    @Override
    public JsonWriter name(String name) throws IOException {
        endCapturedProperty();
        // Looks, deepest first, for a not-yet-started capture of this name at this level; the walk
        // stops at the first context of another level.
        CaptureContext newCaptureToStart = captureContext;
        while (newCaptureToStart != null) {
            if (newCaptureToStart.stackLevel != stackLevel) {
                // Capture context is not at the same level, we leave that for later
                newCaptureToStart = null;
                break;
            }
            if (newCaptureToStart.writer == null && newCaptureToStart.property.equals(name)) {
                // Property name is the one captured for this context
                break;
            }
            // Not a capture to start for this property, we keep looking in parents
            newCaptureToStart = newCaptureToStart.parent;
        }
        if (newCaptureToStart == null) {
            currentWriter.name(name);
        } else {
            // The captured name itself is written nowhere; the tree gets only the value, and once
            // writer is set this capture never matches again.
            newCaptureToStart.activeParent = activeContext;
            newCaptureToStart.writer = new JsonTreeWriter();
            currentWriter = newCaptureToStart.writer;
            activeContext = newCaptureToStart;
        }
        updateCurrentPath(name);
        return this;
    }

    @Override
    public JsonWriter value(String value) throws IOException {
        currentWriter.value(value);
        return this;
    }

    @Override
    public JsonWriter jsonValue(String value) throws IOException {
        currentWriter.jsonValue(value);
        return this;
    }

    @Override
    public JsonWriter nullValue() throws IOException {
        currentWriter.nullValue();
        return this;
    }

    @Override
    public JsonWriter value(boolean value) throws IOException {
        currentWriter.value(value);
        return this;
    }

    @Override
    public JsonWriter value(Boolean value) throws IOException {
        currentWriter.value(value);
        return this;
    }

    @Override
    public JsonWriter value(double value) throws IOException {
        currentWriter.value(value);
        return this;
    }

    @Override
    public JsonWriter value(long value) throws IOException {
        currentWriter.value(value);
        return this;
    }

    @Override
    public JsonWriter value(Number value) throws IOException {
        currentWriter.value(value);
        return this;
    }
    
    /**
     * E.g. beginObject, name("a"), beginArray, beginObject, name("b") gives "$.a[*].b".
     */
    public String getCurrentPath() {
        StringBuilder sb = new StringBuilder();
        sb.append("$");
        for (int i = 0; i <= stackLevel; i++) {
            if (currentPath[i] != null) {
                if ("[*]".equals(currentPath[i])) {
                    sb.append("[*]");
                } else {
                    sb.append(".");
                    sb.append(currentPath[i]);
                }
            }
        }
        return sb.toString();
    }
    
    public <V, U extends V> void writeJsonElement(TypeAdapter<V> adapter, U value) throws IOException {
        // With nothing pending the element goes straight to the backing writer; otherwise through
        // this writer so it is flattened or captured. Levels and path are not tracked in the
        // direct case.
        JsonWriter writer = captureContext == null && flattenContext == null && activeContext == null ? backingWriter : this; 
        adapter.write(writer, value);
    }
    
    public void writeJsonElement(JsonElement jsonElement) throws IOException {
        writeJsonElement(TypeAdapters.JSON_ELEMENT, jsonElement);
    }
    
    @Override
    public void flush() throws IOException {
        // Only the backing writer is flushed; open capture trees are untouched.
        backingWriter.flush();
    }
    
    @Override
    public void close() throws IOException {
        backingWriter.close();
    }
    
    /**
     * A null value omits the property, name included.
     */
    public <V, U extends V> void writeProperty(TypeAdapter<V> adapter, String name, U value) throws IOException {
        if (value != null) {
            name(name);
            writeJsonElement(adapter, value);
        }
    }
    
    public void writeProperty(String name, JsonElement value) throws IOException {
        if (value != null && !value.isJsonNull()) {
            name(name);
            writeJsonElement(value);
        }
    }
    
    public void writeProperty(String name, String value) throws IOException {
        if (value != null) {
            name(name);
            value(value);
        }
    }
    
    public <U> void writeProperty(Gson gson, String name, U value) throws IOException {
        if (value != null) {
            // The adapter follows the runtime class, so subclass fields are written.
            TypeAdapter<U> adapter = (TypeAdapter<U>) gson.getAdapter(value.getClass());
            writeProperty(adapter, name, value);
        }
    }
    
    public void writeProperty(String name, boolean value) throws IOException {
        name(name);
        value(value);
    }
    
    public void writeProperty(String name, double value) throws IOException {
        name(name);
        value(value);
    }
    
    public void writeProperty(String name, float value) throws IOException {
        name(name);
        value(value);
    }
    
    public void writeProperty(String name, int value) throws IOException {
        name(name);
        value(value);
    }
    
    public void writeProperty(String name, long value) throws IOException {
        name(name);
        value(value);
    }
    
}
