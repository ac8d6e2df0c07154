// Stand-in for the RongCloud IM SDK's RecallNotificationMessage: what a recalled message becomes.
package io.rong.message;

import io.rong.imlib.MessageTag;

@MessageTag(value = "RC:RecallNtf", flag = MessageTag.ISPERSISTED)
public class RecallNotificationMessage extends NotificationMessage {
    private final String operatorId;
    private final long recallTime;
    private final String originalObjectName;

    public RecallNotificationMessage(String operatorId, long recallTime, String originalObjectName) {
        this.operatorId = operatorId;
        this.recallTime = recallTime;
        this.originalObjectName = originalObjectName;
    }

    public String getOperatorId() { return operatorId; }
    public long getRecallTime() { return recallTime; }
    public String getOriginalObjectName() { return originalObjectName; }
}
