package com.telsaria.calma.pedrocapo.musicmp3.calma;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor (the current track), a repeat mode and a shuffle mode.
 * In SHUFFLE mode the cursor moves through a shuffled order of the tracks.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum LoadMode { AUTOMATIC, MANUAL }
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	private static final Charset UTF8=Charset.forName("UTF-8");

	// The random source of shuffled orders, shared by all playlists; set up by initStorage().
	private static Random random;

	public String id;
	public String name;
	public String description;
	public String author;
	public String link;
	/** Assets folder of bundled tracks; null for the assets root. */
	public String folder;
	public String className;
	public int version;
	public RepeatMode repeatMode=RepeatMode.OFF;
	public ShuffleMode shuffleMode=ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playbackState=AudioService.PlaybackState.Stopped;
	/** Indexes into the resource arrays; null means every entry in order. */
	public int[] fileIndexes, titleIndexes, descriptionIndexes, trackTypeIndexes;

	private final List<AudioItem> items=new ArrayList<AudioItem>();
	private volatile int currentIndex=-1;
	// The shuffled order of the track indexes, made by shuffle().
	private int[] order;

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUrl(int index) {
		final AudioItem item=getItem(index);
		return item!=null ? item.url : null;
	}

	public boolean isValidIndex(int index) {
		return index>=0 && index<items.size();
	}

	/**
	 * @return true when index names a track that can be played: one with a url.
	 */
	public boolean isSelectable(int index) {
		final AudioItem item=getItem(index);
		return item!=null && item.hasUrl();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex=isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves the cursor to the previous track of the play order, wrapping from the first to the
	 * last; with no current track the last one becomes current.
	 * @return true when a current track remains.
	 */
	public boolean previous() {
		final int count=items.size();
		if (count==0) return false;
		final int position=positionOf(currentIndex);
		currentIndex=trackAt(position<=0 ? count-1 : position-1);
		return true;
	}

	/**
	 * Moves the cursor on. A MANUAL move goes to the next track of the play order, wrapping at
	 * the end. At a TRACK_ENDED, ONE_TRACK stays on the track, ALL_TRACKS wraps at the end and OFF
	 * stops there, leaving the cursor where it is.
	 * @return true when a track is current to play.
	 */
	public boolean advance(AdvanceReason reason) {
		final int count=items.size();
		if (count==0) return false;
		if (currentIndex==-1) {
			currentIndex=trackAt(0);
			return true;
		}
		if (reason==AdvanceReason.TRACK_ENDED && repeatMode==RepeatMode.ONE_TRACK) {
			return true;
		}
		int position=positionOf(currentIndex)+1;
		if (position>=count) {
			if (reason==AdvanceReason.TRACK_ENDED && repeatMode!=RepeatMode.ALL_TRACKS) {
				return false;
			}
			position=0;
		}
		currentIndex=trackAt(position);
		return true;
	}

	/**
	 * Makes a new shuffled order of the tracks. The current track, if any, comes first, so the
	 * order runs through every other track before it returns to it.
	 */
	public void shuffle() {
		final List<Integer> indexes=new ArrayList<Integer>();
		for (int i=0; i<items.size(); i++) {
			if (i!=currentIndex) indexes.add(i);
		}
		initStorage();
		Collections.shuffle(indexes, random);
		if (isValidIndex(currentIndex)) indexes.add(0, currentIndex);
		final int[] newOrder=new int[indexes.size()];
		for (int i=0; i<newOrder.length; i++) newOrder[i]=indexes.get(i);
		order=newOrder;
	}

	// Position of a track in the play order; -1 for none.
	private int positionOf(int index) {
		if (!isValidIndex(index)) return -1;
		if (shuffleMode==ShuffleMode.SHUFFLE) {
			if (order==null || order.length!=items.size()) shuffle();
			for (int i=0; i<order.length; i++) {
				if (order[i]==index) return i;
			}
		}
		return index;
	}

	// Track index at a position of the play order.
	private int trackAt(int position) {
		if (shuffleMode==ShuffleMode.SHUFFLE) {
			if (order==null || order.length!=items.size()) shuffle();
			return order[position];
		}
		return position;
	}

	/**
	 * @return true when other has the same id.
	 */
	public boolean matches(Playlist other) {
		return other!=null && equal(id, other.id);
	}

	/**
	 * @return true when other is this very instance.
	 */
	public boolean sameAs(Playlist other) {
		return other==this;
	}

	/**
	 * @return true when other holds the same tracks in the same order.
	 */
	public boolean sameTracks(Playlist other) {
		if (other==null || other.size()!=size()) return false;
		for (int i=0; i<items.size(); i++) {
			if (!items.get(i).isSameTrack(other.items.get(i))) return false;
		}
		return true;
	}

	public int indexOf(AudioItem item) {
		for (int i=0; i<items.size(); i++) {
			if (items.get(i).isSameTrack(item)) return i;
		}
		return -1;
	}

	public int indexOfUrl(String url) {
		if (url==null) return -1;
		for (int i=0; i<items.size(); i++) {
			if (url.equals(items.get(i).url)) return i;
		}
		return -1;
	}

	/**
	 * A playlist is expandable, and so goes through the playlist manager, when any of its tracks
	 * is not a bundled asset (a file, remote or live track).
	 */
	public static boolean isExpandable(Context c, int typesRes, int filesRes) {
		final Resources resources=c.getResources();
		final String[] types=resources.getStringArray(typesRes);
		final String[] files=resources.getStringArray(filesRes);
		for (int i=0; i<files.length; i++) {
			if (AudioItem.Source.fromType(i<types.length ? types[i] : null, files[i])!=AudioItem.Source.ASSET) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets up the state that all playlists share: the random source of shuffled orders.
	 */
	public static synchronized void initStorage() {
		if (random==null) {
			random=new Random();
		}
	}

	private static boolean equal(String a, String b) {
		return a==null ? b==null : a.equals(b);
	}

	private static String entry(String[] strings, int[] indexes, int i) {
		final int index=indexes!=null ? (i<indexes.length ? indexes[i] : -1) : i;
		return strings!=null && index>=0 && index<strings.length ? strings[index] : "";
	}

	// Builds the tracks from the four arrays through the index arrays; null indexes mean every
	// entry in order. A cancel flag that turns true stops it, returning null.
	private static List<AudioItem> makeItems(String[] files, String[] titles, String[] descriptions, String[] types,
			int[] fileIndexes, int[] titleIndexes, int[] descriptionIndexes, int[] typeIndexes, PlaylistExpander canceller) {
		final int count=fileIndexes!=null ? fileIndexes.length : (files!=null ? files.length : 0);
		final List<AudioItem> result=new ArrayList<AudioItem>(count);
		for (int i=0; i<count; i++) {
			if (canceller!=null && canceller.isCancelled()) return null;
			final String url=entry(files, fileIndexes, i);
			final AudioItem.Source source=AudioItem.Source.fromType(entry(types, typeIndexes, i), url);
			result.add(new AudioItem(entry(titles, titleIndexes, i), url, entry(descriptions, descriptionIndexes, i), source));
		}
		return result;
	}

	/**
	 * Builds a playlist, with its tracks read from resource arrays if asked; its id is the key.
	 */
	public static class Builder {
		public String key;
		public LoadMode loadMode=LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode=ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode=RepeatMode.OFF;
		public String className;
		private final Context context;
		private List<AudioItem> items;

		public Builder(Context c) {
			this.context=c;
		}

		public Builder withResources(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			final Resources resources=(c!=null ? c : context).getResources();
			items=makeItems(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes),
					null, null, null, null, null);
			return this;
		}

		public Playlist build() {
			final Playlist playlist=new Playlist();
			playlist.id=key;
			playlist.className=className;
			playlist.repeatMode=repeatMode!=null ? repeatMode : RepeatMode.OFF;
			playlist.shuffleMode=shuffleMode!=null ? shuffleMode : ShuffleMode.SEQUENTIAL;
			if (items!=null) playlist.items.addAll(items);
			if (playlist.shuffleMode==ShuffleMode.SHUFFLE) playlist.shuffle();
			return playlist;
		}
	}

	/**
	 * Writes a playlist (metadata, modes, index arrays and tracks) with a timestamp as JSON to an
	 * app-private file, and reads it back. A missing file is a FileNotFoundException.
	 */
	public static class PlaylistStorage {
		public enum State { PENDING, RUNNING, FINISHED, FAILED }
		public enum CancelState { NONE, CANCELLED }

		/** When the playlist was saved, in milliseconds since the epoch. */
		public long timestamp;
		/** Set to CANCELLED from another thread to stop a load or save. */
		public volatile CancelState cancelState=CancelState.NONE;
		private volatile State state=State.PENDING;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistStorage() {
		}

		public PlaylistStorage(Playlist playlist) {
			this.playlist=playlist;
		}

		/**
		 * Reads the file and its timestamp; {@link #read(Context)} then gives the playlist.
		 */
		public void load(Context context, String filename) throws IOException {
			if (isDone()) return;
			state=State.RUNNING;
			final ByteArrayOutputStream bytes=new ByteArrayOutputStream();
			final FileInputStream in=context.openFileInput(filename);
			try {
				final byte[] buffer=new byte[8192];
				int n;
				while ((n=in.read(buffer))!=-1) {
					if (isDone()) return;
					bytes.write(buffer, 0, n);
				}
			} catch (IOException ex) {
				state=State.FAILED;
				throw ex;
			} finally {
				in.close();
			}
			try {
				json=new JSONObject(new String(bytes.toByteArray(), UTF8));
				timestamp=json.getLong("timestamp");
			} catch (JSONException ex) {
				state=State.FAILED;
				throw new IOException("Unreadable playlist file "+filename, ex);
			}
			state=State.FINISHED;
		}

		/**
		 * @return the playlist loaded by {@link #load(Context, String)}, or the one given.
		 */
		public Playlist read(Context context) throws IOException {
			if (json==null) return playlist;
			try {
				final Playlist result=new Playlist();
				result.id=json.optString("id", null);
				result.name=json.optString("name", null);
				result.description=json.optString("description", null);
				result.author=json.optString("author", null);
				result.link=json.optString("link", null);
				result.folder=json.optString("folder", null);
				result.className=json.optString("className", null);
				result.version=json.optInt("version");
				result.repeatMode=RepeatMode.valueOf(json.getString("repeatMode"));
				result.shuffleMode=ShuffleMode.valueOf(json.getString("shuffleMode"));
				result.fileIndexes=toInts(json.optJSONArray("fileIndexes"));
				result.titleIndexes=toInts(json.optJSONArray("titleIndexes"));
				result.descriptionIndexes=toInts(json.optJSONArray("descriptionIndexes"));
				result.trackTypeIndexes=toInts(json.optJSONArray("trackTypeIndexes"));
				final JSONArray tracks=json.getJSONArray("items");
				for (int i=0; i<tracks.length(); i++) {
					final JSONObject track=tracks.getJSONObject(i);
					final AudioItem item=new AudioItem(track.optString("title", null), track.optString("url", null),
							track.optString("description", null), AudioItem.Source.valueOf(track.getString("source")));
					item.artist=track.optString("artist", null);
					item.album=track.optString("album", null);
					item.year=track.optString("year", null);
					result.items.add(item);
				}
				if (result.shuffleMode==ShuffleMode.SHUFFLE) result.shuffle();
				playlist=result;
				return result;
			} catch (JSONException | IllegalArgumentException ex) {
				state=State.FAILED;
				throw new IOException("Unreadable playlist", ex);
			}
		}

		/**
		 * Writes the playlist, stamped with the current time, to the app-private file filename.
		 */
		public void save(Context context, String filename) throws IOException {
			state=State.RUNNING;
			final byte[] data;
			try {
				final JSONObject out=new JSONObject();
				out.put("timestamp", System.currentTimeMillis());
				out.put("id", playlist.id);
				out.put("name", playlist.name);
				out.put("description", playlist.description);
				out.put("author", playlist.author);
				out.put("link", playlist.link);
				out.put("folder", playlist.folder);
				out.put("className", playlist.className);
				out.put("version", playlist.version);
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("fileIndexes", toJson(playlist.fileIndexes));
				out.put("titleIndexes", toJson(playlist.titleIndexes));
				out.put("descriptionIndexes", toJson(playlist.descriptionIndexes));
				out.put("trackTypeIndexes", toJson(playlist.trackTypeIndexes));
				final JSONArray tracks=new JSONArray();
				for (AudioItem item : playlist.items) {
					final JSONObject track=new JSONObject();
					track.put("title", item.title);
					track.put("url", item.url);
					track.put("description", item.description);
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					track.put("source", item.source.name());
					tracks.put(track);
				}
				out.put("items", tracks);
				timestamp=out.getLong("timestamp");
				data=out.toString().getBytes(UTF8);
			} catch (JSONException ex) {
				state=State.FAILED;
				throw new IOException("Playlist not writable", ex);
			}
			if (isDone()) {
				throw new InterruptedIOException("Playlist save cancelled");
			}
			final FileOutputStream fileOut=context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				fileOut.write(data);
			} catch (IOException ex) {
				state=State.FAILED;
				throw ex;
			} finally {
				fileOut.close();
			}
			state=State.FINISHED;
		}

		/**
		 * @return true when this storage has been cancelled.
		 */
		public boolean isDone() {
			return cancelState==CancelState.CANCELLED;
		}

		public boolean isFailed() {
			return state==State.FAILED;
		}

		public boolean isRunning() {
			return state==State.RUNNING;
		}

		public boolean isPending() {
			return state==State.PENDING;
		}

		private static JSONArray toJson(int[] values) {
			if (values==null) return null;
			final JSONArray array=new JSONArray();
			for (int value : values) array.put(value);
			return array;
		}

		private static int[] toInts(JSONArray array) throws JSONException {
			if (array==null) return null;
			final int[] values=new int[array.length()];
			for (int i=0; i<values.length; i++) values[i]=array.getInt(i);
			return values;
		}
	}

	/**
	 * Builds a playlist from the four resource string arrays through the index arrays (null
	 * indexes mean every entry in order), keeping the base playlist's id, name and metadata.
	 */
	public static class PlaylistExpander {
		private enum State { PENDING, RUNNING, FINISHED }

		public final String id;
		public final String name;
		public String description;
		public String author;
		public String link;
		public int version;
		public int[] fileIndexes, titleIndexes, descriptionIndexes, trackTypeIndexes;
		private volatile State state=State.PENDING;
		private volatile boolean cancelled;
		private String[] files, titles, descriptions, trackTypes;

		public PlaylistExpander(String id, String name) {
			this.id=id;
			this.name=name;
		}

		public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			this.files=files;
			this.titles=titles;
			this.descriptions=descriptions;
			this.trackTypes=trackTypes;
			return this;
		}

		/**
		 * @return the expanded playlist, or null when cancelled.
		 */
		public Playlist build() {
			if (cancelled) return null;
			state=State.RUNNING;
			final List<AudioItem> items=makeItems(files, titles, descriptions, trackTypes,
					fileIndexes, titleIndexes, descriptionIndexes, trackTypeIndexes, this);
			state=State.FINISHED;
			if (items==null || cancelled) return null;
			final Playlist playlist=new Playlist();
			playlist.id=id;
			playlist.name=name;
			playlist.description=description;
			playlist.author=author;
			playlist.link=link;
			playlist.version=version;
			playlist.fileIndexes=fileIndexes;
			playlist.titleIndexes=titleIndexes;
			playlist.descriptionIndexes=descriptionIndexes;
			playlist.trackTypeIndexes=trackTypeIndexes;
			playlist.items.addAll(items);
			return playlist;
		}

		public void cancel() {
			cancelled=true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return state==State.PENDING && !cancelled;
		}

		public boolean isRunning() {
			return state==State.RUNNING;
		}

		public boolean isFinished() {
			return state==State.FINISHED;
		}
	}
}
