/*
 * Extends the platform's multi-token autocomplete field with optional drag and drop between two
 * such fields. enableDrag installs two listeners. A long press starts a drag that carries the
 * field's trimmed text as plain clip data, with the source view as local state. A drop from a
 * different field of this class appends the source's text after a comma separator and then empties
 * the source.
 */
package com.dalvavik.mynotes.ui.view.chips;

import android.content.ClipData;
import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;

/**
 * A recipients field: plain RFC 822 text, "Name" &lt;address&gt;, ... that Address.parse reads,
 * with suggestions; once drag is enabled, a long press drags the field's addresses into another
 * recipients field.
 */
public class RecipientEditTextView extends MultiAutoCompleteTextView {

    public RecipientEditTextView(Context context) {
        super(context);
    }

    public RecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecipientEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The drop is handled by the receiving view's listener, so the target field needs this call as
     * well as the source.
     */
    public void enableDrag() {
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String text = getText().toString().trim();
                // A blank field returns false, so the long press is not consumed and no empty drag
                // starts.
                if (text.length() == 0) {
                    return false;
                }
                return startDrag(ClipData.newPlainText("recipients", text), new DragShadowBuilder(v), v, 0);
            }
        });
        setOnDragListener(new OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                // Only drops whose local state is another field of this class move text, and a
                // drop on the starting field changes nothing. Returning true for every event, the
                // drag-started one included, keeps this view receiving that drag's later events.
                if (event.getAction() == DragEvent.ACTION_DROP && event.getLocalState() instanceof RecipientEditTextView
                        && event.getLocalState() != v) {
                    RecipientEditTextView source = (RecipientEditTextView) event.getLocalState();
                    String text = getText().toString().trim();
                    // Example: "a@b" becomes "a@b, " before the append, while empty text or text
                    // already ending in a comma is kept as is.
                    setText(text.length() == 0 || text.endsWith(",") ? text : text + ", ");
                    append(source.getText().toString().trim());
                    source.setText("");
                }
                return true;
            }
        });
    }
}
