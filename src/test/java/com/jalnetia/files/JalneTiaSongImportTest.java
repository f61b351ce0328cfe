/*
 * Checks JalneTiaSongImport against a content provider under the test authority: openSong or
 * openImage starts a document picker, the test answers it through onMainActivityResult, and the
 * plugin emits completed with path, display name and error text once its copy in the cache
 * directory is done. The tests cover the MIME types offered, a cancel, the size limits, a foreign
 * request code and the deletion of copies.
 */
package com.jalnetia.files;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import com.jalnetia.PluginHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JalneTiaSongImportTest {
	/**
	 * Its authority must match the one given to setupContentProvider in setUp.
	 */
	private static final Uri DOCUMENT = Uri.parse("content://com.jalnetia.test.documents/song");

	/** A document provider reporting a name and a size, as the system picker's providers do. */
	public static class Documents extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance; setUp resets both fields, and
		 * tests change them before opening the picker.
		 */
		static byte[] bytes;
		static long size;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
			// The size column is the reported size, which may differ from the bytes actually
			// served, as it does in the oversize test.
			cursor.addRow(new Object[] {"song.ogg", size});
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) {
			try {
				// Each open writes a fresh file, so a later pick reads the current bytes.
				File file = File.createTempFile("document", ".ogg");
				// The plugin reads it through the descriptor; nothing needs it after the run.
				file.deleteOnExit();
				Files.write(file.toPath(), bytes);
				return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			} catch (IOException error) {
				throw new IllegalStateException(error);
			}
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "audio/ogg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private PluginHost host;
	private JalneTiaSongImport songs;

	@Before
	public void setUp() throws Exception {
		host = new PluginHost();
		songs = host.plugin(JalneTiaSongImport.class);
		Robolectric.setupContentProvider(Documents.class, "com.jalnetia.test.documents");
		Documents.bytes = "OggS song".getBytes();
		// The size follows the bytes unless a test sets it.
		Documents.size = Documents.bytes.length;
	}

	/** Answers the picker that the plugin opened and waits for the result. */
	private Object[] pick(int resultCode, Uri document) throws InterruptedException {
		// Consumes the started request, so each call answers the latest picker and passes its
		// request code back.
		IntentForResult request = shadowOf(host.activity).getNextStartedActivityForResult();
		songs.onMainActivityResult(request.requestCode, resultCode,
				document != null ? new Intent().setData(document) : null);
		return host.nextCompleted();
	}

	private String[] mimeTypesOfThePicker() {
		// Peeking leaves the request in place, so pick can still answer it afterwards.
		Intent intent = shadowOf(host.activity).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.getAction());
		return intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES);
	}

	private String[] cachedImports() {
		// Copies are recognised by the rf-import- prefix in the cache directory.
		return host.activity.getCacheDir().list((dir, name) -> name.startsWith("rf-import-"));
	}

	@Test
	public void pickedSongArrivesAsACopyWithItsName() throws Exception {
		assertTrue(songs.openSong());
		Object[] completed = pick(Activity.RESULT_OK, DOCUMENT);
		// completed carries the copy's path, the display name from the provider and an error text,
		// which is empty on success.
		assertEquals("song.ogg", completed[1]);
		assertEquals("", completed[2]);
		assertArrayEquals(Documents.bytes, Files.readAllBytes(new File((String) completed[0]).toPath()));
	}

	@Test
	public void pickerListsTheTypesOfEachKindOneAtATime() throws Exception {
		assertTrue(songs.openSong());
		// Refused while the song picker is still open.
		assertFalse(songs.openImage(true));
		assertArrayEquals(new String[] {"audio/mpeg", "audio/ogg", "application/ogg", "audio/wav", "audio/x-wav", "audio/vnd.wave"},
				mimeTypesOfThePicker());
		pick(Activity.RESULT_CANCELED, null);
		assertTrue(songs.openImage(true));
		assertArrayEquals(new String[] {"image/png", "image/webp", "image/jpeg"}, mimeTypesOfThePicker());
		pick(Activity.RESULT_CANCELED, null);
		// false leaves out JPEG.
		assertTrue(songs.openImage(false));
		assertArrayEquals(new String[] {"image/png", "image/webp"}, mimeTypesOfThePicker());
	}

	@Test
	public void cancelGivesThreeEmptyStrings() throws Exception {
		assertTrue(songs.openSong());
		assertArrayEquals(new Object[] {"", "", ""}, pick(Activity.RESULT_CANCELED, null));
	}

	@Test
	public void oversizeAndEmptyDocumentsFailAndLeaveNothing() throws Exception {
		// 32 MiB plus one byte, 33554433, is one byte over the limit that the message names.
		Documents.size = 32 * 1024 * 1024 + 1;
		assertTrue(songs.openSong());
		assertArrayEquals(new Object[] {"", "", "Could not import this file: Choose a file up to 32 MB."},
				pick(Activity.RESULT_OK, DOCUMENT));
		Documents.bytes = new byte[0];
		Documents.size = 0;
		assertTrue(songs.openSong());
		assertArrayEquals(new Object[] {"", "", "Could not import this file: The selected file is empty."},
				pick(Activity.RESULT_OK, DOCUMENT));
		// Neither failure leaves a copy behind.
		assertEquals(0, cachedImports().length);
	}

	@Test
	public void resultForAnotherRequestIsIgnored() throws Exception {
		assertTrue(songs.openSong());
		int requestCode = shadowOf(host.activity).getNextStartedActivityForResult().requestCode;
		// A result with a different request code is dropped: nothing is emitted within 500 ms, and
		// the picker still counts as open, so openSong is refused.
		songs.onMainActivityResult(requestCode + 1, Activity.RESULT_OK, new Intent().setData(DOCUMENT));
		assertNull(host.completed.poll(500, TimeUnit.MILLISECONDS));
		assertFalse(songs.openSong());
	}

	@Test
	public void releaseCopyDeletesOnlyThePluginsOwnCopies() throws Exception {
		// This file carries the copy prefix but was not made by the plugin, so releaseCopy leaves
		// it.
		File own = new File(host.activity.getCacheDir(), "rf-import-game.data");
		Files.write(own.toPath(), new byte[] {1});
		assertTrue(songs.openSong());
		String copy = (String) pick(Activity.RESULT_OK, DOCUMENT)[0];
		songs.releaseCopy(own.getAbsolutePath());
		assertTrue(own.exists());
		songs.releaseCopy(copy);
		assertFalse(new File(copy).exists());
	}

	@Test
	public void onMainDestroyDeletesEveryCopyLeft() throws Exception {
		assertTrue(songs.openSong());
		String first = (String) pick(Activity.RESULT_OK, DOCUMENT)[0];
		assertTrue(songs.openSong());
		String second = (String) pick(Activity.RESULT_OK, DOCUMENT)[0];
		// onMainDestroy removes every copy that was not yet released.
		host.destroy();
		assertFalse(new File(first).exists());
		assertFalse(new File(second).exists());
	}
}
