// Stand-in for JPush's JPushMessage: the result of one alias or tag operation, as the JPushInterface stand-in reports it
// (after a delete or clean there is no alias and there are no tags).
package cn.jpush.android.api;

import java.util.Collections;
import java.util.Set;

public class JPushMessage {
    private final int sequence, errorCode;

    public JPushMessage(int sequence, int errorCode) {
        this.sequence = sequence;
        this.errorCode = errorCode;
    }

    public int getSequence() {
        return sequence;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getAlias() {
        return null;
    }

    public Set<String> getTags() {
        return Collections.emptySet();
    }
}
