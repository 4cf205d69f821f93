/*
 * Converts HTML strings to styled text with Html.fromHtml, then postprocesses the result.
 * Postprocessing swaps every QuoteSpan for a StreamItemQuoteSpan that draws a configurable stripe,
 * and strips trailing newlines. The Context variant shows one placeholder drawable for every image
 * and reads the stripe settings from resources. The other variant uses a fixed gray stripe. Null
 * or empty input gives null.
 */
package com.calbevo.lib.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.QuoteSpan;

import com.calbevo.lib.R;

public class HtmlUtils {

    /**
     * Every img tag gets the same placeholder drawable, whatever its source.
     */
    public static Spanned fromHtml(Context context, String html) {
        Spanned spanned = null;
        if (!TextUtils.isEmpty(html)) {
            final Drawable mDefaultDrawable = context.getResources()
                                                     .getDrawable(R.drawable.ic_image_placeholder);
            // An image span sizes itself from its drawable's bounds, so the placeholder gets its
            // intrinsic size.
            mDefaultDrawable.setBounds(0, 
                                       0, 
                                       mDefaultDrawable.getIntrinsicWidth(), 
                                       mDefaultDrawable.getIntrinsicHeight());
            Html.ImageGetter imageGetter = new Html.ImageGetter() {

                @Override
                public Drawable getDrawable(String source) {
                    return mDefaultDrawable;
                }
            };
            spanned = Html.fromHtml(html, imageGetter, null);
            spanned = postprocess(context, spanned);
        }
        return spanned;
    }

    public static Spanned fromHtml(String html) {
        Spanned spanned = null;
        if (!TextUtils.isEmpty(html)) {
            spanned = Html.fromHtml(html);
            spanned = postprocess(spanned);
        }
        return spanned;
    }

    /* package */static Spanned postprocess(Spanned spanned) {
        // Gray stripe with a 4 px margin and 10 px width; the argument order is color, margin,
        // width.
        return postprocess(spanned, Color.parseColor("#6D6E71"), 4, 10);
    }

    /* package */static Spanned postprocess(Context context, Spanned spanned) {
        Resources res = context.getResources();
        int stripeColor = res.getColor(R.color.stream_item_stripe_color);
        int stripeWidth = res.getDimensionPixelSize(R.dimen.stream_item_stripe_width);
        int stripeMargin = res.getDimensionPixelSize(R.dimen.stream_item_stripe_margin);
        return postprocess(spanned, stripeColor, stripeMargin, stripeWidth);
    }

    /* package */static Spanned postprocess(Spanned spanned, int stripeColor,
                                            int stripeMargin,
                                            int stripeWidth) {
        if (spanned == null) {
            // nothing to do
        } else {
            int length = spanned.length();
            if (length != 0) {
                SpannableStringBuilder ssb;
                // An existing builder is edited in place, so the caller's object changes too; any
                // other Spanned is copied first.
                if (spanned instanceof SpannableStringBuilder) {
                    ssb = (SpannableStringBuilder)spanned;
                } else {
                    ssb = new SpannableStringBuilder(spanned);
                }

                QuoteSpan[] quoteSpans = ssb.getSpans(0, length, QuoteSpan.class);
                if (quoteSpans != null && quoteSpans.length != 0) {
                    for (int i = 0; i < quoteSpans.length; i++) {
                        // The replacement covers the same range with the same flags.
                        replaceSpan(ssb, quoteSpans[i], new StreamItemQuoteSpan(stripeColor,
                                                                                stripeWidth,
                                                                                stripeMargin));
                    }
                }

                // trim: remove '\n's from the end of the spannable
                int trim = length;
                // Walks back over trailing newlines: for "abc\n\n" trim ends at 3, giving a new
                // builder holding "abc" and its spans. Text of only newlines trims to empty; text
                // without one is returned uncopied.
                for (int i = ssb.length() - 1; i >= 0; i--) {
                    if (ssb.charAt(i) == '\n') {
                        trim = i;
                    } else {
                        break;
                    }
                }
                if (trim == length) {
                    spanned = ssb;
                } else {
                    spanned = new SpannableStringBuilder(ssb, 0, trim);
                }
            }
        }

        return spanned;
    }

    /**
     * Quote span whose stripe width and text indent are set separately.
     */
    public static class StreamItemQuoteSpan extends QuoteSpan {
        private final int mWidth;
        private final int mMargin;

        public StreamItemQuoteSpan(int stripeColor, int stripeWidth, int stripeMargin) {
            super(stripeColor);
            mWidth = stripeWidth;
            mMargin = stripeMargin;
        }

        @Override
        public void drawLeadingMargin(Canvas c, Paint p, int x, int dir,
                                      int top,
                                      int baseline,
                                      int bottom,
                                      CharSequence text,
                                      int start,
                                      int end,
                                      boolean first,
                                      Layout layout) {
            // The paint is shared with text drawing, so its style and color are saved here and
            // restored after the stripe.
            Paint.Style style = p.getStyle();
            int color = p.getColor();

            p.setStyle(Paint.Style.FILL);
            p.setColor(getColor());

            // dir is -1 in right-to-left paragraphs, so the stripe then extends leftwards from x.
            c.drawRect(x, top, x + dir * mWidth, bottom, p);

            p.setColor(color);
            p.setStyle(style);
        }

        @Override
        public int getLeadingMargin(boolean first) {
            // Same indent on every line of the quote, first or not.
            return mMargin;
        }
    }

    private static void replaceSpan(SpannableStringBuilder ssb,
                                    Object oldSpan,
                                    Object newSpan) {
        // The new span takes the old one's start, end and flags before the old one is removed,
        // while those positions can still be read.
        ssb.setSpan(newSpan, ssb.getSpanStart(oldSpan), ssb.getSpanEnd(oldSpan),
                    ssb.getSpanFlags(oldSpan));
        ssb.removeSpan(oldSpan);
    }
}
