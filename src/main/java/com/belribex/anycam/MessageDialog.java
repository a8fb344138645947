/*
 * Shows a dialog with a fixed style and layout, gives one container 5dp rounded corners, and shows
 * the message text or hides its text view.
 */
package com.belribex.anycam;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cameras.livephoto.R;

public final class MessageDialog extends Dialog {
  private Context dialogContext;
  private String message;

  public MessageDialog(Context cxt) {
    super(cxt, R.style.dr);
    this.dialogContext = cxt;
  }

  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.c0);
    ShapeBuilder.builder().fillColor("").cornerRadius(this.dialogContext, 5.0F).apply(findViewById(R.id.fx));
    TextView textView = (TextView) findViewById(R.id.bl);
    // TextUtils.isEmpty treats null and an empty string alike, so the text view is hidden in both
    // cases.
    if (!TextUtils.isEmpty(this.message)) {
      textView.setText(this.message);
    } else {
      textView.setVisibility(View.GONE);
    }
  }
}
