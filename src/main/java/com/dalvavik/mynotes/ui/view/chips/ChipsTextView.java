/*
 * Builds the text as a comma-separated list with one ClickableSpan per address. A map from each
 * span back to its address sits beside it. LinkMovementMethod sends taps to the span's onClick.
 * onTouchEvent records the chip under each touch-down as pressed, so the long-click listener can
 * report that chip. setAddresses and setShowStatuses both rebuild everything through render.
 */
package com.dalvavik.mynotes.ui.view.chips;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalvavik.mynotes.R;
import com.dalvavik.mynotes.data.data.CalendarEntry;
import com.dalvavik.mynotes.data.data.MailAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Read-only addresses, one tappable chip each: the name, else the address, and with statuses on
 * an attendee's answer.
 */
public class ChipsTextView extends TextView {

    public interface OnAddressClickListener {
        void onAddressClicked(MailAddress address);

        void onAddressLongClicked(MailAddress address);
    }

    /**
     * Starts as an empty list, so setShowStatuses before setAddresses renders an empty text.
     */
    private List<? extends MailAddress> addresses = new ArrayList<MailAddress>();
    private OnAddressClickListener listener;
    private boolean showStatuses;
    /**
     * The chip under the last touch-down, or null when it missed every chip; a tap also sets it.
     */
    private MailAddress pressed;
    /**
     * Cleared on each render, because every render makes new span objects.
     */
    private final Map<ClickableSpan, MailAddress> chips = new HashMap<ClickableSpan, MailAddress>();

    public ChipsTextView(Context context) {
        super(context);
    }

    public ChipsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChipsTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAddresses(List<? extends MailAddress> addresses, OnAddressClickListener listener) {
        this.addresses = addresses;
        this.listener = listener;
        render();
    }

    public void setShowStatuses(boolean show) {
        showStatuses = show;
        render();
    }

    private void render() {
        SpannableStringBuilder text = new SpannableStringBuilder();
        // Indexed by an attendee's getStatus value. An empty entry shows no status at all.
        String[] statuses = getResources().getStringArray(R.array.invite_statuses);
        chips.clear();
        for (final MailAddress address : addresses) {
            if (text.length() != 0) {
                text.append(", ");
            }
            int start = text.length();
            // Uses the name when it is not null or empty, otherwise the address itself.
            text.append(!TextUtils.isEmpty(address.getName()) ? address.getName() : address.getMailAddress());
            if (showStatuses && address instanceof CalendarEntry.MailAddressStatus) {
                String status = statuses[((CalendarEntry.MailAddressStatus) address).getStatus()];
                if (status.length() != 0) {
                    text.append(" (").append(status).append(')');
                }
            }
            ClickableSpan chip = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    pressed = address;
                    if (listener != null) {
                        listener.onAddressClicked(address);
                    }
                }
            };
            chips.put(chip, address);
            // The span covers the label and its status but not the ", " separator, so taps on the
            // separator hit no chip.
            text.setSpan(chip, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(text);
        // ClickableSpan.onClick only fires with a movement method such as LinkMovementMethod in
        // place.
        setMovementMethod(LinkMovementMethod.getInstance());
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null && pressed != null) {
                    listener.onAddressLongClicked(pressed);
                }
                // When no chip was pressed it returns false, so the long press is not consumed.
                return pressed != null;
            }
        });
    }

    /** A touch names the chip under it, so that a long press reports that chip. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Maps the touch point to a character offset. A zero-width span query there finds the
            // chip at that offset, and the first one found is used.
            int offset = getOffsetForPosition(event.getX(), event.getY());
            ClickableSpan[] under = ((Spanned) getText()).getSpans(offset, offset, ClickableSpan.class);
            pressed = under.length != 0 ? chips.get(under[0]) : null;
        }
        // The event still goes to TextView, so the movement method and long-press detection keep
        // working.
        return super.onTouchEvent(event);
    }
}
