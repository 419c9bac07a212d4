// Stand-in for com.github.mikephil.charting.formatter.FormattedStringCache (MPAndroidChart
// v3.0.0-beta1 only), which is not available to this build. Formats numbers with a
// java.text.Format and remembers the last text per key.
package com.github.mikephil.charting.formatter;

import java.text.Format;
import java.util.HashMap;
import java.util.Map;

public class FormattedStringCache {

    protected Format mFormat;

    public FormattedStringCache(Format format) {
        this.mFormat = format;
    }

    public Format getFormat() {
        return mFormat;
    }

    /** Keeps, per int key (e.g. a data set index), the last float value and its text. */
    public static class PrimIntFloat extends FormattedStringCache {

        private final Map<Integer, Float> values = new HashMap<Integer, Float>();

        private final Map<Integer, String> texts = new HashMap<Integer, String>();

        public PrimIntFloat(Format format) {
            super(format);
        }

        public String getFormattedValue(float value, int key) {
            Float last = values.get(key);
            if (last == null || Float.compare(last, value) != 0) {
                values.put(key, value);
                texts.put(key, mFormat.format(value));
            }
            return texts.get(key);
        }
    }
}
