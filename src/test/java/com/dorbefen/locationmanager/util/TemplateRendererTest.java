/*
 * Tests that TemplateRenderer replaces each <%=key%> tag with the value from the map. A key
 * missing from the map throws IllegalArgumentException, and a tag with no closing marker throws
 * IllegalStateException.
 */
package com.dorbefen.locationmanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TemplateRendererTest {
    private static HashMap<String, String> values(String key, String value) {
        HashMap<String, String> values = new HashMap<>();
        values.put(key, value);
        return values;
    }

    @Test
    public void rendersTagsAndKeepsOtherMarkup() throws Exception {
        // Only <%= opens a tag, so the lone < in a<b and the trailing <% with no = stay unchanged.
        String rendered = new TemplateRenderer("{\"lat\":<%=latitude%>} a<b <%x").render(values("latitude", "45.5"));
        assertEquals("{\"lat\":45.5} a<b <%x", rendered);
    }

    @Test
    public void keyWithoutValueThrows() {
        assertThrows(IllegalArgumentException.class,
                () -> new TemplateRenderer("<%=speed%>").render(values("latitude", "45.5")));
    }

    @Test
    public void unclosedTagThrows() {
        assertThrows(IllegalStateException.class,
                () -> new TemplateRenderer("<%=latitude").render(values("latitude", "45.5")));
    }
}
