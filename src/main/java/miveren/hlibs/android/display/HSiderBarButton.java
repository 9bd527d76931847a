/*
 * A compound button that inflates its own layout into itself. When built from XML, it fills its
 * icon and label from the app-namespace src and text resource attributes.
 */
package miveren.hlibs.android.display;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import miveren.hlibs.R;

public class HSiderBarButton extends LinearLayout {

    public HSiderBarButton(Context context) {
        super(context);
        initLayout();
    }

    public HSiderBarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
        // Both attributes default to -1 when absent, and that part is then left as it is.
        int iconId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "src", -1);
        int textId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "text", -1);
        // These views exist only after initLayout has inflated the layout, so the lookups must
        // follow it.
        ImageView icon = findViewById(R.id.imageViewIcon);
        TextView label = findViewById(R.id.textView);
        // Only a resource reference is read here; literal text in the attribute leaves -1.
        if (textId != -1) label.setText(getContext().getString(textId));
        if (iconId != -1) icon.setImageResource(iconId);
    }

    private void initLayout() {
        inflate(getContext(), R.layout.hsiderbarbutton, this);
    }
}
