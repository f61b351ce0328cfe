/*
 * Lets the game pick an audio or image document through the system picker and copies it into a
 * temp file in the app cache on one background thread. The result goes out as a "completed" signal
 * with the file path, a display label and an error message; a cancel sends all three empty. The
 * busy flag allows one pick at a time, from openDocument until complete. The copies set records
 * the temp files this plugin made, so releaseCopy and onMainDestroy delete only those.
 */
package com.jalnetia.files;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

public final class JalneTiaSongImport extends GodotPlugin {
	/**
	 * Matched in onMainActivityResult so that results from other activities are ignored.
	 */
	private static final int REQUEST_CODE = 27143;

	/**
	 * Set by openDocument and cleared in complete; while it is set, new picks are refused.
	 */
	private final AtomicBoolean busy = new AtomicBoolean();
	private final Set<String> copies = ConcurrentHashMap.newKeySet();
	private final ExecutorService reader = Executors.newSingleThreadExecutor();

	/**
	 * Written when the picker is launched and read when its result arrives, so it holds the limit
	 * of the pick in progress.
	 */
	private int maxBytes;
	/**
	 * Volatile because the reader thread checks it during the copy loop.
	 */
	private volatile boolean destroyed;

	public JalneTiaSongImport(Godot godot) {
		super(godot);
	}

	@Override
	public String getPluginName() {
		return "JalneTiaSongImport";
	}

	@Override
	public Set<SignalInfo> getPluginSignals() {
		// Signal arguments, in order: temp file path, display label, error message.
		return Collections.singleton(
				new SignalInfo("completed", String.class, String.class, String.class));
	}

	@UsedByGodot
	public boolean openSong() {
		// 32 MiB cap for songs; images below get 64 MiB.
		return openDocument(
				new String[] {"audio/mpeg", "audio/ogg", "application/ogg", "audio/wav", "audio/x-wav", "audio/vnd.wave"},
				32 * 1024 * 1024);
	}

	@UsedByGodot
	public boolean openImage(boolean allowJpeg) {
		return openDocument(
				allowJpeg
						? new String[] {"image/png", "image/webp", "image/jpeg"}
						: new String[] {"image/png", "image/webp"},
				64 * 1024 * 1024);
	}

	private boolean openDocument(String[] mimeTypes, int byteLimit) {
		Activity activity = getActivity();
		// compareAndSet claims the single slot, so a second call while a pick is open returns
		// false and launches nothing.
		if (activity == null || destroyed || !busy.compareAndSet(false, true)) {
			return false;
		}
		maxBytes = byteLimit;
		activity.runOnUiThread(() -> {
			try {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				// The wildcard type with EXTRA_MIME_TYPES lets the picker offer several types
				// instead of one.
				intent.setType("*/*");
				intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				activity.startActivityForResult(intent, REQUEST_CODE);
			} catch (Exception error) {
				// A launch failure goes through complete, which clears busy so the game can try
				// again.
				complete("", "", "The document picker could not be opened: " + error.getMessage());
			}
		});
		return true;
	}

	@Override
	public void onMainActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that arrive while no pick is pending are dropped.
		if (requestCode != REQUEST_CODE || !busy.get()) {
			return;
		}
		if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
			complete("", "", "");
			return;
		}
		Uri uri = data.getData();
		// The copy runs on the reader thread, off the UI thread, using the limit saved when the
		// pick started.
		reader.execute(() -> copyDocument(uri, maxBytes));
	}

	private void copyDocument(Uri uri, int byteLimit) {
		File temp = null;
		try {
			String label = "Imported file";
			try (Cursor cursor = getContext().getContentResolver().query(
					uri, new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
				if (cursor != null && cursor.moveToFirst()) {
					int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					int sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE);
					if (nameColumn >= 0 && !cursor.isNull(nameColumn)) {
						label = cursor.getString(nameColumn);
					}
					// This early check works only when the provider reports SIZE; a 40 MiB song
					// against the 32 MiB limit fails with "Choose a file up to 32 MB."
					if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)
							&& cursor.getLong(sizeColumn) > byteLimit) {
						throw new IOException("Choose a file up to " + byteLimit / (1024 * 1024) + " MB.");
					}
				}
			}

			temp = File.createTempFile("rf-import-", ".data", getContext().getCacheDir());
			try (InputStream input = getContext().getContentResolver().openInputStream(uri);
					FileOutputStream output = new FileOutputStream(temp)) {
				if (input == null) {
					throw new IOException("The selected document could not be opened.");
				}
				byte[] buffer = new byte[65536];
				int total = 0;
				for (int read; (read = input.read(buffer)) != -1;) {
					if (destroyed || Thread.currentThread().isInterrupted()) {
						throw new IOException("Import canceled.");
					}
					// Comparing against the remaining room avoids overflow in total + read. With
					// 432 bytes left and a full 65536-byte read, this throws. It also catches
					// providers that report no size or a wrong one.
					if (read > byteLimit - total) {
						throw new IOException("Choose a file up to " + byteLimit / (1024 * 1024) + " MB.");
					}
					output.write(buffer, 0, read);
					total += read;
				}
				if (total == 0) {
					throw new IOException("The selected file is empty.");
				}
			}
			// The path is registered before the signal is sent, so the game can call releaseCopy
			// as soon as it receives it.
			copies.add(temp.getAbsolutePath());
			complete(temp.getAbsolutePath(), label, "");
		} catch (Exception error) {
			if (temp != null) {
				// A partial or rejected copy is removed before the error is reported.
				temp.delete();
			}
			complete("", "", "Could not import this file: " + error.getMessage());
		}
	}

	private void complete(String path, String label, String error) {
		busy.set(false);
		// After destroy nothing is emitted and the finished copy is deleted; an empty path is not
		// in copies, so nothing happens.
		if (destroyed) {
			releaseCopy(path);
			return;
		}
		emitSignal("completed", path, label, error);
	}

	@UsedByGodot
	public void releaseCopy(String path) {
		// Paths this plugin did not create, or has already released, are ignored.
		if (copies.remove(path)) {
			new File(path).delete();
		}
	}

	@Override
	public void onMainDestroy() {
		destroyed = true;
		// shutdownNow interrupts the reader, and the copy loop stops on that or on destroyed.
		reader.shutdownNow();
		// Removing entries while iterating is allowed because the concurrent key set's iterator is
		// weakly consistent.
		for (String path : copies) {
			releaseCopy(path);
		}
	}
}
