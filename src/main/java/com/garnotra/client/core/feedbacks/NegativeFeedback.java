/*
 * Feedback of type NEGATIVE for an item, optionally tied to an iterator id, which toJSONObject
 * names "negative" on the wire.
 */
package com.garnotra.client.core.feedbacks;

public class NegativeFeedback extends Feedback {
    private static final long serialVersionUID = -7016243642040844491L;

    public NegativeFeedback(long itemId) {
        super(itemId);
    }

    public NegativeFeedback(long itemId, String iteratorId) {
        super(itemId, iteratorId);
    }

    @Override
    public Feedback.Type getType() {
        return Feedback.Type.NEGATIVE;
    }
}
