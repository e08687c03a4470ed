package com.ixnovio.canwenetwork.model;

/**
 * A kind of connect message: the label shown in the chooser and the template text, which may
 * hold {recipient_name}.
 */
public class MessageType {

    private String mLabel;
    private String mMessage;

    public MessageType(String label, String message) {
        mLabel = label;
        // Both are kept as given. Any {recipient_name} in the message is left for the caller to
        // fill.
        mMessage = message;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getMessage() {
        return mMessage;
    }
}
