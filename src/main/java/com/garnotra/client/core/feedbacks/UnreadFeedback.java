/*
 * Feedback of type DIDUNREAD for an item, optionally tied to an iterator id, which toJSONObject
 * names "didunread" on the wire.
 */
package com.garnotra.client.core.feedbacks;

public class UnreadFeedback extends Feedback {
    private static final long serialVersionUID = 5229206009778418159L;

    public UnreadFeedback(long itemId) {
        super(itemId);
    }

    public UnreadFeedback(long itemId, String iteratorId) {
        super(itemId, iteratorId);
    }

    @Override
    public Feedback.Type getType() {
        return Feedback.Type.DIDUNREAD;
    }
}
