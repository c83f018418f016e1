/*
 * Empty Xfermode subclass.
 */
package app.ui;

import android.graphics.Xfermode;

public final class EraserXfermode extends Xfermode {
}
