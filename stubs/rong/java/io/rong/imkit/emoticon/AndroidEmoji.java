// Stand-in for the RongCloud IM kit's AndroidEmoji: the kit swapped emoji characters for image spans;
// here the system font draws them, so the text is left as it is.
package io.rong.imkit.emoticon;

import android.text.Spannable;

public class AndroidEmoji {
    public static Spannable ensure(Spannable spannable) { return spannable; }
}
