/*
 * Tests the Files plugin's save and open against a ContentProvider under org.documents that plays
 * the documents app behind the system picker, backed by a temporary folder. Each case posts a
 * call, answers the picker the plugin starts with a result and a uri, and reads the single answer.
 * save writes decoded base64 into the picked document, and when writing fails it reports an error
 * and the document is removed. open returns a picked document as base64 with its display name, and
 * rejects a file one byte over 8 MiB while leaving it in place.
 */
package ir.elderio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    static final String AUTHORITY = "org.documents";

    /** The documents app behind the system picker: files in a folder, deleted on request. */
    public static class Documents extends ContentProvider {
        /**
         * Both fields are static so that setUp and the provider instance Robolectric creates share
         * one folder and flag; setUp resets both before each test.
         */
        static File dir;
        static boolean readOnly;

        @Override public boolean onCreate() { return true; }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Only write modes are refused, so reads still work while a save fails.
            if (readOnly && mode.contains("w")) throw new FileNotFoundException("read-only");
            // The file is looked up by the uri's last segment, which is how document() builds its
            // uris.
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            // The single row carries the display name that open reports back as name.
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Any call deletes the file named by EXTRA_URI; the method name is not checked.
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
            new File(dir, uri.getLastPathSegment()).delete();
            return new Bundle();
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Page page;

    @Before
    public void setUp() throws Exception {
        Documents.dir = Files.createTempDirectory("documents").toFile();
        Documents.readOnly = false;
        // The provider is registered before launch so that the page's calls can reach it.
        Robolectric.setupContentProvider(Documents.class, AUTHORITY);
        page = Page.launch();
    }

    /** A document the picker creates, as the provider does before it hands the uri back. */
    private static Uri document(String name, byte[] content) throws Exception {
        Files.write(new File(Documents.dir, name).toPath(), content);
        return Uri.parse("content://" + AUTHORITY + "/document/" + name);
    }

    /** Calls the method, answers the picker it opens, and returns the one answer. */
    private JSONObject pick(String method, String options, int result, Uri uri) {
        String id = page.post("Files", method, options);
        Intent picker = shadowOf(page.activity()).getNextStartedActivityForResult().intent;
        // A cancelled result carries no intent; otherwise the uri travels as the intent's data.
        shadowOf(page.activity()).receiveResult(picker, result, uri == null ? null : new Intent().setData(uri));
        List<JSONObject> answers = Page.answers(id);
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    @Test
    public void saveWritesIntoThePickedDocument() throws Exception {
        String hello = "{\"filename\":\"elderio.json\",\"mimeType\":\"application/json\",\"data\":\"c2FsYW0=\"}";
        // A missing mimeType is rejected before any picker opens.
        assertEquals("filename, mimeType and data are required",
                page.no("Files", "save", "{\"filename\":\"a.json\",\"data\":\"c2FsYW0=\"}"));
        // Data that is not base64 is rejected the same way, before any picker opens.
        assertEquals("data is not base64", page.no("Files", "save",
                "{\"filename\":\"a.json\",\"mimeType\":\"application/json\",\"data\":\"salam\"}"));
        assertEquals("cancelled", Page.data(pick("save", hello, Activity.RESULT_CANCELED, null)).optString("outcome"));

        // The document exists empty, as the picker leaves it, and save fills it with the decoded
        // bytes.
        Uri uri = document("elderio.json", new byte[0]);
        assertEquals("saved", Page.data(pick("save", hello, Activity.RESULT_OK, uri)).optString("outcome"));
        assertArrayEquals("salam".getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(new File(Documents.dir, "elderio.json").toPath()));

        // With writes refused, save answers with an error, and the document it was handed is
        // deleted through the provider's call.
        Documents.readOnly = true;
        assertEquals("could not write the chosen file", Page.error(pick("save", hello, Activity.RESULT_OK, uri)));
        assertFalse(new File(Documents.dir, "elderio.json").exists());
    }

    @Test
    public void openReadsThePickedDocumentBack() throws Exception {
        assertEquals("cancelled", Page.data(pick("open", "{}", Activity.RESULT_CANCELED, null)).optString("outcome"));
        JSONObject opened = Page.data(pick("open", "{}", Activity.RESULT_OK, document("notes.txt", "salam".getBytes())));
        assertEquals("opened", opened.optString("outcome"));
        assertEquals("c2FsYW0=", opened.optString("data"));
        assertEquals("notes.txt", opened.optString("name"));

        Uri big = document("big.bin", new byte[0]);
        // setLength makes the file 8388609 bytes, one over 8 MiB, without writing any content.
        try (RandomAccessFile file = new RandomAccessFile(new File(Documents.dir, "big.bin"), "rw")) {
            file.setLength(8 * 1024 * 1024 + 1);
        }
        assertEquals("the chosen file is too large", Page.error(pick("open", "{}", Activity.RESULT_OK, big)));
        // A rejected open leaves the document in place, unlike a failed save.
        assertTrue(new File(Documents.dir, "big.bin").exists());
    }
}
