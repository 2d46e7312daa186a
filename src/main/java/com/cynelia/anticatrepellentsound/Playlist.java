package com.cynelia.anticatrepellentsound;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of tracks with the metadata they share.
 */
final class Playlist {
	final String id;
	final String name;
	final String category;
	final String format;
	/** URL of the sounds' server that relative track files are taken against */
	final String source;
	final String language;
	final List<AudioItem> tracks;

	private Playlist(final String id, final String name, final String category, final String format,
			final String source, final String language, final List<AudioItem> tracks) {
		this.id = id;
		this.name = name;
		this.category = category;
		this.format = format;
		this.source = source;
		this.language = language;
		// The list is wrapped, not copied, so it must not be changed after it is passed in.
		this.tracks = Collections.unmodifiableList(tracks);
	}

	/**
	 * Builds the playlist that the given file has loaded.
	 */
	Playlist(final PlaylistFile file, final Context context) {
		this(file.playlist.id, file.playlist.name, file.playlist.category, file.playlist.format,
				file.playlist.source, file.playlist.language, file.playlist.tracks);
	}

	/**
	 * A playlist as stored in the app's private files.
	 */
	static final class PlaylistFile {
		enum FileState { READING, WRITING, DONE, FAILED, CANCELLED }

		volatile FileState state;
		/** When the file was written, in milliseconds since the epoch */
		long timestamp;
		/**
		 * This stays null until load succeeds or the constructor sets it; write needs it.
		 */
		private Playlist playlist;

		PlaylistFile() {
		}

		PlaylistFile(final Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the named private file, in the form write() gives it. Stops early once the state
		 * becomes CANCELLED.
		 * @throws java.io.FileNotFoundException if there is no such file
		 * @throws IOException if the file is malformed
		 */
		void load(final Context context, final String fileName) throws IOException {
			// A CANCELLED set before load is overwritten here; only a cancel during the read stops
			// it.
			this.state = FileState.READING;
			DataInputStream in = null;
			try {
				in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
				// Fields are read in the order write gives them.
				final long writtenAt = in.readLong();
				final String id = in.readUTF();
				final String name = in.readUTF();
				final String category = in.readUTF();
				final String format = in.readUTF();
				final String source = in.readUTF();
				final String language = in.readUTF();
				final int count = in.readInt();
				final List<AudioItem> tracks = new ArrayList<>();
				// Cancel is checked between tracks.
				for (int i = 0; i < count && !isCancelled(); i++) {
					tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				// On cancel, timestamp and playlist keep their old values, state stays CANCELLED
				// and no exception is thrown.
				if (!isCancelled()) {
					this.timestamp = writtenAt;
					this.playlist = new Playlist(id, name, category, format, source, language, tracks);
					this.state = FileState.DONE;
				}
			} catch (IOException e) {
				// A missing file, as FileNotFoundException, also sets FAILED before it is
				// rethrown.
				this.state = FileState.FAILED;
				throw e;
			} finally {
				if (in != null) {
					in.close();
				}
			}
		}

		void write(final DataOutputStream out) throws IOException {
			// Set before writing, so it changes even when a write below throws.
			this.timestamp = System.currentTimeMillis();
			out.writeLong(this.timestamp);
			writeString(out, playlist.id);
			writeString(out, playlist.name);
			writeString(out, playlist.category);
			writeString(out, playlist.format);
			writeString(out, playlist.source);
			writeString(out, playlist.language);
			out.writeInt(playlist.tracks.size());
			for (final AudioItem item : playlist.tracks) {
				writeString(out, item.file);
				writeString(out, item.title);
				writeString(out, item.description);
				writeString(out, item.type);
			}
		}

		private static void writeString(final DataOutputStream out, final String value) throws IOException {
			// writeUTF throws on strings over 65535 encoded bytes.
			out.writeUTF((value != null) ? value : "");
		}

		boolean isCancelled() {
			return this.state == FileState.CANCELLED;
		}
	}

	/**
	 * Builds a playlist from string arrays of track files, titles, descriptions and types.
	 */
	static final class PlaylistExpander {
		enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

		/**
		 * Volatile so a cancel from another thread is seen by a running loop.
		 */
		volatile ExpandState state = ExpandState.PENDING;
		private final String id;
		private final String name;
		String category;
		String format;
		String source;
		String language;
		private final List<AudioItem> tracks = new ArrayList<>();

		PlaylistExpander(final String id, final String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds a track for each file; a relative file is taken against source.
		 */
		PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions,
				final String[] trackTypes) {
			// A cancelled expander stays CANCELLED and adds nothing.
			if (!isCancelled()) {
				this.state = ExpandState.RUNNING;
			}
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				// Source "/snd/" with "bark.mp3" gives "/snd/bark.mp3", but "/snd" gives
				// "/bark.mp3"; an absolute file is kept as is. A malformed source throws
				// IllegalArgumentException.
				final String file = (source != null) ? URI.create(source).resolve(files[i]).toString() : files[i];
				// The titles, descriptions and types arrays must be at least as long as files.
				tracks.add(new AudioItem(file, titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		/**
		 * @return The playlist, or null once cancelled
		 */
		Playlist build() {
			if (isCancelled()) {
				return null;
			}
			this.state = ExpandState.DONE;
			// A copy is made so later addTracks calls leave the built playlist unchanged.
			return new Playlist(id, name, category, format, source, language, new ArrayList<>(tracks));
		}

		void cancel() {
			this.state = ExpandState.CANCELLED;
		}

		boolean isCancelled() {
			return this.state == ExpandState.CANCELLED;
		}
	}
}
