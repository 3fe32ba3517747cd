// Stand-in for the QuickBlox SDK class QBResponseException.
package com.quickblox.core.exception;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QBResponseException extends Exception {
    private final List<String> errors;

    public QBResponseException(String error) {
        super(error);
        errors = Collections.singletonList(error);
    }

    public List<String> getErrors() {
        return new ArrayList<>(errors);
    }
}
