package com.evbebex.sms_bridge;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Shares a generated statement PDF through WhatsApp or an e-mail app.
 */
final class StatementShare {

  /** Hands the PDF at `path` to WhatsApp when `channel` is "whatsapp", otherwise to an e-mail
   *  app addressed to `to`. Returns whether an app was started. */
  static boolean open(Context context, String path, String channel, String address, String to, String subject, String text) {
    try {
      File f = new File(path);
      // The authority must match the provider's declaration. A file outside its configured paths
      // throws here and the method returns false.
      Uri uri = FileProvider.getUriForFile(
              context, context.getPackageName() + ".saftshare", f);

      Intent share = new Intent(Intent.ACTION_SEND)
              .setType("application/pdf")
              .putExtra(Intent.EXTRA_STREAM, uri)
              .putExtra(Intent.EXTRA_TEXT, text)
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

      // The file also travels as ClipData, so the read grant covers it there too.
      share.setClipData(ClipData.newRawUri("statement", uri));

      if ("whatsapp".equals(channel)) {
        // Address the chat directly when a phone number is known.
        String digits = address == null ? "" : address.replaceAll("[^0-9]", "");
        if (!digits.isEmpty()) share.putExtra("jid", digits + "@s.whatsapp.net");

        // WhatsApp first, then WhatsApp Business.
        for (String pkg : new String[] {"com.whatsapp", "com.whatsapp.w4b"})
          try { context.startActivity(share.setPackage(pkg)); return true; }
          catch (ActivityNotFoundException ignored) { /* not installed */ }
        return false;
      }

      share.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
      share.putExtra(Intent.EXTRA_SUBJECT, subject);
      // Restrict the choice to apps that handle mailto:.
      share.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
      // With no app that handles mailto:, this throws ActivityNotFoundException and the method
      // returns false.
      context.startActivity(share);
      return true;
    } catch (Exception e) {
      Log.w("SaftShare", "share", e);
      return false;
    }
  }
}
