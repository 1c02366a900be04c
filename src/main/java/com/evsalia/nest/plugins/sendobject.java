/*
 * Shares the first argument through the system share sheet. A base64 image data URL is decoded
 * into a timestamp-named file in the public Pictures directory and sent as a file URI with an
 * image MIME type; any other string is sent as plain text. A failure while writing the file or
 * starting the share reports code 1 with the exception message and stops there. Otherwise the
 * plugin reports code 0 with a null message.
 */
package com.evsalia.nest.plugins;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shares either a base64 data URL image or plain text through the system share sheet, then reports
 * success, or the error when the image can't be written or shared.
 */
public class sendobject extends AbstractPlugin {
    @Override
    public void execute(String[] args) {

        // A null or empty argument array shares nothing.
        if (args == null || args.length == 0) {
            super.callbackWithMessage(1, "No data");
            return;
        }

        String param = args[0];
        if (param.startsWith("data:image/")) {
            int comma = param.indexOf(",");
            if (comma > 0) {
                String header = param.substring(0, comma);
                String body = param.substring(comma + 1);

                // The subtype lies between the first '/' and the first ';' of the header, so
                // "data:image/png;base64" gives "png". It serves as both the file extension and
                // the MIME subtype.
                String type = header.substring(header.indexOf('/') + 1, header.indexOf(';'));
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                // The name is the current time in the 14-digit yyyyMMddHHmmss pattern plus the
                // subtype extension.
                File f = new File(dir, String.format("%s.%s", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), type));
                // The subtype comes from the caller, so it can hold path separators. Comparing
                // canonical paths rejects any name that resolves outside the Pictures directory
                // itself.
                if (!isDirectChild(dir, f)) {
                    super.callbackWithMessage(1, "Invalid data");
                    return;
                }
                // The result of mkdirs is ignored; if the directory can't be created, opening the
                // stream below throws and the catch reports it.
                f.getParentFile().mkdirs();

                byte[] data = Base64.decode(body, Base64.DEFAULT);

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(f);
                    fos.write(data);

                    Uri uri = Uri.fromFile(f);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setType("image/" + type);
                    intent.setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    );

                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Returning here skips the success callback at the end, while the finally
                    // block still closes the stream.
                    super.callbackWithMessage(1, e.getMessage());
                    return;
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, param);
            intent.setType("text/plain");
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            );
            startActivity(intent);
        }

        // This is also reached when no comma was found, though nothing was shared then.
        super.callbackWithMessage(0, null);
    }

    /**
     * Returns true only when the canonical parent of f is exactly the canonical dir. An
     * IOException during canonicalization counts as not a child.
     */
    private static boolean isDirectChild(File dir, File f) {
        try {
            return dir.getCanonicalPath().equals(f.getCanonicalFile().getParent());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * No share result is handled; false is returned for every request.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
