package com.daltetra.dip.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Custom line reader which reads lines separated by CR ('\r') and CRLF ("\r\n")
 * in addition to the regular LF ('\n') BufferedReader line separator.
 * It allows to:
 *   - emulate universal newline mode (where '\r', "\r\n" and '\n' are all line separators)
 *   - split lines of text given in old Mac OS Classic format, where CR were used as a newline terminator
 */
public class CRLineReader extends BufferedReader {
    private static final char LF = '\n';
    private static final char CR = '\r';

	private final int maxLineLength;
	private boolean startsWithCR = false;

    public CRLineReader(Reader reader, int maxLineLength) {
        super(reader);
        this.maxLineLength = maxLineLength;
    }

    /**
     * Leading CR/LF characters are skipped, so empty lines are never returned. A null result means
     * end of stream.
     */
    @Override
    public String readLine() throws IOException {
        StringBuilder retVal = new StringBuilder();
        startsWithCR = false;
		synchronized (lock) {
			int intch;
			boolean first = true; // Reading first non empty character
			while ((intch = super.read()) != -1) {
				if (intch != CR && intch != LF) {
					retVal.append((char) intch);
					break; // Got a non empty character, can now read up to next EOL
				}

				// startsWithCR stays true only while every skipped separator is CR. Once an LF is
				// seen, first is false and it stays false.
				startsWithCR = first && intch == CR;
				first &= startsWithCR;
			}

			// Marks before each read so a separator, or the character beyond maxLineLength, is
			// pushed back and begins the next call.
			while ((intch = markAndRead(1)) != -1) {
				if (intch != CR && intch != LF && retVal.length() < maxLineLength) {
					retVal.append((char) intch);
				} else {
					reset();
					break;
                }
            }
        }
        return retVal.length() == 0 ? null : retVal.toString();
    }

	private int markAndRead(int readAheadLimit) throws IOException {
		super.mark(readAheadLimit);
		return super.read();
	}

	public boolean startsWithCR() {
		return startsWithCR;
	}
}
