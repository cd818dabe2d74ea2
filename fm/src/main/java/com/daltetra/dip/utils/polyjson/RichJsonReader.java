/*
 * Wraps a Gson JsonReader so callers can read ahead and then rewind. Between beginLookahead and
 * endLookahead, each token pulled from the backing reader is also recorded in a token buffer, and
 * names, strings, numbers and booleans also go into a value buffer. endLookahead moves the replay
 * pointers back to where that lookahead began, so later reads come from the buffers until they run
 * out and then go back to the backing reader. Every read method goes through
 * recordOrReplayNextToken, which replays, records or delegates directly, then checks the consumed
 * token type. getPath rebuilds a path from the path saved when recording started plus the replayed
 * tokens, and a static hook sends Gson's name-to-value promotion through the wrapper.
 */
package com.daltetra.dip.utils.polyjson;

import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.JsonReaderInternalAccess;
import com.google.gson.internal.UnsafeAllocator;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.MalformedJsonException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;

/**
 * Instances exist only through fromReader; the JsonReader state inherited from the superclass is
 * never used except the lenient flag read by nextDouble.
 */
@SuppressWarnings("restriction")
public class RichJsonReader extends JsonReader
{
    /**
     * Saved position for one nested lookahead; contexts form a stack through parent, with the
     * innermost in lookaheadContext.
     */
    private static class LookaheadContext
    {
        LookaheadContext parent;
        int prevTokenPtr, prevStringPtr;
    }

    /**
     * Shared by all instances: null until the first path lookup, then whether the backing reader's
     * getPath can be called at runtime.
     */
    private static Boolean HAS_GET_PATH = null;

    private JsonReader backingReader;
    /**
     * Every token recorded since buffering began, in read order; cleared only once replay finishes
     * with no lookahead active.
     */
    private List<JsonToken> tokenBuffer;
    /**
     * One entry per NUMBER, NAME, STRING or BOOLEAN token in tokenBuffer, in the same order; NULL
     * and structural tokens add none, so valuePtr advances more slowly than tokenPtr.
     */
    private List<String> valueBuffer;
    /**
     * Index of the next token to replay, or -1 when reads go to the backing reader (recording them
     * if a lookahead is active). valuePtr follows the same convention for valueBuffer.
     */
    private int tokenPtr;
    private int valuePtr;
    /**
     * Backing reader path at the moment recording started; getPath builds on it while replaying.
     */
    private String initialPath;
    /**
     * Token and value taken by the latest recordOrReplayNextToken call, which callers check
     * straight after that call.
     */
    private JsonToken consumedToken;
    private String consumedValue;
    private LookaheadContext lookaheadContext;

    private static final String BOOLEAN_TRUE = "true";
    private static final String BOOLEAN_FALSE = "false";
    private static final UnsafeAllocator UNSAFE_ALLOCATOR = UnsafeAllocator.create();


    /**
     * Never run: Gson's JsonReader constructor rejects a null reader, so newInstance builds
     * objects without calling any constructor.
     */
    private RichJsonReader()
    {
        super(null);
    }

    /**
     * UnsafeAllocator skips all constructors, so every field starts at its Java default (null, 0,
     * false) until fromReader sets it.
     */
    private static RichJsonReader newInstance()
    {
        try
        {
            return UNSAFE_ALLOCATOR.newInstance(RichJsonReader.class);
        } 
        catch (Exception e) 
        {
            throw new RuntimeException("Can't allocate " + RichJsonReader.class, e);
        }
    }

    /**
     * Returns the argument unchanged when it is already a RichJsonReader, so wrappers never stack
     * and share one buffer.
     */
    public static RichJsonReader fromReader(JsonReader rdr)
    {
        if (rdr instanceof RichJsonReader)
        {
            return (RichJsonReader)rdr;
        }
        else
        {
            RichJsonReader ret = newInstance();
            ret.backingReader = rdr;
            // -1 must be set explicitly because the allocator leaves int fields at 0, which would
            // mean "replay from index 0".
            ret.tokenPtr = -1;
            ret.valuePtr = -1;
            ret.tokenBuffer = new ArrayList<>();
            ret.valueBuffer = new ArrayList<>();
            return ret;
        }
    }

    /**
     * Falls back to a fixed marker when the runtime Gson has no getPath; the NoSuchMethodError is
     * caught once, then remembered in HAS_GET_PATH so later calls skip the attempt.
     */
    private String getBackingReaderPathSafe()
    {
        if (HAS_GET_PATH != null && HAS_GET_PATH == false)
        {
            return "[cannot infer]";
        }
        try
        {
            HAS_GET_PATH = true;
            return backingReader.getPath();
        }
        catch (NoSuchMethodError e)
        {
            logger.warn("Unable to infer location in json object for error messages");
            HAS_GET_PATH = false;
            return "[cannot infer]";
        }
    }

    /**
     * Marks the current position so endLookahead can rewind to it. When not replaying, that
     * position is the end of the buffer, where the next recorded token will go.
     */
    public void beginLookahead()
    {
        LookaheadContext newLookaheadContext = new LookaheadContext();
        newLookaheadContext.parent = lookaheadContext;
        newLookaheadContext.prevTokenPtr = (tokenPtr == -1) ? tokenBuffer.size() : tokenPtr;
        newLookaheadContext.prevStringPtr = (valuePtr == -1) ? valueBuffer.size() : valuePtr;

        // Only the outermost lookahead started while reading live captures the base path; nested
        // ones and lookaheads begun mid-replay keep the existing buffer and its path.
        if (lookaheadContext == null && tokenPtr == -1)
        {
            initialPath = getBackingReaderPathSafe();
        }

        lookaheadContext = newLookaheadContext;
    }

    /**
     * Pops the innermost lookahead and rewinds to its start. If nothing was recorded after that
     * point, the restored pointer equals the buffer size and reading returns to live mode.
     */
    public void endLookahead()
    {
        if (lookaheadContext == null)
        {
            throw new IllegalStateException("Was not doing a lookahead at " + getPath());
        }
        tokenPtr = lookaheadContext.prevTokenPtr;
        valuePtr = lookaheadContext.prevStringPtr;
        if (tokenPtr == tokenBuffer.size())
        {
            tokenPtr = -1;
            valuePtr = -1;
        }
        lookaheadContext = lookaheadContext.parent;
    }

    @Override
    public void beginArray() throws IOException
    {
        if (recordOrReplayNextToken())
        {
            if (consumedToken != JsonToken.BEGIN_ARRAY) 
            {
                throwUnexpectedToken(JsonToken.BEGIN_ARRAY);
            }
        }
        else
        {
            backingReader.beginArray();
        }
    }

    @Override
    public void endArray() throws IOException
    {
        if (recordOrReplayNextToken())
        {
            if (consumedToken != JsonToken.END_ARRAY) 
            {
                throwUnexpectedToken(JsonToken.END_ARRAY);
            }
        }
        else
        {
            backingReader.endArray();
        }
    }

    @Override
    public void beginObject() throws IOException
    {
        if (recordOrReplayNextToken())
        {
            if (consumedToken != JsonToken.BEGIN_OBJECT) 
            {
                throwUnexpectedToken(JsonToken.BEGIN_OBJECT);
            }
        }
        else
        {
            backingReader.beginObject();
        }
    }

    @Override
    public void endObject() throws IOException
    {
        if (recordOrReplayNextToken())
        {
            if (consumedToken != JsonToken.END_OBJECT) 
            {
                throwUnexpectedToken(JsonToken.END_OBJECT);
            }
        }
        else
        {
            backingReader.endObject();
        }
    }

    @Override
    public boolean hasNext() throws IOException
    {
        // While replaying, the answer comes from the buffered token without consuming it; a
        // lookahead that is recording also just peeks the backing reader, so nothing is recorded
        // here.
        if (tokenPtr != -1)
        {
            JsonToken token = tokenBuffer.get(tokenPtr);
            return (token != JsonToken.END_ARRAY && token != JsonToken.END_OBJECT);
        }
        else
        {
            return backingReader.hasNext();
        }
    }

    @Override
    public JsonToken peek() throws IOException
    {
        if (tokenPtr != -1)
        {
            return tokenBuffer.get(tokenPtr);
        }
        else
        {
            return backingReader.peek();
        }
    }

    @Override
    public String nextName() throws IOException
    {
        if (recordOrReplayNextToken())
        {
            if (consumedToken != JsonToken.NAME) 
            {
                throwUnexpectedToken(JsonToken.NAME);
            }
            return consumedValue;
        }
        else
        {
            return backingReader.nextName();
        }
    }

    @Override
    public String nextString() throws IOException
    {
    	if (recordOrReplayNextToken())
        {
            // NAME is accepted so that a property name promoted to a value can be read as a
            // string; a recorded NUMBER holds the literal text from the backing reader's
            // nextString.
            if (consumedToken != JsonToken.STRING && consumedToken != JsonToken.NUMBER && consumedToken != JsonToken.NAME)
            {
            	throwUnexpectedToken(JsonToken.STRING);
            }
            return consumedValue;
        }
        else
        {
            return backingReader.nextString();
        }
    }

    /**
     * Only peeks, so it neither records nor replays a token.
     */
    public boolean isNullValue() throws IOException
    {
    	return peek() == JsonToken.NULL;
    }
    
    @Nullable
    public String nextStringOrNull() throws IOException
    {
        if (isNullValue())
        {
            nextNull();
            return null;
        }
        else
        {
            return nextString();
        }
    }

    /**
     * Overwrites the value of the token just consumed inside a lookahead, so replay later returns
     * newValue. Example: after recording NAME "a" then STRING "x", curValuePtr is 2 and slot 1
     * becomes newValue. Only STRING tokens can be replaced.
     */
    public void replacePreviousString(String newValue)
    {
        if (lookaheadContext == null)
        {
            throw new IllegalArgumentException("No lookahead session is active at " + getPath());
        }

        int curTokenPtr = (tokenPtr == -1) ? tokenBuffer.size() : tokenPtr;
        int curValuePtr = (valuePtr == -1) ? valueBuffer.size() : valuePtr;

        if (curTokenPtr <= 0) 
        {
            throw new IllegalArgumentException("Empty buffer at " + getPath());
        }
        JsonToken prevToken = tokenBuffer.get(curTokenPtr - 1);
        if (prevToken != JsonToken.STRING)
        {
            throw new IllegalArgumentException("Previous value was not a string at " + getPath());
        }
        // Valid because a STRING token always owns exactly one value slot, the last one before
        // curValuePtr.
        valueBuffer.set(curValuePtr - 1, newValue);
    }

    /**
     * Fall-through from the value cases into the empty default is harmless. Value-bearing tokens
     * advance valuePtr alongside tokenPtr, keeping both buffers aligned.
     */
    private void replayNextToken()
    {
        consumedToken = tokenBuffer.get(tokenPtr++);
        consumedValue = null;
        switch (consumedToken)
        {
        case NUMBER:
        case NAME:
        case STRING:
        case BOOLEAN:
            consumedValue = valueBuffer.get(valuePtr++);
        default:
        }
        // Replay is exhausted, so the next read goes live: it records if a lookahead is still
        // open, otherwise it delegates directly.
        if (tokenPtr == tokenBuffer.size())
        {
            tokenPtr = -1;
            valuePtr = -1;
        }
        if (lookaheadContext == null && tokenPtr == -1) // Nobody needs us anymore
        {
            valueBuffer.clear();
            tokenBuffer.clear();
            initialPath = null;
        }
    }

    /**
     * Peeks before consuming so the token type is known and stored, then advances the backing
     * reader by exactly one token. Booleans are stored as the shared constants so nextBoolean can
     * compare by reference.
     */
    private void recordNextToken() throws IOException
    {
        consumedToken = backingReader.peek();
        tokenBuffer.add(consumedToken);
        consumedValue = null;
        switch (consumedToken)
        {
        case NUMBER:
        case STRING:
            consumedValue = backingReader.nextString();
            valueBuffer.add(consumedValue);
            break;
        case NAME:
            consumedValue = backingReader.nextName();
            valueBuffer.add(consumedValue);
            break;
        case BOOLEAN:
            consumedValue = backingReader.nextBoolean() ? BOOLEAN_TRUE : BOOLEAN_FALSE;
            valueBuffer.add(consumedValue);
            break;
        case NULL:
            backingReader.nextNull();
            break;
        case BEGIN_ARRAY:
            backingReader.beginArray();
            break;
        case END_ARRAY:
            backingReader.endArray();
            break;
        case BEGIN_OBJECT:
            backingReader.beginObject();
            break;
        case END_OBJECT:
            backingReader.endObject();
            break;
        case END_DOCUMENT:
            // Must not do anything?
            break;
        default:
        }
    }

    /**
     * Returns true when a token was replayed or recorded into consumedToken; false means no
     * lookahead is active and nothing is buffered, so the caller must call the backing reader
     * itself.
     */
    private boolean recordOrReplayNextToken() throws IOException
    {
        if (tokenPtr != -1)
        {
            replayNextToken();
            return true;
        }
        else if (lookaheadContext != null)
        {
            recordNextToken();
            return true;
        }
        else
        {
            return false;
        }
    }

    private void throwUnexpectedToken(JsonToken mainExpectedToken) throws MalformedJsonException
    {
        throw new MalformedJsonException("Expected " + mainExpectedToken + ", got " + consumedToken + " at " + getPath());
    }

    public JsonElement nextJsonElement() throws IOException
    {
        return nextJsonElement(TypeAdapters.JSON_ELEMENT);
    }

    /**
     * Going straight to the backing reader lets the adapter skip the wrapper; otherwise the
     * adapter must read through this object so its tokens are replayed or recorded.
     */
    public <T> T nextJsonElement(TypeAdapter<T> adapter) throws IOException
    {
        // if we are reading directly from the backing reader
        JsonReader reader;
        if (tokenPtr == -1 && lookaheadContext == null)
        {
            reader = backingReader;
        }
        else
        {
            reader = this;
        }
        return adapter.read(reader);
    }

    public <T> T nextJsonElement(Gson gson, Class<T> clazz) throws IOException
    {
        TypeAdapter<T> adapter = gson.getAdapter(clazz);
        return nextJsonElement(adapter);
    }

    @Override
    public boolean nextBoolean() throws IOException 
    {
        if (recordOrReplayNextToken())
        {
            if (consumedToken != JsonToken.BOOLEAN) 
            {
                throwUnexpectedToken(JsonToken.BOOLEAN);
            }
            // Reference comparison holds because recordNextToken stores only the BOOLEAN_TRUE or
            // BOOLEAN_FALSE constants and replacePreviousString cannot overwrite a BOOLEAN slot.
            return consumedValue == BOOLEAN_TRUE;
        }
        else
        {
            return backingReader.nextBoolean();
        }        
    }

    @Override
    public void nextNull() throws IOException
    {
        if (recordOrReplayNextToken())
        {
            if (consumedToken != JsonToken.NULL) 
            {
                throwUnexpectedToken(JsonToken.NULL);
            }
        }
        else
        {
            backingReader.nextNull();
        }
    }

    @Override
    public double nextDouble() throws IOException 
    {
        if (recordOrReplayNextToken())
        {
            if (consumedToken != JsonToken.NUMBER && consumedToken != JsonToken.STRING && consumedToken != JsonToken.NAME)
            {
                throwUnexpectedToken(JsonToken.NUMBER);
            }
            double value = Double.parseDouble(consumedValue);
            // Uses this wrapper's own lenient flag, not the backing reader's.
            if (!isLenient() && (Double.isNaN(value) || Double.isInfinite(value))) 
            {
                throw new MalformedJsonException("JSON forbids NaN and infinities: " + value + " at " + getPath());
            }
            return value;
        }
        else
        {
            return backingReader.nextDouble();
        }        
    }

    @Override
    public long nextLong() throws IOException 
    {
        if (recordOrReplayNextToken())
        {
            if (consumedToken != JsonToken.NUMBER && consumedToken != JsonToken.STRING && consumedToken != JsonToken.NAME) 
            {
                throwUnexpectedToken(JsonToken.NUMBER);
            }
            long result;
            try
            {
                result = Long.parseLong(consumedValue);
            }
            catch (NumberFormatException e)
            {
                // Accepts decimal text that holds a whole number: "1e3" parses to 1000.0 and casts
                // to 1000, while "1.5" casts to 1, which differs, so it is rejected. Text that is
                // not numeric at all throws from parseDouble.
                double asDouble = Double.parseDouble(consumedValue);
                result = (long) asDouble;
                if (result != asDouble)
                {
                    throw new NumberFormatException("Expected a long but was " + consumedValue + " at path " + getPath());
                }
            }
            return result;
        }
        else
        {
            return backingReader.nextLong();
        }        
    }

    /**
     * Same parsing rules as nextLong, narrowed to int: "2.0" yields 2, while "2.5" throws.
     */
    @Override
    public int nextInt() throws IOException 
    {
        if (recordOrReplayNextToken())
        {
            if (consumedToken != JsonToken.NUMBER && consumedToken != JsonToken.STRING && consumedToken != JsonToken.NAME) 
            {
                throwUnexpectedToken(JsonToken.NUMBER);
            }
            int result;
            try
            {
                result = Integer.parseInt(consumedValue);
            }
            catch (NumberFormatException e)
            {
                double asDouble = Double.parseDouble(consumedValue);
                result = (int) asDouble;
                if (result != asDouble)
                {
                    throw new NumberFormatException("Expected an int but was " + consumedValue + " at path " + getPath());
                }
            }
            return result;
        }
        else
        {
            return backingReader.nextInt();
        }        
    }

    /**
     * Closes only the backing reader; buffers and lookahead state are left as they are.
     */
    @Override
    public void close() throws IOException
    {
        backingReader.close();
    }

    /**
     * Tracks nesting depth and consumes tokens until depth returns to zero, so a scalar takes one
     * token and a container takes everything up to its matching end.
     */
    @Override
    public void skipValue() throws IOException
    {
        int stackLevel = 0;
        do 
        {
            if (recordOrReplayNextToken())
            {
                switch (consumedToken)
                {
                case BEGIN_ARRAY:
                case BEGIN_OBJECT:
                    stackLevel++;
                    break;
                case END_ARRAY:
                case END_OBJECT:
                    stackLevel--;
                    break;
                default:
                }
            }
            else
            {
                // Live mode is reached mid-skip when replay runs out with no lookahead open.
                // Example: replaying [BEGIN_ARRAY, NUMBER] leaves depth 1; the backing reader then
                // skips the remaining elements whole, and END_ARRAY brings depth to 0.
                switch (backingReader.peek())
                {
                case END_ARRAY:
                    stackLevel--;
                    backingReader.endArray();
                    break;
                case END_OBJECT:
                    stackLevel--;
                    backingReader.endObject();
                    break;
                default:
                    backingReader.skipValue();
                    break;
                }
            }
            // Negative depth means the first token was an array or object end, so there was no
            // value to skip.
            if (stackLevel < 0)
            {
                throw new IllegalStateException("No value to skip at " + getPath());
            }
        } while (stackLevel > 0);    
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + " at " + getPath();
    }

    private static class PathElement
    {
        JsonToken token;
        int index;
        String name;
        boolean closed;
    }

    /**
     * Group 1 takes the leading segment (such as "$") and is ignored, group 2 an array index,
     * group 3 an object property name.
     */
    private static final Pattern JSONPATH_TOKENIZER = Pattern.compile("^([^.\\[\\]]*)|\\[(\\d+)]|\\.([^.\\[\\]]*)", Pattern.DOTALL);

    /**
     * Live reads return the backing reader's path. While replaying, the path is rebuilt from
     * initialPath plus the buffered tokens before tokenPtr. Example: initialPath "$.a" with
     * replayed [BEGIN_ARRAY, NUMBER] gives "$.a[1]".
     */
    @Override
    public String getPath()
    {
        if (tokenPtr == -1)
        {
            return getBackingReaderPathSafe();
        }
        assert (initialPath != null);

        // Seeds the stack with one element per segment of initialPath, so replayed tokens continue
        // from where recording began.
        Stack<PathElement> stack = new Stack<>();
        Matcher matcher = JSONPATH_TOKENIZER.matcher(initialPath);
        while(matcher.find())
        {
            String index = matcher.group(2);
            if (index != null)
            {
                PathElement elt = new PathElement();
                elt.index = Integer.parseInt(index);
                elt.token = JsonToken.BEGIN_ARRAY;
                stack.add(elt);
            }
            String name = matcher.group(3);
            if (name != null)
            {
                PathElement elt = new PathElement();
                elt.name = name;
                elt.token = JsonToken.BEGIN_OBJECT;
                stack.add(elt);
            }
        }
        int tokIdx = 0;
        int valIdx = 0;
        // Replays the effect of each consumed token: containers push, ends pop and count as one
        // element of the parent, values bump the index, and NAME sets the property shown for the
        // enclosing object.
        while (tokIdx < tokenPtr)
        {
            JsonToken token = tokenBuffer.get(tokIdx++);
            switch (token)
            {
            case BEGIN_ARRAY:
            case BEGIN_OBJECT:
                PathElement elt = new PathElement();
                elt.token = token;
                elt.index = 0;
                elt.name = null;
                stack.push(elt);
                break;
            case END_ARRAY:
            case END_OBJECT:
                if (!stack.empty())
                {
                    stack.pop();
                    stack.peek().index++;
                }
                break;
            case BOOLEAN:
            case NUMBER:
            case STRING:
                if (!stack.empty())
                {
                    stack.peek().index++;
                    stack.peek().closed = true;
                    // Keeps valIdx in step with valueBuffer, since these tokens own one value slot
                    // each.
                    valIdx++;
                }
                break;
            case NAME:
                if (!stack.empty())
                {
                    stack.peek().name = valueBuffer.get(valIdx++);
                }
                break;
            case NULL:
                if (!stack.empty())
                {
                    stack.peek().index++;
                }
                break;
            default:
                break;
            }
        }
        
        // Array levels print their index; object levels print the last name seen, or just a dot
        // before any name.
        StringBuilder path = new StringBuilder("$");
        for (PathElement elm : stack)
        {
            if (elm.token == JsonToken.BEGIN_ARRAY)
            {
                if (elm.index >= 0)
                {
                    path.append("[").append(elm.index).append("]");
                }
            }
            if (elm.token == JsonToken.BEGIN_OBJECT)
            {
                path.append(".");
                if (elm.name != null) 
                {
                    path.append(elm.name);
                }
            }
            
        }
        return path.toString();
    }
    
    /**
     * Inside a temporary lookahead, skips the current value and scans the remaining properties of
     * the enclosing object. If propertyName appears, the consumer reads its value and scanning
     * stops. The caller must be positioned on a property value, and afterwards it is back at that
     * value.
     */
    public void skipValueAndLookaheadProperty(String propertyName, PropertyConsumer consumer) throws IOException
    {
        beginLookahead();
        skipValue();

        // Stops at the object's end without consuming it, because hasNext only peeks.
        while (hasNext())
        {
            if (StringUtils.equals(nextName(), propertyName))
            {
                consumer.consume();
                break;
            }
            else
            {
                skipValue();
            }
        }

        // Rewinds everything read during the scan, including whatever the consumer read.
        endLookahead();
    }


    /**
     * Callback that reads the found property's value from the same reader while the lookahead is
     * open.
     */
    public static interface PropertyConsumer
    {
        public void consume () throws IOException;
    }

    /**
     * Declared before the static block so it holds Gson's own accessor before that block replaces
     * it. The superclass is initialized first, so the non-null check holds once JsonReader has set
     * its accessor.
     */
    private static JsonReaderInternalAccess previous = Preconditions.checkNotNull(JsonReaderInternalAccess.INSTANCE);
    /**
     * Installs a process-wide accessor: RichJsonReader instances handle promotion themselves, and
     * every other reader goes to Gson's previous accessor.
     */
    static 
    {
        JsonReaderInternalAccess.INSTANCE = new JsonReaderInternalAccess() {
            @Override
            public void promoteNameToValue(JsonReader jsonReader) throws IOException 
            {
                if (jsonReader instanceof RichJsonReader)
                {
                    ((RichJsonReader)jsonReader).promoteNameToValue();
                }
                else 
                {
                    previous.promoteNameToValue(jsonReader);
                }
            }
        };
    }

    private void promoteNameToValue() throws IOException
    {
        if (tokenPtr != -1)
        {
            // nothing to be done, replayed NAME tokens are accepted by nextString and the number readers
        }
        else
        {
            // Goes through the installed accessor; since fromReader never wraps a RichJsonReader,
            // the backing reader is handled by Gson's previous accessor.
            JsonReaderInternalAccess.INSTANCE.promoteNameToValue(backingReader);
        }
    }
    
    /**
     * Used by getBackingReaderPathSafe to report once that paths cannot be inferred.
     */
    private static Logger logger = Logger.getLogger("dip.poly.reader");
}
