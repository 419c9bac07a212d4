/*
 * Formats bar chart values either as durations in seconds or as byte sizes, chosen by unitType.
 * Stacked bar entries can be labelled only at their top segment. In that case the label shows the
 * whole bar's total. Whether a label is drawn at all is decided by the format reference becoming
 * null.
 */
package com.jalvovan.fonebalance.chart;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.FormattedStringCache;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

public class ValueUnitFormatter implements ValueFormatter {

    /**
     * Both cache fields are built from the same number pattern in the constructor.
     */
    private FormattedStringCache.PrimIntFloat valueFormat;

    private FormattedStringCache.PrimIntFloat highlightFormat;

    private String suffix;

    /**
     * A value of 1 means the value is in seconds. Any other value means bytes.
     */
    private int unitType;

    private boolean disableHighlightFormat;

    public ValueUnitFormatter(boolean disableHighlightFormat, String suffix, int digitsAfterDecimal, int unitType) {
        this.unitType = unitType;
        this.disableHighlightFormat = disableHighlightFormat;
        this.suffix = suffix;

        // A digitsAfterDecimal of 2 builds ".00", giving "###,###,###,##0.00". A value of 0 or
        // less adds no fraction part.
        StringBuffer tailNumberPart = new StringBuffer();
        for (int i = 0; i < digitsAfterDecimal; i++) {
            if (i == 0) {
                tailNumberPart.append(".");
            }
            tailNumberPart.append("0");
        }
        valueFormat = new FormattedStringCache.PrimIntFloat(new DecimalFormat("###,###,###,##0"+tailNumberPart.toString()));
        highlightFormat =  new FormattedStringCache.PrimIntFloat(new DecimalFormat("###,###,###,##0"+tailNumberPart.toString()));
    }


    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {

        FormattedStringCache.PrimIntFloat format = valueFormat;
        // This local shadows the suffix field and holds the unit for the under-1024 byte case.
        String suffix = "";

        // When the entry's getYVals() array is non-null, only a value equal to its last element gets a
        // label, and that value is replaced by getY(). Every other value prints "".
        if(!disableHighlightFormat) {
            if (entry instanceof BarEntry) {
                BarEntry barEntry = ((BarEntry) entry);
                float[] vals = barEntry.getYVals();

                if (vals != null) {

                    // find out if we are on top of the stack
                    if (vals[vals.length - 1] == value) {
                        format = highlightFormat;
                        value = barEntry.getY();
                    } else {
                        format = null; // null means no value is drawn for this entry
                    }
                }
            }
        }

        if (format == null) return "";
        String formattedValue = "";

        // The value is read as seconds. For example, 45 gives "45.00 sec", 90 gives "1.50 min" and
        // 7200 gives "2.00 hrs". Anything below 1 gives an empty label.
        if (unitType== 1) {
            if (value < 1) {
                return "";
            } else if (value < 60) {
                return String.format("%.2f sec", value);
            } else if (value < 3600) {
                return String.format("%.2f min", value /60);
            } else if (value >= 3600) {
                return String.format("%.2f hrs", value/3600);
            } else {
                return format.getFormattedValue(value, dataSetIndex) + this.suffix;
            }
        } else {
            // Byte values below 1 are left unlabelled, and values from 1 to 1023 print whole with
            // a B unit.
            if (value < 1) {
                return "";
            } else if (value < 1024) {
                suffix = " B";
                formattedValue = String.format("%.0f %s", value, suffix);
            } else {
                // For 2,621,440, exp is 2, so the letter is "M" and 2.5 prints as "2.50 MB".
                int exp = (int) (Math.log(value) / Math.log(1024));
                String pre = "" + "KMGTPE".charAt(exp-1);
                formattedValue = String.format("%.2f %sB", value / Math.pow(1024, exp), pre);
            }
            return formattedValue;
        }
    }

}
