/*
 * Feedback of type DIDDELETE for an item, optionally tied to an iterator id, which toJSONObject
 * names "diddelete" on the wire.
 */
package com.garnotra.client.core.feedbacks;

public class DeleteFeedback extends Feedback {
    private static final long serialVersionUID = 2741538619445780628L;

    public DeleteFeedback(long itemId) {
        super(itemId);
    }

    public DeleteFeedback(long itemId, String iteratorId) {
        super(itemId, iteratorId);
    }

    @Override
    public Feedback.Type getType() {
        return Feedback.Type.DIDDELETE;
    }
}
