/*
 * Checks that extractStanza waits for a whole object, ignores braces and escaped quotes inside
 * strings, keeps what follows in the buffer, finds "]}" even with white space inside, and throws
 * on text starting no stanza.
 */
package com.evvelio.xjsp.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.json.simple.parser.ParseException;
import org.junit.jupiter.api.Test;

/**
 * Splitting the text stream into stanzas.
 */
class JSONUtilTest {

    @Test
    void extractsWholeStanzasOnly() throws ParseException {
        StringBuilder buffer = new StringBuilder(" ,\n{\"a\": {\"b\": \"}{\\\"\"}");
        // The outer object is still open, so nothing is returned and the buffer stays untouched.
        assertNull(JSONUtil.extractStanza(buffer));
        assertEquals(" ,\n{\"a\": {\"b\": \"}{\\\"\"}", buffer.toString());

        buffer.append("}, \"messages\": [");
        assertEquals("{\"a\": {\"b\": \"}{\\\"\"}}", JSONUtil.extractStanza(buffer));
        assertEquals(", \"messages\": [", buffer.toString());

        buffer.setLength(0);
        // The leading comma and spaces are skipped, and the "{" after "]}" stays for the next
        // call.
        buffer.append(", ] }{");
        assertEquals("]}", JSONUtil.extractStanza(buffer));
        assertEquals("{", buffer.toString());
    }

    @Test
    void rejectsTextThatIsNoStanza() {
        assertThrows(ParseException.class, () -> JSONUtil.extractStanza(new StringBuilder("]x")));
    }

}
