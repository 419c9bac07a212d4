// Stand-in for com.github.mikephil.charting.components.Legend (MPAndroidChart), which is not
// available to this build. The app only switches it off; the BarChart stand-in draws no legend.
package com.github.mikephil.charting.components;

/**
 * Keeps no legend entries or position settings, unlike the library's Legend.
 */
public class Legend extends ComponentBase {

    public Legend() {
    }
}
