package com.mellelia.jackpot.web;

import android.view.View;

/**
 * Consumes long clicks, so the WebView shows no selection or context menu.
 */
class LongClickSuppressor implements View.OnLongClickListener {
    @Override
    public boolean onLongClick(View v) {
        return true;
    }
}
