/*
 * Holds the reader given at construction for later retrieval.
 */
package app.session;

import app.pdf.ScannerType;

public class ConnectionHolder {
    private final ScannerType reader;

    public ScannerType getReader() {
        return this.reader;
    }

    public ConnectionHolder(String service, ScannerType reader) {
        this.reader = reader;
    }
}
