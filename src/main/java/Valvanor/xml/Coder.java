/*
 * Static helpers that convert between raw text and XML-escaped text for the five predefined
 * entities. Element stores text and attribute values in encoded form through encode and returns
 * them through decode. The parser decodes raw values before handing them to Element.
 */
package Valvanor.xml;

public class Coder {

    /**
     * Private, so the class is used only through its static methods.
     */
    private Coder() {
    }

    /**
     * Escapes the five XML special characters; null yields "". Example: a<b&"c" becomes
     * a&lt;b&amp;&quot;c&quot;.
     */
    public static String encode(String input) {
        if (input == null) {
            return "";
        }

        StringBuffer out = new StringBuffer();
        char in[] = new char[input.length()];
        input.getChars(0, in.length, in, 0);

        for (int i = 0; i < in.length; i++) {
            switch (in[i]) {
                case '\"':
                    out.append("&quot;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '\'':
                    out.append("&apos;");
                    break;
                case '&':
                    out.append("&amp;");
                    break;
                default:
                    out.append(in[i]);
                    break;
            }
        }

        return out.toString();

    }


    /**
     * Reverses encode, and null yields "". It walks the characters and, on '&', gathers the
     * entity, leaving i on its ';' so the for loop steps past it. Example: "a&lt;b" gives 'a',
     * then "&lt;" becomes '<', then 'b', so the result is "a<b".
     */
    public static String decode(String input) {
        if (input == null) {
            return "";
        }

        StringBuffer out = new StringBuffer();
        char in[] = new char[input.length()];
        input.getChars(0, in.length, in, 0);

        for (int i = 0; i < in.length; i++) {

            char c = in[i];

            if (c == '&') {

                StringBuffer escape = new StringBuffer();

                int j = 0;
                // At most six characters are collected, the length of "&quot;" and "&apos;". Only
                // the five entities encode writes are recognised; any other sequence is dropped
                // from the output.
                while (j < 6 && i < in.length) {
                    escape.append(in[i]);
                    if (in[i] == ';') {
                        break;
                    }
                    j++;
                    i++;
                }

                // The comparison is exact, so entity names are case-sensitive and numeric
                // character references are not recognised.
                String esc = escape.toString();
                if (esc.compareTo("&amp;") == 0) {
                    c = '&';
                } else if (esc.compareTo("&lt;") == 0) {
                    c = '<';
                } else if (esc.compareTo("&gt;") == 0) {
                    c = '>';
                } else if (esc.compareTo("&quot;") == 0) {
                    c = '\"';
                } else if (esc.compareTo("&apos;") == 0) {
                    c = '\'';
                } else {
                    continue;
                }
            }

            // Reached both for ordinary characters and for a matched entity, whose character
            // replaced c above.
            out.append(c);
        }

        return out.toString();

    }

}
