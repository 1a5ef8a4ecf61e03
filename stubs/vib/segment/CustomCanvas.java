// Stand-in for VIB's vib.segment.CustomCanvas, which no registry here serves: FNTDdisplay only
// declares a field of this type, so the class is empty.
package vib.segment;

public class CustomCanvas {
}
