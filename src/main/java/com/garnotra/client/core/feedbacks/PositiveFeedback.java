/*
 * Feedback of type POSITIVE for an item, optionally tied to an iterator id, which toJSONObject
 * names "positive" on the wire.
 */
package com.garnotra.client.core.feedbacks;

public class PositiveFeedback extends Feedback {
    private static final long serialVersionUID = -8231290405235050507L;

    public PositiveFeedback(long itemId) {
        super(itemId);
    }

    public PositiveFeedback(long itemId, String iteratorId) {
        super(itemId, iteratorId);
    }

    @Override
    public Feedback.Type getType() {
        return Feedback.Type.POSITIVE;
    }
}
