// Stand-in for the RongCloud IM kit's AutoRefreshListView: the message list; Mode says at which end a
// history load adds messages.
package io.rong.imkit.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class AutoRefreshListView extends ListView {
    public enum Mode { START, END }

    public AutoRefreshListView(Context context) { super(context); }
    public AutoRefreshListView(Context context, AttributeSet attrs) { super(context, attrs); }
}
