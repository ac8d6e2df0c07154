/*
 * Shows a full-width, centered consent dialog with agree and cancel buttons. Its message text
 * carries two clickable regions, and each one opens a web page in WebViewActivity. The dialog
 * holds its Context weakly and reads it back whenever a link is clicked or drawn. A click on agree
 * or cancel dismisses the dialog once and reports the choice to the registered
 * OnAlertClickListener as true or false.
 */
package com.dratevio.school.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.dratevio.school.R;
import com.dratevio.school.common.web.WebViewActivity;
import com.dratevio.school.common.web.WebViewParameter;

import java.lang.ref.WeakReference;

public class PrivacyPolicyDialog extends Dialog implements View.OnClickListener {
    /**
     * Held weakly so the dialog alone does not keep the caller's Context alive. The link handlers
     * call get() each time they need it, and that returns null once the Context has been
     * collected.
     */
    private WeakReference<Context> contextRef;
    private TextView tv_1;
    private TextView tv_cancel;
    private TextView tv_agree;
    private OnAlertClickListener listener;
    /**
     * Set by the first agree or cancel click so that any later click returns without dismissing
     * again or calling the listener a second time.
     */
    private boolean isDismissed = false;

    public PrivacyPolicyDialog(Context context) {
        super(context, R.style.MyDialogStyle);
        contextRef = new WeakReference<>(context);
        createView();
    }

    private void createView() {
        setContentView(R.layout.fragment_privacy_policy);
        Window dialogWindow = this.getWindow();
        // Removing the decor padding lets the MATCH_PARENT width set below reach the window edges.
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(lp);

        lp.gravity = Gravity.CENTER;
        dialogWindow.getDecorView().setBackgroundColor(Color.TRANSPARENT);
        tv_agree = (TextView) findViewById(R.id.tv_agree);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_1 = (TextView) findViewById(R.id.tv_1);

        tv_agree.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);
        // This plain text is replaced by the spannable copy set at the end of the method, which
        // carries the two links.
        tv_1.setText("感谢您选择校内 School APP!我们非常重视您的个人信息和隐私保护。为了更好地保障您的个人权益，在您使用我们的产品前，请务必审慎阅读《隐私政策》和《用户协议》内的所有条款，尤其是:1.我们对您的个人信息的收集/保存/使用/对外提供/保护等规则条款，以及您的用户权利等条款; 2. 约定我们的限制责任、免责条款; 如您对以上协议有任何疑问，可通过办公电话：000-00000000或者电子邮箱：contact@mail.example与我们联系。如您同意以上协议内容，请点击\"同意并继续”，开始使用我们的产品和服务!");
        //1.先声明一个字符串
        SpannableStringBuilder style = new SpannableStringBuilder();

        //2.追加协议文本
        style.append("感谢您选择校内 School APP!我们非常重视您的个人信息和隐私保护。为了更好地保障您的个人权益，在您使用我们的产品前，请务必审慎阅读《隐私政策》和《用户协议》内的所有条款，尤其是:1.我们对您的个人信息的收集/保存/使用/对外提供/保护等规则条款，以及您的用户权利等条款; 2. 约定我们的限制责任、免责条款; 如您对以上协议有任何疑问，可通过办公电话：000-00000000或者电子邮箱：contact@mail.example与我们联系。如您同意以上协议内容，请点击\"同意并继续”，开始使用我们的产品和服务!");
        //3.给这个字符串设置具体样式
        style.setSpan(new ClickableSpan() {
            // This span covers indices 69 to 75 (end exclusive), which is exactly 《隐私政策》 in the
            // appended text. Any edit to the text before that point shifts the title, so both span
            // ranges must be recounted.
            @Override
            public void onClick(@NonNull View widget) {
                // The WebViewParameter is built below from this configured builder. The page opens
                // with its title shown, reload, a progress bar, history navigation and media
                // autoplay enabled.
                WebViewParameter.WebParameterBuilder builder = new WebViewParameter.WebParameterBuilder();
                builder.setUrl("https://portal.example/privacy-policy/home.html")
                        .setShowWebPageTitle(true)
                        .setReloadable(true)
                        .setAllowAutoStartPlayMedia(true)
                        .setShowProgress(true)
                        .setCanHistoryGoBackOrForward(true)
                        .setAllowAutoStartPlayMedia(true)
                        .build();
                WebViewParameter parameter = new WebViewParameter(builder);
                WebViewActivity.showActivity(contextRef.get(), parameter);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // Colors the link with colorAccent and clears the underline that
                // super.updateDrawState applies by default.
                ds.setColor(contextRef.get().getResources().getColor(R.color.colorAccent));
                ds.setUnderlineText(false);
            }
        }, 69, 75, 0);
        // The second link covers indices 76 to 82 (end exclusive), which is 《用户协议》. It opens a
        // different page with the same web options and the same styling.
        style.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                WebViewParameter.WebParameterBuilder builder = new WebViewParameter.WebParameterBuilder();
                builder.setUrl("https://portal.example/user-args/userarg-new.html")
                        .setShowWebPageTitle(true)
                        .setReloadable(true)
                        .setAllowAutoStartPlayMedia(true)
                        .setShowProgress(true)
                        .setCanHistoryGoBackOrForward(true)
                        .setAllowAutoStartPlayMedia(true)
                        .build();
                WebViewParameter parameter = new WebViewParameter(builder);
                WebViewActivity.showActivity(contextRef.get(), parameter);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(contextRef.get().getResources().getColor(R.color.colorAccent));
                ds.setUnderlineText(false);
            }
        }, 76, 82, 0);
        //4. 监听点击动作，记得一定要添加以下Movement，不然点击是不会有反应的
        tv_1.setMovementMethod(LinkMovementMethod.getInstance());
        //5. 设置 富文本 和 背景色透明（否则点击时会有背景色，不好看）
        tv_1.setText(style, TextView.BufferType.SPANNABLE);
        tv_1.setHighlightColor(ContextCompat.getColor(contextRef.get(), R.color.transparent));
    }

    /**
     * 点击确认或取消监听器
     */
    public interface OnAlertClickListener {
        /**
         * Receives true for agree and false for cancel, and is called after the dialog has been
         * dismissed.
         */
        public void onAlertClick(boolean isSure);
    }

    public void setOnAlertClickListener(OnAlertClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (isDismissed) {
            return;
        }
        // With no listener set, both buttons are ignored and the dialog stays open, because
        // dismiss is reached only through the branches below.
        if (listener == null) {
            return;
        }

        int i = v.getId();
        if (R.id.tv_agree == i) {
            // The flag is set before dismiss and before the callback, so a click arriving during
            // either of them returns early.
            isDismissed = true;
            dismiss();
            listener.onAlertClick(true);
        } else if (R.id.tv_cancel == i) {
            isDismissed = true;
            dismiss();
            listener.onAlertClick(false);
        }
    }
}
