/*
 * Turns XML text into an Element tree with a character-by-character state machine. parse loads the
 * characters into the shared buffer and resets offset. parseInput then reads one element and calls
 * itself for each child, every call advancing the same offset. An optional <?...?> prolog is
 * skipped with its contents discarded, and parsing stops at the root element's end tag, leaving
 * any later characters unread.
 */
package Valvanor.xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class Parser {

    /**
     * Read position and buffer shared by every recursive parseInput call; each parse(String) call
     * resets both.
     */
    private int offset;
    private char in[];

    public Parser() {
    }

    public Element parse(String xml) throws xmlException {

        this.in = xml.toCharArray();
        this.offset = 0;

        return this.parseInput();
    }

    /**
     * Reads the whole stream into a string with the platform default charset, then parses it. The
     * reader is closed in finally, which also closes the given stream. An IOException is printed
     * and turned into an xmlException.
     */
    public Element parse(InputStream in) throws xmlException {
        StringBuffer buffer = new StringBuffer();
        try {
            int ch;
            InputStreamReader inStream = new InputStreamReader(in);
            Reader inReader = new BufferedReader(inStream);
            try {
                while ((ch = inReader.read()) > -1) {
                    buffer.append((char) ch);
                }
            } finally {
                inReader.close();
            }
        } catch (IOException i) {
            i.printStackTrace();
            throw new xmlException("Parser", "IO error ");
        }
        return parse(buffer.toString());
    }


    private Element parseInput() throws xmlException {
        char c;
        // The constructor rejects an empty name, so a placeholder passes verifyName and setName
        // then clears it until the tag name is read.
        Element node = new Element("x", null);
        node.setName("");
        char quote = '\"';
        String attributeName = "";
        StringBuffer out = new StringBuffer();
        // State -1 means the element is complete. The loop also stops when input runs out, and
        // that case is reported as missing content after the loop.
        int state = 0;

        while (state != -1 && this.offset < this.in.length) {
            c = this.in[this.offset];
            this.offset++;

            switch (state) {

                case 0:
                    if (c == '<') {
                        state = 1;
                    } else if (Character.isWhitespace(c) == false) {
                        throw new xmlException("Parser", "wrong document content, does not start with open tag <");
                    }
                    break;

                // After '<': '?' starts a prolog, and '!' returns to state 0, so the next
                // non-whitespace character must be another '<'. Anything else is pushed back to be
                // read as the element name.
                case 1:
                    if (c == '?') {
                        state = 2;
                    } else if (c == '!') {
                        state = 0;
                    } else {
                        state = 4;
                        this.offset--;
                    }
                    break;

                case 2:
                    if (c == '?') {
                        state = 3;
                    } else {
                        out.append(c);
                    }
                    break;

                // A '?' inside the prolog must be followed by '>', otherwise parsing fails.
                case 3:
                    if (c == '>') {
                        out = new StringBuffer();
                        state = 17;
                    } else {
                        throw new xmlException("Parser.parseInput", "wrong processing instructions: closing tag ?>");
                    }
                    break;

                // Only the first name character must be a letter; state 5 accepts any character up
                // to '>', '/' or whitespace.
                case 4:
                case 18:
                    if (Character.isLetter(c)) {
                        out.append(c);
                        state = 5;
                    } else {
                        throw new xmlException("Parser", "wrong node name, starts with non-letter");
                    }
                    break;

                case 5:
                    if (c == '>' || c == '/' || Character.isWhitespace(c)) {
                        node.setName(out.toString());
                        out = new StringBuffer();
                        if (c == '>') {
                            state = 8;
                        } else if (c == '/') {
                            state = 7;
                        } else {
                            // state 16 skips further whitespace before an attribute, '/' or '>'
                            state = 16;
                        }
                    } else {
                        out.append(c);
                    }
                    break;

                // After a child, every character up to the next '<' is skipped. Text that follows
                // a child element is therefore not kept, and only text before the first child is
                // stored.
                case 6:
                    if (c == '<') {
                        state = 9;
                    }
                    break;

                case 7:
                    if (c == '>') {
                        state = -1;
                    } else {
                        throw new xmlException("Parser", "wrong closing tag of node name '" + node.getName() + "'");
                    }
                    break;

                case 8:
                    if (c == '<') {
                        // Decoded here because setText encodes again, so Element holds the text
                        // escaped once and getText returns it plain; whitespace is kept as
                        // written.
                        node.setText(Coder.decode(out.toString()));
                        out = new StringBuffer();
                        state = 9;
                    } else {
                        out.append(c);
                    }
                    break;

                case 9:
                    if (c == '/') {
                        state = 10;
                    } else {
                        // Both the '<' and the character after it were consumed, so stepping back
                        // two lets the recursive call start at the child's '<'. Example: in
                        // "<a><b/></a>" state 9 reads 'b', and the step back puts offset on the
                        // '<' before it.
                        this.offset -= 2;
                        node.appendChild(this.parseInput());
                        state = 6;
                    }
                    break;

                case 10:
                    if (c == '>') {
                        // The end-tag name must match; whitespace before '>' is ignored.
                        if (node.getName().equals(out.toString().trim())) {
                            state = -1;
                        } else {
                            throw new xmlException("Parser.parseInput", "wrong closing tag '" + out.toString() + "', expected '" + node.getName() + "'");
                        }
                    } else {
                        out.append(c);
                    }
                    break;

                case 11:
                    if (Character.isLetter(c)) {
                        state = 12;
                        out.append(c);
                    } else {
                        throw new xmlException("Parser.parseInput", "wrong attribute start character");
                    }
                    break;

                case 12:
                    if (c == '=' || Character.isWhitespace(c)) {
                        attributeName = out.toString();
                        out = new StringBuffer();
                        if (c == '=') {
                            state = 14;
                        } else {
                            state = 13;
                        }
                    } else {
                        out.append(c);
                    }
                    break;

                case 13:
                    if (c == '=') {
                        state = 14;
                    } else if (Character.isWhitespace(c) == false) {
                        throw new xmlException("Parser.parseInput", "wrong attribute format");
                    }
                    break;

                case 14:
                    if (c == '\"' || c == '\'') {
                        // The opening quote is remembered, so only the same kind ends the value in
                        // state 15 and the other kind may appear inside it.
                        quote = c;
                        state = 15;
                    } else if (Character.isWhitespace(c) == false) {
                        throw new xmlException("Parser.parseInput", "wrong attribute format");
                    }
                    break;

                case 15:
                    if (c == quote) {
                        // Decoded because setAttribute encodes again; a repeated attribute name
                        // replaces the earlier value.
                        node.setAttribute(attributeName, Coder.decode(out.toString()));
                        out = new StringBuffer();
                        state = 16;
                    } else {
                        out.append(c);
                    }
                    break;

                case 16:
                    if (c == '>') {
                        state = 8;
                    } else if (c == '/') {
                        state = 7;
                    } else if (!Character.isWhitespace(c)) {
                        // Any other non-whitespace character is pushed back as the start of the
                        // next attribute, so no whitespace is needed between a closing quote and
                        // the next name.
                        this.offset--;
                        state = 11;
                    }
                    break;

                case 17:
                    if (c == '<') {
                        // The '<' is already consumed here, so the name is read directly in state
                        // 4.
                        state = 4;
                    } else if (Character.isWhitespace(c) == false) {
                        throw new xmlException("Parser.parseInput", "document not wellformed");
                    }
                    break;

                default:
            }
        }

        if (state == -1) {
            return node;
        } else {
            throw new xmlException("Parser.parseInput", "missing document content");
        }
    }

}
