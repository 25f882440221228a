/*
 * Stand-in for DialogX's IOSStyle module (com.kongzue.dialogx.style:DialogXIOSStyle), which Maven
 * Central does not serve. It keeps the Material layouts of the served DialogX core; only the
 * member the app calls, style(), is here.
 */
package com.kongzue.dialogx.style;

public class IOSStyle extends MaterialStyle {

    public static IOSStyle style() {
        return new IOSStyle();
    }
}
