/*
 * Checks how Params reads typed values from a map built from Properties: integers, longs and
 * booleans parsed from text, defaults for absent or blank keys, and IllegalArgumentException for a
 * non-boolean value or a blank mandatory key.
 */
package com.daltetra.dip.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.collect.Maps;

import java.io.StringReader;
import java.util.Properties;

import org.junit.jupiter.api.Test;

public class ParamsTest {
    @Test
    public void dipPropertiesValues() throws Exception {
        Properties props = new Properties();
        // Properties.load keeps the space after 10000 and gives dku.blank an empty value, so the
        // assertions show that Params accepts trailing whitespace and treats an empty value as
        // absent.
        props.load(new StringReader("dku.port = 10000 \ndku.flag=FALSE\ndku.size=209715200\ndku.blank=  \ndku.bad=yes\n"));
        Params params = new Params(Maps.fromProperties(props));

        assertEquals(10000, params.getIntParam("dku.port"));
        assertFalse(params.getBoolParam("dku.flag", true));
        assertEquals(209715200L, params.getLongParam("dku.size", 0));
        assertEquals(7, params.getIntParam("dku.blank", 7));
        assertEquals("x", params.getParam("dku.missing", "x"));
        assertNull(params.getParam("dku.blank"));
        assertThrows(IllegalArgumentException.class, () -> params.getBoolParam("dku.bad", true));
        assertThrows(IllegalArgumentException.class, () -> params.getNonEmptyMandParam("dku.blank"));
    }
}
