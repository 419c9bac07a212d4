package com.jalvovan.fonebalance.chart;

public class MegabyteValueFormatter implements com.github.mikephil.charting.e.a_2 {

    @Override
    public int a() {
        return 0;
    }

    @Override
    public String a(float value, com.github.mikephil.charting.c.a_2 axis) {

        if (value == 0) {
            return "";
        }

        // Whole values print as integers ("3 MB"). Fractions above 4 are rounded ("5 MB" for 4.6),
        // and the rest keep two decimals ("2.50MB").
        return (value == (long) value ? String.valueOf((int)value)+" MB" : (value > 4 ? String.format("%.0f", value)+" MB" :  String.format("%.2f", value) + "MB"));
    }
}
