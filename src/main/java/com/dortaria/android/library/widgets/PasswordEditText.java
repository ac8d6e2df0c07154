/*
 * An EditText that masks its text as a password and shows a trailing eye icon; tapping the icon
 * flips between masked and plain text and swaps the icon. Each constructor runs initAttrs, which
 * loads the two icons from XML attributes or the defaults, sizes them and shows the hide icon,
 * then init, which sets single-line password input. toggle and the setToggleDisplayDrawable
 * methods keep passwordVisible, the two drawables and the right compound drawable in step, and
 * onTouchEvent calls toggle when a tap lands on the icon.
 */
package com.dortaria.android.library.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.dratevio.school.utils.DensityUtils;

/**
 * 带密码是否可见切换按钮的EditText
 */
public class PasswordEditText extends AppCompatEditText {

    /**
     * Default icon edge in dp, converted to pixels by DensityUtils.dp2px and used for both width
     * and height unless the iconWidth or iconHeight attributes override it.
     */
    private static final int DEFAULT_SIZE_DP = 18;
    private static final int DEFAULT_SHOW_ICON = R.mipmap.icon_yanjing_2;//密码可见
    private static final int DEFAULT_HIDE_ICON = R.mipmap.icon_yanjing_1;//密码不可见
    //密码是否可见标记
    private boolean passwordVisible;

    private Drawable showDrawable;
    private Drawable hideDrawable;

    public PasswordEditText(Context context) {
        super(context);
        initAttrs(context, null);
        init();
    }

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        init();
    }

    public PasswordEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(context, attrs);
        init();
    }

    /**
     * 初始化设置
     */
    private void initAttrs(Context context, AttributeSet attrs) {
        int widthDefault = DensityUtils.dp2px(context, DEFAULT_SIZE_DP);
        int heightDefault = widthDefault;
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PasswordEditText);
            int accessibleId = typedArray.getResourceId(R.styleable.PasswordEditText_showIcon, DEFAULT_SHOW_ICON);
            int disabledId = typedArray.getResourceId(R.styleable.PasswordEditText_hideIcon, DEFAULT_HIDE_ICON);
            // getDimension returns pixels as a float, which the int cast truncates.
            widthDefault = (int) typedArray.getDimension(R.styleable.PasswordEditText_iconWidth, widthDefault);
            heightDefault = (int) typedArray.getDimension(R.styleable.PasswordEditText_iconHeight, heightDefault);
            // The drawables are loaded here and attached once their bounds are set below.
            showDrawable = ContextCompat.getDrawable(context, accessibleId);
            hideDrawable = ContextCompat.getDrawable(context, disabledId);
            typedArray.recycle();
        } else {
            showDrawable = ContextCompat.getDrawable(context, DEFAULT_SHOW_ICON);
            hideDrawable = ContextCompat.getDrawable(context, DEFAULT_HIDE_ICON);
        }
        // setCompoundDrawables draws a drawable only within its bounds, so both icons get the same
        // size here before either is shown.
        if(showDrawable!=null) {
            showDrawable.setBounds(0, 0, widthDefault, heightDefault);
        }
        if(hideDrawable!=null) {
            hideDrawable.setBounds(0, 0, widthDefault, heightDefault);
        }
        // The text starts masked, so the hide icon fills the right slot; this runs before init
        // sets the password transformation.
        setCompoundDrawables(null, null, hideDrawable, null);
    }

    private void init() {
        setMaxLines(1);
        setEllipsize(TextUtils.TruncateAt.END);
        // The masking itself comes from the transformation method set below, which toggle later
        // replaces; the input type stays the password variation.
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        setGravity(Gravity.CENTER_VERTICAL);
        setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger lifting is examined; every other action goes straight to the superclass.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (getCompoundDrawables()[2] != null) {
                // The tap counts as on the icon when x lies between the start of the right padding
                // area, icon included, and the plain right padding; with width 400, padding right
                // 20 and total right padding 74 (20 plus 54 for the icon and its spacing) it
                // accepts 326 < x < 380.
                boolean isInnerWidth = (event.getX() > (getWidth() - getTotalPaddingRight())
                        && (event.getX() < ((getWidth() - getPaddingRight()))));
                if (isInnerWidth) {
                    try {
                        toggle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A tap elsewhere in the field makes it focusable, including in touch mode.
                    setFocusable();
                }
            }
        }
        // The event is passed on even after a toggle, so the normal EditText touch handling still
        // runs.
        return super.onTouchEvent(event);
    }

    private void setFocusable() {
        setFocusableInTouchMode(true);
        setFocusable(true);
    }

    /**
     * 设置显示隐藏的图片
     * @param accessibleIconResId   显示
     * @param disabledIconResId     隐藏
     * @param width 图片宽度
     * @param height 图片高度
     */
    public void setToggleDisplayDrawable(int accessibleIconResId, int disabledIconResId, int width, int height) {
        setToggleDisplayDrawable(ContextCompat.getDrawable(getContext(), accessibleIconResId), ContextCompat.getDrawable(getContext(), disabledIconResId), width, height);
    }

    /**
     * 设置显示隐藏的图片
     * @param showDrawable  显示
     * @param hideDrawable  隐藏
     * @param width 图片宽度
     * @param height 图片高度
     */
    public void setToggleDisplayDrawable(Drawable showDrawable, Drawable hideDrawable, int width, int height) {
        // Bounds and the shown icon change only when both drawables are non-null, yet the fields
        // are replaced in every case, so a null passed here is what the next toggle shows.
        if (showDrawable != null && hideDrawable != null) {
            showDrawable.setBounds(0, 0, width, height);
            hideDrawable.setBounds(0, 0, width, height);
            setCompoundDrawables(null, null, passwordVisible ? showDrawable : hideDrawable, null);
        }
        this.showDrawable = showDrawable;
        this.hideDrawable = hideDrawable;
    }

    /**
     * 设置显示隐藏的图片
     * @param showDrawable  显示
     * @param hideDrawable  隐藏
     */
    public void setToggleDisplayDrawable(Drawable showDrawable, Drawable hideDrawable) {
        // Sets no bounds, so these drawables must already have had setBounds called or they draw
        // at zero size.
        if (showDrawable != null && hideDrawable != null) {
            setCompoundDrawables(null, null, passwordVisible ? showDrawable : hideDrawable, null);
        }
        this.showDrawable = showDrawable;
        this.hideDrawable = hideDrawable;
    }

    /**
     * 切换
     */
    public void toggle() {
        // Flips the flag first, then shows the icon and transformation for the new state;
        // HideReturnsTransformationMethod leaves the typed characters unmasked.
        passwordVisible = !passwordVisible;
        //密码可见性转换
        if (passwordVisible) {
            setCompoundDrawables(null, null, showDrawable, null);
            setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            setCompoundDrawables(null, null, hideDrawable, null);
            setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

}
