// A small stand-in for the html-textview library's HtmlResImageGetter, which can't be had here.
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

/**
 * Takes each image named in the HTML from the app's drawables, by its name without the extension;
 * an unknown name gives an empty drawable so the text still shows.
 */
public class HtmlResImageGetter implements Html.ImageGetter {

    private final TextView textView;

    public HtmlResImageGetter(TextView textView) {
        this.textView = textView;
    }

    @Override
    public Drawable getDrawable(String source) {
        Context context = textView.getContext();
        String name = source == null ? "" : source;
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot > 0) name = name.substring(0, dot);
        int id = name.length() == 0 ? 0
                : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        Drawable drawable = id == 0 ? null : context.getResources().getDrawable(id, context.getTheme());
        if (drawable == null) {
            drawable = new ColorDrawable(Color.TRANSPARENT);
            drawable.setBounds(0, 0, 0, 0);
        } else {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        return drawable;
    }
}
