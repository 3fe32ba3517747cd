/*
 * Callback for taps and long presses on a list row, given its adapter position.
 */
package com.talnovik.introze.loginflow.countrypicker;

import android.view.View;

public interface ClickListener {

  void onClick(View view, int position);

  void onLongClick(View view, int position);

}
