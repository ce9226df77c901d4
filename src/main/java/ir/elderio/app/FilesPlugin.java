package ir.elderio.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.system.Os;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Capacitor plugin "Files". save writes base64 content into a document the user creates in the
 * system picker, and open reads a user-picked document back as base64.
 */
@CapacitorPlugin(name = "Files")
public class FilesPlugin extends Plugin {

    /** ceiling for a file read into memory by {@link #open}. */
    private static final int MAX_OPEN_BYTES = 8 * 1024 * 1024;

    /** content waiting on the pick that started it; see {@link #save}. */
    private final Map<String, byte[]> waiting = new HashMap<>();

    @PluginMethod
    public void save(PluginCall call) {
        String filename = call.getString("filename");
        String mimeType = call.getString("mimeType");
        String data = call.getString("data");
        if (filename == null || mimeType == null || data == null) {
            call.reject("filename, mimeType and data are required");
            return;
        }
        byte[] bytes;
        try {
            // Malformed input throws here, so it is rejected before any picker opens and before
            // any document can be created.
            bytes = Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            call.reject("data is not base64", e);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, filename);
        // Keep the content off the bridge: stash it here while the picker is
        // open and leave the pending call carrying nothing.
        waiting.put(call.getCallbackId(), bytes);
        call.getData().remove("data");
        startActivityForResult(call, intent, "saveResult");
    }

    @ActivityCallback
    private void saveResult(PluginCall call, ActivityResult result) {
        Uri uri = chosen(result);
        ContentResolver cr = getContext().getContentResolver();
        if (call == null) {
            // The call is gone but the picker still answered: the file the
            // user just chose has to be undone here or it stays behind empty.
            if (uri != null) {
                discard(cr, uri);
            }
            return;
        }
        // remove() makes this take-or-lose: only the first delivery of a call
        // finds the content, which is what guards against a write happening
        // twice on a redelivered result.
        byte[] bytes = waiting.remove(call.getCallbackId());
        if (uri == null) {
            resolveOutcome(call, "cancelled");
            return;
        }
        if (bytes == null) {
            // The picker handed us a file but the content was lost while it
            // was open. Whatever the URI points at is empty: remove it, and
            // the UI must not claim it saved.
            boolean removed = discard(cr, uri);
            String message = removed
                    ? "the file to save was lost while the picker was open"
                    : "the file to save was lost, and the empty file could not be removed";
            call.reject(message);
            return;
        }
        try {
            // Goes through the same discard path as a real write failure, so that path can be
            // exercised on a device.
            if (failNextWriteOnPurpose()) {
                throw new IOException("write failed on purpose: fail-next-save");
            }
            write(cr, uri, bytes);
        } catch (Exception e) {
            // The provider already created the document, so a failed write
            // has to remove it or an empty file is left behind.
            boolean removed = discard(cr, uri);
            String message = removed
                    ? "could not write the chosen file"
                    : "could not write the chosen file, and the empty file could not be removed";
            call.reject(message, e);
            return;
        }
        resolveOutcome(call, "saved");
    }

    /** Debuggable builds only: a "fail-next-save" marker file makes the next write fail once. */
    private boolean failNextWriteOnPurpose() {
        Context context = getContext();
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) return false;
        File marker = new File(context.getFilesDir(), "fail-next-save");
        if (!marker.exists()) return false;
        // Deleting the marker is what makes the failure one-shot. If the delete fails, no failure
        // is injected, so it can never fire on every save.
        return marker.delete();
    }

    @PluginMethod
    public void open(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(call, intent, "openResult");
    }

    @ActivityCallback
    private void openResult(PluginCall call, ActivityResult result) {
        // Nothing was created by an open, so a lost call leaves nothing to undo.
        if (call == null) return;
        Uri uri = chosen(result);
        if (uri == null) {
            resolveOutcome(call, "cancelled");
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            if (in == null) {
                call.reject("could not open the chosen file");
                return;
            }
            // The total is checked before each chunk is kept, so out never holds more than
            // MAX_OPEN_BYTES (8 * 1024 * 1024 = 8388608). A file of exactly that size passes; one
            // more byte rejects it.
            byte[] buf = new byte[64 * 1024];
            int n;
            int total = 0;
            while ((n = in.read(buf)) != -1) {
                total += n;
                if (total > MAX_OPEN_BYTES) {
                    call.reject("the chosen file is too large");
                    return;
                }
                out.write(buf, 0, n);
            }
        } catch (Exception e) {
            call.reject("could not read the chosen file", e);
            return;
        }
        JSObject ret = new JSObject();
        ret.put("outcome", "opened");
        // NO_WRAP keeps the whole payload on one line with no line breaks.
        ret.put("data", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
        // The name is "" when the provider gives none, so callers must not expect a non-empty
        // name.
        ret.put("name", displayName(uri));
        call.resolve(ret);
    }

    private static Uri chosen(ActivityResult result) {
        // Any result other than RESULT_OK, including backing out of the picker, counts as no
        // choice and is reported as "cancelled".
        if (result.getResultCode() != Activity.RESULT_OK) return null;
        Intent data = result.getData();
        return data == null ? null : data.getData();
    }

    /**
     * Empties before writing: a document the user is overwriting may be
     * longer than what this export holds, and leftover bytes at the end would
     * corrupt the saved data.
     */
    private static void write(ContentResolver cr, Uri uri, byte[] bytes) throws Exception {
        try (ParcelFileDescriptor pfd = cr.openFileDescriptor(uri, "w")) {
            if (pfd == null) throw new IllegalStateException("no descriptor for " + uri);
            Os.ftruncate(pfd.getFileDescriptor(), 0);
            try (FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor())) {
                fos.write(bytes);
                fos.flush();
            }
        }
    }

    /**
     * Removes a document this plugin created but could not finish writing.
     * Reports whether the provider agreed.
     */
    private static boolean discard(ContentResolver cr, Uri uri) {
        try {
            // A provider that refuses or cannot delete may throw. That counts as not removed, so
            // callers pick the message that admits the empty file remains.
            return DocumentsContract.deleteDocument(cr, uri);
        } catch (Exception e) {
            return false;
        }
    }

    private String displayName(Uri uri) {
        String name = "";
        String[] projection = {OpenableColumns.DISPLAY_NAME};
        try (Cursor cursor = getContext().getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String n = cursor.getString(0);
                if (n != null) name = n;
            }
        } catch (Exception e) {
            // no name available; fall back to empty
        }
        return name;
    }

    /**
     * Cancel is a resolve rather than a reject, so the page tells the outcomes apart by the
     * "outcome" field.
     */
    private static void resolveOutcome(PluginCall call, String outcome) {
        JSObject ret = new JSObject();
        ret.put("outcome", outcome);
        call.resolve(ret);
    }
}
