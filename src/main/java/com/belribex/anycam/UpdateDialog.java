/*
 * Shows an app-update prompt built from the cached update response: it styles the panel and
 * buttons, fills in the version, download size and description, and wires the buttons according to
 * the response's force-update value. If the response is missing, lacks "code", or has no
 * force-update value, onCreate stops after styling and the buttons get no listeners. Once the
 * buttons are wired, confirming dismisses the dialog and may start an APK download checked against
 * the response's MD5, and cancelling in mode "1" ends the process.
 */
package com.belribex.anycam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cameras.livephoto.R;
import com.belribex.anycam.entity.UpdateAppResult;

import java.io.File;
import java.text.DecimalFormat;

public final class UpdateDialog extends Dialog {
  /**
   * Optional text shown in place of the server description; onCreate reads it, so it must be set
   * before the dialog is first shown.
   */
  public String extraContent = null;
  Button cancelButton;
  Button okButton;
  TextView titleView;

  private Context dialogContext;


  public UpdateDialog(Context context) {
    super(context, R.style.dr);
    this.dialogContext = context;
  }

  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.cm);
    LinearLayout layout = (LinearLayout) findViewById(R.id.ft);
    this.okButton = (Button) findViewById(R.id.umeng_update_id_ok);
    this.cancelButton = (Button) findViewById(R.id.umeng_update_id_cancel);
    ShapeBuilder.builder().fillColor("").cornerRadius(dialogContext,  14.0F).apply(layout);
    ShapeBuilder.builder().cornerRadius(dialogContext,  50.0F).gradient(GradientDrawable.Orientation.LEFT_RIGHT, "", "").apply(this.okButton);
    ShapeBuilder.builder().fillColor("").cornerRadius(dialogContext,  50.0F).stroke(dialogContext,  1.0F, "").apply(this.cancelButton);


    this.titleView = (TextView) findViewById(R.id.ki);
    TextView contentView = (TextView) findViewById(R.id.umeng_update_content);

    AppInitializer.init(this.dialogContext);
    String updateResponse = AppInitializer.getResponse();
    // The "code" substring check guards parsing; any other response leaves the dialog with styling
    // only.
    if ((updateResponse != null) && (!"".equals(updateResponse)) && (updateResponse.contains("code"))) {
      final UpdateAppResult result = AdResponseParser.parseUpdateResult(updateResponse);
      String forceUpdate = result.getData().getForceUpdate();
      if ((forceUpdate == null) || ("".equals(forceUpdate))) {
        return;
      }
      String versionLine = this.dialogContext.getResources().getString(R.string.dj) + result.getData().getVersion() + "\n";
      this.titleView.setText(this.dialogContext.getResources().getString(R.string.dl) + "(" + result.getData().getVersion() + ")");

      // The default size text is replaced by a size line when no APK exists at the storage path or
      // its MD5 differs from the expected one, that is, when a download is still needed.
      String sizeText = dialogContext.getString(R.string.df);
      String apkPath = StoragePaths.getApkPath();
      File apkFile = new File(apkPath);
      if (!apkFile.exists()) {
        // The size is in bytes and shown in MB to two decimals, so 5242880 becomes 5.00; a
        // non-numeric size throws NumberFormatException.
        double sizeMb = Integer.valueOf(result.getData().getSize()).intValue() / 1024.0D / 1024.0D;
        DecimalFormat sizeFormat = new DecimalFormat("0.00");
        sizeText = dialogContext.getResources().getString(R.string.dg) + sizeFormat.format(sizeMb) + "";
      } else if ((apkFile.exists()) && (!FileUtils.md5(apkPath).equals(result.getData().getMd5()))) {
        double sizeMb = Integer.valueOf(result.getData().getSize()).intValue() / 1024.0D / 1024.0D;
        DecimalFormat sizeFormat = new DecimalFormat("0.00");
        sizeText = dialogContext.getResources().getString(R.string.dg) + sizeFormat.format(sizeMb) + "";
      }
      String descriptionText = "\n" + result.getData().getDescription();
      String detailText;
      if (this.extraContent != null) {
        detailText = "\n" + this.extraContent;
      } else {
        detailText = descriptionText;
      }
      contentView.setText(versionLine + sizeText + "\n" + detailText);

      // Modes "0", "1" and "2" bind the same listeners, and mode "1" also relabels the cancel
      // button first; any other value leaves both buttons unbound.
      if ("0".equals(forceUpdate)) {
        bindButtons(result, forceUpdate);
        return;
      } else if ("1".equals(forceUpdate)) {
        this.cancelButton.setText(this.dialogContext.getResources().getString(R.string.di));
        bindButtons(result, forceUpdate);
        return;
      } else if ("2".equals(forceUpdate)) {
        bindButtons(result, forceUpdate);
        return;
      }
    }
  }

  private void bindButtons(final UpdateAppResult result, final String forceUpdate) {
    this.okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        // dialogContext must be an Activity, or this cast throws ClassCastException on click.
        if (((Activity) dialogContext).getClass().getSimpleName().equals(SettingActivity.class.getSimpleName())) {
          AnalyticsInit.trackSafely(dialogContext,  "update_update_click", "");
        } else {
          AnalyticsInit.trackSafely(dialogContext, "update_update_click", "");
        }
        UpdateDialog.this.dismiss();
        if ((BelribexApplication.instance != null) && (BelribexApplication.instance.ready)) {
          return;
        } else {
          AppUpdater.downloadApk(result.getData().getUrl(), dialogContext, result.getData().getMd5());
        }

      }
    });
    this.cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        // In mode "1" cancelling kills the app's own process, so the dismiss below runs only in
        // the other modes.
        if (forceUpdate.equals("1")) {
          android.os.Process.killProcess(android.os.Process.myPid());
        }
        UpdateDialog.this.dismiss();
      }
    });
  }
}
