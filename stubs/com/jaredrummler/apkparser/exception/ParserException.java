// Stand-in for com.jaredrummler apk-parser (not served by any registry): the unchecked error for a
// manifest that could not be read or parsed.
package com.jaredrummler.apkparser.exception;

public class ParserException extends RuntimeException {

    public ParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
