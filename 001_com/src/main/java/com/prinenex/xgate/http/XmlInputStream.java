/*
 * Passes bytes through from an underlying stream until the first top-level XML element has closed,
 * then reports end of stream. Each byte drives a small state machine over markup: processing
 * instructions, comments and "<!...>" declarations are skipped without counting, start tags raise
 * nestingLevel, and end tags and self-closing tags lower it. Once a start tag has been seen and
 * the level is back to zero, read returns -1, and the bulk read and skip, both built on the
 * single-byte read, stop there too. Mark and reset are refused.
 */
package com.prinenex.xgate.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
  this class takes as input a stream and produces an output
  stream that is the first top level element of the byte input.
*/

public class XmlInputStream extends InputStream {
    InputStream is;
    /**
     * Depth of open elements, raised on the character after '<' and lowered on the '>' of an end
     * tag or "/>".
     */
    int nestingLevel = 0;
    /**
     * Keeps the stream from ending before any element starts, when nestingLevel is still zero.
     */
    boolean seenTag = false;

    public XmlInputStream(InputStream is) {
        this.is=is;
    }

    public int available() throws IOException {
        return is.available();
    }

    public void close() throws IOException {
        is.close();
    }

    public void mark(int readlimit) {
        throw new RuntimeException("mark/reset not supported!");
    }

    public boolean markSupported() {
        return false;
    }

    public int read() throws IOException {
        // For "<a><b/></a>" the level goes 1, 2, 1, 0, and the read after the final '>' returns
        // -1; a leading "<?xml ...?>" and whitespace pass through without ending the stream.
        if (seenTag && nestingLevel <= 0)
            return -1;
        try {
            // Each byte is classified by the current state and then returned unchanged, so the
            // caller sees exactly the input bytes up to the cut.
            int c = is.read();
            switch (xmlState) {
            case SCAN_STATE:
                switch (c) {
                case '<':
                    // Falls through to the default break; nothing else happens on '<'.
                    xmlState = SAW_LT_STATE;
                default:
                    break;
                }
                break;
            case SAW_LT_STATE:  // after seeing a '<'
                switch (c) {
                case '?':
                    xmlState = IN_PI_STATE;
                    break;
                case '!':
                    xmlState = SAW_LT_BANG_STATE;
                    break;
                case '/':
                    xmlState = IN_END_TAG_STATE;
                    break;
                // Any other character after '<' begins a start tag, counted at once, before the
                // tag's name is read.
                default:
                    xmlState = IN_TAG_STATE;
                    nestingLevel++;
                    seenTag = true;
                    break;
                }
                break;
            case SAW_LT_BANG_STATE:
                switch (c) {
                case '-':
                    xmlState = IN_COMMENT_STATE;
                    break;
                default:
                    // Declarations such as "<!DOCTYPE ...>" are skipped up to the first '>'.
                    xmlState = IN_COMMAND_STATE;
                    break;
                }
                break;
            case IN_COMMAND_STATE: // inside '<!...>'
                switch (c) {
                case '>':
                    xmlState = SCAN_STATE;
                default:
                    break;
                }
                break;
            case IN_PI_STATE: // inside '<?...?>'
                switch (c) {
                case '?':
                    xmlState = END_PI_STATE;
                default:
                    break;
                }
                break;
            case END_PI_STATE: // immediately after seeing '?'
                switch (c) {
                case '>':
                    xmlState = SCAN_STATE;
                    break;
                default:
                    break;
                }
                break;
            case START_COMMENT_STATE:
                switch (c) {
                case '-':
                    xmlState = IN_COMMENT_STATE;
                    break;
                default:
                    xmlState = IN_COMMAND_STATE;
                    break;
                }
                break;
            case IN_COMMENT_STATE:
                switch (c) {
                case '-':
                    xmlState = END_COMMENT_1_STATE;
                    break;
                default:
                    break;
                }
                break;
            case END_COMMENT_1_STATE:
                switch (c) {
                case '-':
                    xmlState = END_COMMENT_2_STATE;
                    break;
                default:
                    xmlState = IN_COMMENT_STATE;
                    break;
                }
                break;
            // After "--", a '>' ends the comment and further '-' characters keep waiting, so
            // "--->" also closes it.
            case END_COMMENT_2_STATE:
                switch (c) {
                case '>':
                    xmlState = SCAN_STATE;
                    break;
                case '-':
                    break;
                default:
                    xmlState = IN_COMMENT_STATE;
                    break;
                }
                break;
            case IN_TAG_STATE:
                switch (c) {
                // Text inside double quotes is skipped so that a '/' or '>' in an attribute value
                // does not end the tag.
                case '"':
                    xmlState = TAG_QUOTE_STATE;
                    break;
                case '/':
                    // If the next character is not '>', the tag goes back to IN_TAG_STATE, so a
                    // '/' elsewhere in a tag does not count as self-closing.
                    xmlState = CHILDLESS_TAG_STATE;
                    break;
                case '>':
                    xmlState = SCAN_STATE;
                    seenTag = true;
                    break;
                default:
                    break;
                }
                break;
            case TAG_QUOTE_STATE:
                switch (c) {
                case '"':
                    xmlState = IN_TAG_STATE;
                    break;
                default:
                    break;
                }
                break;
            case IN_END_TAG_STATE:
                switch (c) {
                case '>':
                    xmlState = SCAN_STATE;
                    // An end tag lowers the level only on its closing '>'.
                    nestingLevel--;
                    break;
                default:
                    break;
                }
                break;
            case CHILDLESS_TAG_STATE:
                switch (c) {
                case '>':
                    xmlState = SCAN_STATE;
                    // "<b/>" was counted up at its first character and is counted down here, a net
                    // change of zero.
                    nestingLevel--;
                    break;
                default:
                    xmlState = IN_TAG_STATE;
                    break;
                }
                break;
            default:
                throw new RuntimeException("Unknown State: " + xmlState);
            }
            return c;
        }
        catch (IOException e) {
            throw e;
        }
    }

    public int read(byte[] b) throws IOException {
        return read(b,0,b.length);
    }

    public int read(byte[] b, int off, int length) throws IOException {
        int count = 0;
        // Fills the buffer one byte at a time and stops early at the cut; it returns -1 when no
        // byte was read, which also happens when length is 0.
        for (int i = off; i < off + length; ++i) {
            int c = read();
            if (c == -1)
                break;
            else {
                b[i] = (byte) c;
                ++count;
            }
        }
        if (count==0)
            return -1;
        else
            return count;
    }

    public void reset() throws IOException {
        throw new RuntimeException("mark/reset not supported!");
    }

    public long skip(long n) throws IOException {
        // Returns how many bytes were actually consumed, which is fewer than n if the element ends
        // first.
        for (long i = 0; i < n; i++) {
            if (read() == -1)
                return i;
        }
        return n;
    }

    /**
     * Every stream starts scanning outside markup.
     */
    int xmlState = SCAN_STATE;
    static final int SCAN_STATE = 1;
    static final int SAW_LT_STATE = 2;
    static final int IN_PI_STATE = 3;
    static final int END_PI_STATE = 4;
    static final int SAW_LT_BANG_STATE = 5;
    static final int IN_COMMAND_STATE = 6;
    static final int START_COMMENT_STATE = 7;
    static final int IN_COMMENT_STATE = 8;
    static final int END_COMMENT_1_STATE = 9;
    static final int END_COMMENT_2_STATE = 10;
    static final int IN_TAG_STATE = 11;
    static final int TAG_QUOTE_STATE = 12;
    static final int IN_END_TAG_STATE = 13;
    static final int CHILDLESS_TAG_STATE = 14;


    /**
     * Reads stdin through the filter and echoes each line with a ": " prefix, stopping once the
     * first top-level element closes.
     */
    public static void main(String[] args) {
        try {
            InputStream is = new XmlInputStream(System.in);
            BufferedReader b1= new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = b1.readLine()) != null) {
                System.out.println(": " + line);
            }
        }
        catch (Throwable t1) {
            t1.printStackTrace();
        }
    }
}
