/*
 * Checks the JSON helper: polymorphic types declared with PolyJSON, fields dropped only in file
 * output, adapters registered from static initializers, and the ways NaN can be written.
 */
package com.daltetra.dip.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.fm.model.SetupAction;
import com.google.gson.JsonParseException;

import java.io.StringWriter;
import java.util.List;

import org.junit.jupiter.api.Test;

public class JSONTest {
    /**
     * Each subclass maps to a type name written first in its JSON; when reading, box is accepted
     * as another name for square.
     */
    @PolyJSON({@Mapping(value = Circle.class, type = "circle"), @Mapping(value = Square.class, type = "square", typeAliases = "box")})
    public static abstract class Shape {
        // Kept in normal output, dropped by the file variant.
        @JSON.FileTransient
        public String cache;
    }
    public static class Circle extends Shape { public double r; }
    public static class Square extends Shape { public int side; }
    public static class Drawing { public List<Shape> shapes; }

    @Test
    public void polymorphicRoundTrip() {
        Circle c = new Circle();
        c.r = 1.5;
        c.cache = "kept in API JSON";
        Square s = new Square();
        s.side = 3;
        Drawing d = new Drawing();
        d.shapes = List.of(c, s);

        String json = JSON.json(d);
        // The type discriminator comes first, then the subclass field, then the inherited one.
        assertTrue(json.contains("{\"type\":\"circle\",\"r\":1.5,\"cache\":\"kept in API JSON\"}"), json);
        Drawing back = JSON.parse(json, Drawing.class);
        assertEquals(1.5, ((Circle) back.shapes.get(0)).r);
        assertEquals(3, ((Square) back.shapes.get(1)).side);

        // The type may come after other fields and may use an alias; an unknown type throws
        // JsonParseException.
        assertInstanceOf(Square.class, JSON.parse("{\"side\":2,\"type\":\"box\"}", Shape.class));
        assertThrows(JsonParseException.class, () -> JSON.parse("{\"type\":\"triangle\"}", Shape.class));
        assertFalse(JSON.prettyAsFile(c).contains("cache"));
        // deepCopy through the base type keeps the concrete subclass.
        assertInstanceOf(Circle.class, JSON.deepCopy((Shape) c));
    }

    @Test
    public void registeredAdapterIsUsedBeforeItsClassIsLoaded() {
        // SetupAction registers its adapter in its static initializer: unknown types come back disabled.
        SetupAction.SetupActionList list = JSON.parse("[{\"type\":\"NO_SUCH_ACTION\"},{\"type\":\"ADD_SSH_KEY\"}]", SetupAction.SetupActionList.class);
        // The unknown entry is still parsed as a disabled action, so the list keeps both entries.
        assertFalse(list.get(0).enabled);
        assertTrue(list.get(1).enabled);
    }

    @Test
    public void nanVariants() {
        Circle c = new Circle();
        c.r = Double.NaN;
        // Default output writes NaN as a bare token.
        assertTrue(JSON.json(c).contains("NaN"));
        StringWriter noNaN = new StringWriter(), withNulls = new StringWriter();
        JSON.jsonNoNaN(c, noNaN);
        JSON.jsonWithNoNaNAndNull(c, withNulls);
        // The no-NaN writer leaves out both r and the null cache, so only the type remains; the
        // other writer writes both as null.
        assertEquals("{\"type\":\"circle\"}", noNaN.toString());
        assertEquals("{\"type\":\"circle\",\"r\":null,\"cache\":null}", withNulls.toString());
    }
}
