package com.dorbefen.locationmanager.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

public class TemplateRenderer {
    private String template;

    private static String fallbackText(String key) {
        return SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""));
    }

    private static String readKey(Reader reader) throws IOException {
        StringBuilder key = new StringBuilder();

        while (true) {
            int c = reader.read();

            // Handle unexpected end of stream
            if (c == -1) {
                throw new IllegalStateException(SensorUtils$Sensors.decrypt(StringDecryptor.decrypt("")));
            }

            // Check if it's the start of a closing symbol "%>"
            if (c == '%') {
                reader.mark(1);
                int next = reader.read();

                // Handle unexpected end of stream
                if (next == -1) {
                    throw new IllegalStateException(SensorUtils$Sensors.decrypt(StringDecryptor.decrypt("")));
                }

                // If we reach the end, break the loop
                if (next == '>') {
                    break;
                }

                // Otherwise, the following character is read again after the % char.
                reader.reset();
            }
            key.append((char) c);
        }

        return key.toString().replace(SensorUtils$Sensors.decrypt(StringDecryptor.decrypt("")), "");
    }

    public TemplateRenderer(String source) {
        this.template = source;
    }

    /**
     * Renders a template with the given values, replacing each tag of form
     * <code>&lt;%= VALUE %&gt;</code> with the value mapped to its key.
     *
     * @param values A map of string values with which to render the template
     * @return A rendered template
     * @throws IOException
     * @throws IllegalArgumentException if a key in the template has no value in the map
     * @throws IllegalStateException if a tag is not closed
     */
    public String render(HashMap<String, String> values) throws IOException {
        StringReader reader = new StringReader(template);
        StringWriter writer = new StringWriter();

        // Read character by character, and match markup syntax "<%=" then read the key until it
        // encounters the closing markup "%>" and then replace it with the supplied value.
        while (true) {
            // Continually read characters until it reaches the end of the reader stream.
            int c1 = reader.read();
            if (c1 == -1) {
                break;
            }

            // If it's not the opening tag, process as normal character.
            if (c1 != '<') {
                writer.write(c1);
                continue;
            }

            // Check if it's the start of a markup symbol "<%"
            reader.mark(1);
            c1 = reader.read();

            // If we reach the end, write the character and break the loop
            if (c1 == -1) {
                writer.write('<');
                break;
            }

            // If it's not an open tag, write the '<' and read the next character again.
            if (c1 != '%') {
                writer.write('<');
                reader.reset();
                continue;
            }

            // Check whether it's a tag symbol "<%="
            reader.mark(1);
            int c2 = reader.read();
            if (c2 == -1) {
                writer.write('<');
                writer.write('%');
                break;
            }

            // If it's not a tag, write the "<%" and read the next character again.
            if (c2 != '=') {
                writer.write('<');
                writer.write('%');
                reader.reset();
                continue;
            }

            // At this point, we have a valid markup tag "<%=".  Read until the closing tag "%>".
            String key = readKey(reader);

            // Every key in the template must have a value.
            if (!values.containsKey(key)) {
                throw new IllegalArgumentException(SensorUtils$Sensors.decrypt(StringDecryptor.decrypt("")) + key);
            }

            // Inject the value and continue.
            writer.append(values.get(key));
        }
        return writer.toString();
    }
}
