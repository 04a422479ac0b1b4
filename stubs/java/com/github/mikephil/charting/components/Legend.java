// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Legend (MPAndroidChart is
// not served on Maven Central). The stand-in's charts draw no legend, so there is only the switch.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
