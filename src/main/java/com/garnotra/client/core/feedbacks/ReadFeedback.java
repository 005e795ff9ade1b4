package com.garnotra.client.core.feedbacks;

import java.util.Map;

public class ReadFeedback extends Feedback {

    private static final long serialVersionUID = -7253783008472678082L;

    /**
     * A constant to state that this ReadFeedback instance has no end time.
     *
     * When used, no end time param is sent.
     */
    public static final long NO_END_TIME = 0;


    private long mStartTime;
    private long mEndTime;

    public ReadFeedback(long itemId, String iteratorId, long startTime, long endTime) {
        super(itemId, iteratorId);
        mStartTime = startTime;
        mEndTime = endTime;
    }

    @Override
    public Map<String, Object> getParams() {
        // The parent builds a new map on each call, so entries added here don't leak between
        // calls.
        Map<String, Object> params = super.getParams();

        // add the start time param
        params.put("start", mStartTime);

        // add the end time param only if it has it.
        if (mEndTime != NO_END_TIME) {
            params.put("end", mEndTime);
        }

        return params;
    }

    @Override
    public Feedback.Type getType() {
        return Feedback.Type.DIDREAD;
    }
}
