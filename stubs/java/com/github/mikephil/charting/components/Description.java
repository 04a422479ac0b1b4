// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Description
// (MPAndroidChart is not served on Maven Central). The stand-in's charts have no description text,
// so there is only the switch.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
