// Stand-in for toan.android.floatingactionmenu.FloatingActionsMenu (floatingactionmenu library),
// which is not available to this build. A small working menu: a vertical column of the buttons
// given to it (in XML or by addView) above its own main button. Tapping the main button expands
// the menu (the other buttons are shown) or collapses it (they are hidden). It starts collapsed.
package toan.android.floatingactionmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class FloatingActionsMenu extends LinearLayout {

    private final FloatingActionButton mainButton;

    private boolean expanded;

    public FloatingActionsMenu(Context context) {
        this(context, null);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        mainButton = new FloatingActionButton(context);
        // Only a content description: the library's main button draws a plus icon that rotates as
        // the menu opens.
        mainButton.setContentDescription("+");
        mainButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        addView(mainButton);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // buttons from XML are added after the main button; it goes back to the bottom
        removeView(mainButton);
        addView(mainButton);
        showButtons();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (mainButton != null && child != mainButton) {
            child.setVisibility(expanded ? VISIBLE : GONE);
        }
    }

    public void expand() {
        if (!expanded) {
            expanded = true;
            showButtons();
        }
    }

    public void collapse() {
        if (expanded) {
            expanded = false;
            showButtons();
        }
    }

    public void toggle() {
        if (expanded) {
            collapse();
        } else {
            expand();
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Buttons are shown and hidden at once through VISIBLE and GONE, where the library animates
     * them in and out.
     */
    private void showButtons() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mainButton) {
                child.setVisibility(expanded ? VISIBLE : GONE);
            }
        }
    }
}
