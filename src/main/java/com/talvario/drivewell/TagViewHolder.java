/*
 * Holds the row's text view for EnableTagScanAdapter so that recycled rows skip findViewById.
 */
package com.talvario.drivewell;

import android.widget.TextView;

final class TagViewHolder {
	TextView macView;
}
