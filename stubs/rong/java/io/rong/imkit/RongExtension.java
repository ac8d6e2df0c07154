// Stand-in for the RongCloud IM kit's RongExtension: the input bar of a conversation (text input, send
// button, "+" panel with the plugins of the registered extension modules). The hosting fragment calls
// setFragment and setConversation, and passes its onActivityResult on so that a plugin started with
// startActivityForPluginResult gets its result. Send posts a TextMessage (with the mentioned users)
// through RongIM; typing "@" asks RongMentionManager's listener.
package io.rong.imkit;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import io.rong.imkit.mention.RongMentionManager;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.model.Conversation.ConversationType;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

/**
 * Builds only a text field, a send button and a plain row of plugin entries. The kit's emoticon
 * board, voice input and menu bar are not built.
 */
public class RongExtension extends LinearLayout {
    private final EditText input;
    private final LinearLayout pluginPanel;
    private Fragment fragment;
    private ConversationType conversationType;
    private String targetId;
    private IPluginModule pendingPlugin;
    private int pendingRequestCode;

    public RongExtension(Context context) { this(context, null); }

    public RongExtension(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        input = new EditText(context);
        bar.addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        pluginPanel = new LinearLayout(context);
        pluginPanel.setVisibility(GONE);
        Button plus = new Button(context);
        plus.setText("+");
        plus.setOnClickListener(v -> pluginPanel.setVisibility(pluginPanel.getVisibility() == VISIBLE ? GONE : VISIBLE));
        bar.addView(plus);
        Button send = new Button(context);
        send.setText(R.string.rc_send);
        send.setOnClickListener(v -> sendText());
        bar.addView(send);
        addView(bar);
        addView(pluginPanel);
    }

    public void setFragment(Fragment fragment) { this.fragment = fragment; }

    /** Binds the bar to a conversation and lays out the "+" panel for its type. */
    public void setConversation(ConversationType conversationType, String targetId) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        RongMentionManager.getInstance().attach(this);
        pluginPanel.removeAllViews();
        Context context = getContext();
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        for (DefaultExtensionModule module : RongExtensionManager.getInstance().getExtensionModules()) {
            for (IPluginModule plugin : module.getPluginModules(conversationType)) {
                TextView item = new TextView(context);
                item.setText(plugin.obtainTitle(context));
                Drawable icon = plugin.obtainDrawable(context);
                if (icon != null) {
                    icon.setBounds(0, 0, size, size);
                    item.setCompoundDrawables(null, icon, null, null);
                }
                item.setOnClickListener(v -> {
                    if (fragment != null) plugin.onClick(fragment, this);
                });
                pluginPanel.addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
        }
    }

    public ConversationType getConversationType() { return conversationType; }
    public String getTargetId() { return targetId; }
    public EditText getInputEditText() { return input; }

    public void collapseExtension() {
        pluginPanel.setVisibility(GONE);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    /**
     * The request code reaches the fragment unchanged, and only the latest plugin is remembered,
     * so a second call before the first result arrives replaces the first. The kit instead packs
     * the plugin's position into the bits above the low eight bits of the code and hands the
     * plugin only those low bits back.
     */
    public void startActivityForPluginResult(Intent intent, int requestCode, IPluginModule plugin) {
        pendingPlugin = plugin;
        pendingRequestCode = requestCode;
        fragment.startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        IPluginModule plugin = pendingPlugin;
        if (plugin == null || requestCode != pendingRequestCode) return;
        pendingPlugin = null;
        plugin.onActivityResult(requestCode, resultCode, data);
    }

    private void sendText() {
        String text = input.getText().toString();
        if (text.trim().isEmpty() || targetId == null) return;
        TextMessage content = TextMessage.obtain(text);
        content.setMentionedUserIds(RongMentionManager.getInstance().takeMentionedUserIds());
        RongIM.getInstance().sendMessage(Message.obtain(targetId, conversationType, content), null, null, null);
        input.setText("");
    }
}
