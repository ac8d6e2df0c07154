// Stand-in for the RongCloud IM kit's RongMentionManager: typing "@" in an input bar asks the app's
// listener (true: the app shows its own member choice); mentionMember puts the member's name into the
// input bar in place of that "@" and remembers the member for the text message sent next.
package io.rong.imkit.mention;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.RongExtension;
import io.rong.imlib.model.Conversation.ConversationType;
import io.rong.imlib.model.UserInfo;

public class RongMentionManager {
    public interface IMentionedInputListener {
        boolean onMentionedInput(ConversationType conversationType, String targetId);
    }

    private static final RongMentionManager INSTANCE = new RongMentionManager();
    private IMentionedInputListener listener;
    private WeakReference<RongExtension> extension = new WeakReference<>(null);
    private final List<String> mentioned = new ArrayList<>();

    public static RongMentionManager getInstance() { return INSTANCE; }
    public void setMentionedInputListener(IMentionedInputListener listener) { this.listener = listener; }

    public void mentionMember(UserInfo userInfo) {
        RongExtension bar = extension.get();
        if (bar == null || userInfo == null) return;
        EditText input = bar.getInputEditText();
        Editable text = input.getText();
        int at = input.getSelectionStart() < 0 ? text.length() : input.getSelectionStart();
        if (at > 0 && text.charAt(at - 1) == '@') {
            text.delete(at - 1, at);
            at--;
        }
        String name = userInfo.getName() + " ";
        text.insert(at, name);
        input.setSelection(at + name.length());
        mentioned.add(userInfo.getUserId());
    }

    /** Makes this input bar the one mentions go to. */
    public void attach(RongExtension bar) {
        if (extension.get() == bar) return;
        extension = new WeakReference<>(bar);
        mentioned.clear();
        bar.getInputEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count > 0 && s.charAt(start + count - 1) == '@' && listener != null) {
                    listener.onMentionedInput(bar.getConversationType(), bar.getTargetId());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /** The users mentioned since the last call. */
    public List<String> takeMentionedUserIds() { List<String> ids = new ArrayList<>(mentioned); mentioned.clear(); return ids; }
}
